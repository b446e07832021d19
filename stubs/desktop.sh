#!/usr/bin/env bash
# Stand-in for the user's desktop with a system tray: Xvfb (a virtual X screen) and trayer (a
# system tray on it), both from Debian's packages xvfb and trayer.
# Usage: eval "$(bash stubs/desktop.sh [DISPLAY])"   (default :99); it prints the DISPLAY to use.
set -euo pipefail
display="${1:-:99}"
if ! xdpyinfo -display "$display" >/dev/null 2>&1; then
	nohup Xvfb "$display" -screen 0 1280x800x24 >/tmp/karaz-xvfb.log 2>&1 &
	for _ in $(seq 50); do xdpyinfo -display "$display" >/dev/null 2>&1 && break; sleep 0.2; done
fi
if ! pgrep -f "trayer .*--display $display" >/dev/null; then
	DISPLAY="$display" nohup trayer --display "$display" --edge top --align right --widthtype request --height 24 >/tmp/karaz-trayer.log 2>&1 &
	sleep 1
fi
echo "export DISPLAY=$display"
