#!/usr/bin/env bash
# Stand-in for the version server https://simulator.example/latest.json that UpdateChecker reads
# (through VersionFetcher); the real server can't be had here. It serves stubs/latest.json over
# HTTPS on 127.0.0.1:443 with openssl s_server, under a certificate for simulator.example made at
# each start, and writes the hosts file and trust store that pom.xml points the test JVM at.
# Usage: stubs/version-server.sh COMMAND...  runs COMMAND while the server is up, then stops it.
set -eu
root=$(cd "$(dirname "$0")/.." && pwd)
dir="$root/target/version-server"
mkdir -p "$dir"
cd "$dir"
cp "$root/stubs/latest.json" latest.json
printf '127.0.0.1 localhost\n127.0.0.1 simulator.example\n' > hosts
openssl req -x509 -newkey rsa:2048 -nodes -days 7 -subj /CN=simulator.example \
    -addext subjectAltName=DNS:simulator.example -keyout key.pem -out cert.pem 2>/dev/null
cat key.pem cert.pem > server.pem
rm -f truststore.jks
keytool -importcert -noprompt -alias simulator.example -file cert.pem \
    -keystore truststore.jks -storetype JKS -storepass changeit >/dev/null 2>&1
openssl s_server -accept 127.0.0.1:443 -WWW -cert server.pem -quiet &
pid=$!
trap 'kill $pid' EXIT
for _ in $(seq 50); do
    (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
    sleep 0.1
done
cd "$root"
"$@"
