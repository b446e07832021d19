#!/usr/bin/env bash
# Stand-in for the user's USB key (or the Windows certificate store): a SoftHSM2 token, from
# Debian's package softhsm2, reached through the JDK's own SunPKCS11 provider as the key store
# "PKCS11". Makes a fresh token in a folder of its own, a signer key and certificate with keytool,
# imports them, and writes the provider config and the java.security file that names it, with the
# console PIN prompt. Usage: bash stubs/token.sh [ALIAS]   (default alias: signataire)
# Folder: KARAZ_TOKEN_DIR, else ~/.karaz-token; PIN: KARAZ_TOKEN_PIN, else 123456.
set -euo pipefail
dir="${KARAZ_TOKEN_DIR:-$HOME/.karaz-token}"
pin="${KARAZ_TOKEN_PIN:-123456}"
alias="${1:-signataire}"
rm -rf "$dir/tokens" "$dir/signer.p12"
mkdir -p "$dir/tokens"
cat > "$dir/softhsm2.conf" <<CONF
directories.tokendir = $dir/tokens
objectstore.backend = file
log.level = ERROR
CONF
cat > "$dir/pkcs11.cfg" <<CONF
name = KarazToken
library = /usr/lib/softhsm/libsofthsm2.so
CONF
cat > "$dir/java.security" <<CONF
security.provider.12=SunPKCS11 $dir/pkcs11.cfg
auth.login.defaultCallbackHandler=com.sun.security.auth.callback.TextCallbackHandler
CONF
export SOFTHSM2_CONF="$dir/softhsm2.conf"
softhsm2-util --init-token --free --label karaz --pin "$pin" --so-pin "$pin"
keytool -genkeypair -alias "$alias" -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$alias" \
	-storetype PKCS12 -keystore "$dir/signer.p12" -storepass "$pin"
keytool -importkeystore -srckeystore "$dir/signer.p12" -srcstoretype PKCS12 -srcstorepass "$pin" \
	-destkeystore NONE -deststoretype PKCS11 -providerclass sun.security.pkcs11.SunPKCS11 \
	-providerarg "$dir/pkcs11.cfg" -deststorepass "$pin"
echo "token ready: SOFTHSM2_CONF=$dir/softhsm2.conf, java -Djava.security.properties=$dir/java.security"
