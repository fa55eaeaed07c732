#!/usr/bin/env bash
# Starts the stand-in server (StandInServer.java) for the project's servers on this machine.
# It makes a certificate for their host names on the first run, and a trust store that holds it.
#   stubs/server.sh [STATE_DIR] [PORT] [UPDATES_DIR]
# STATE_DIR defaults to stubs/run, PORT to 443, UPDATES_DIR (update_ID.zip and update_ID.txt) to STATE_DIR/updates.
# The programs reach it with
#   -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=STATE_DIR/truststore.p12
#   -Djavax.net.ssl.trustStorePassword=changeit
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
dir=${1:-$here/run}
mkdir -p "$dir"
if [ ! -f "$dir/truststore.p12" ]; then
    rm -f "$dir/server.p12" "$dir/server.crt"
    keytool -genkeypair -noprompt -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit \
        -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=flashcard stand-in" \
        -ext "SAN=dns:flashcard-service.example,dns:flashcards.example,dns:flashcard-site.example,dns:updates.example"
    keytool -exportcert -rfc -keystore "$dir/server.p12" -storepass changeit -alias stand-in -file "$dir/server.crt"
    keytool -importcert -noprompt -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit \
        -alias stand-in -file "$dir/server.crt"
fi
exec java "$here/StandInServer.java" "$dir/server.p12" changeit "$dir" "${2:-443}" "${3:-$dir/updates}"
