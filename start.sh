#!/usr/bin/env bash
# Starts the app under the host stand-in (stubs/host/com/getcapacitor/HostRunner.java): one plugin call a
# line on stdin, one JSON answer a line on stdout; it stops when stdin closes. See the README.
set -euo pipefail
cd "$(dirname "$0")"
need=()
command -v aapt >/dev/null || need+=(aapt)
test -f /usr/share/android-framework-res/framework-res.apk || need+=(android-framework-res)
command -v chronyd >/dev/null || need+=(chrony)
if [ ${#need[@]} -gt 0 ]; then apt-get update -q >&2 && apt-get install -y -q "${need[@]}" >&2; fi
# NTP on this machine: the sandbox config's timeServer is localhost
mkdir -p target
printf 'local stratum 8\nallow 127.0.0.1\ncmdport 0\npidfile %s/target/chronyd.pid\n' "$PWD" > target/chrony.conf
chronyd -x -d -f target/chrony.conf > target/chrony.log 2>&1 &
chrony=$!
trap 'kill $chrony 2>/dev/null || true' EXIT
mvn -B -q test-compile exec:java
