#!/usr/bin/env bash
# Sets up the keys of the time-stamping authority stand-in (stubs/tsa/TsaServer.java), with keytool:
# DIR/tsa.p12, its signing key (critical extended key usage timeStamping), and DIR/tls.p12, its
# HTTPS key for localhost. The HTTPS certificate is then added as a trusted entry to the config
# dir's karazESignV2.jks (KARAZ_DOCSIGN_DIR, else ~/.karazEsign/config), as a user adds a TSA's.
# Usage: bash stubs/tsa-keys.sh DIR
set -euo pipefail
dir="$1"
pass=tsa-standin
config="${KARAZ_DOCSIGN_DIR:-$HOME/.karazEsign/config}"
store="$config/karazESignV2.jks"
mkdir -p "$dir" "$config"
if [ ! -f "$dir/tsa.p12" ]; then
	keytool -genkeypair -alias tsa -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Karaz TSA stand-in" \
		-ext EKU:critical=timeStamping -storetype PKCS12 -keystore "$dir/tsa.p12" -storepass "$pass"
	keytool -genkeypair -alias tls -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=localhost" \
		-ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$dir/tls.p12" -storepass "$pass"
fi
keytool -exportcert -alias tls -keystore "$dir/tls.p12" -storepass "$pass" -file "$dir/tls.cer"
[ -f "$store" ] || cp "$(dirname "$0")/../src/main/resources/karazESignV2.jks" "$store"
keytool -delete -alias karaz-tsa-standin -keystore "$store" -storepass TSA_STORE_PASSWORD >/dev/null 2>&1 || true
keytool -importcert -noprompt -alias karaz-tsa-standin -file "$dir/tls.cer" -keystore "$store" -storepass TSA_STORE_PASSWORD
