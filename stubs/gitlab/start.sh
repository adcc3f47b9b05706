#!/usr/bin/env bash
# Stand-in for the GitLab API (GitLabStub.java beside this file): starts it on 127.0.0.1:<port>
# (0 for any free port; it prints the one it took), serving merge request changes from
# <data>/<project>/<iid>.txt, a changed path a line. On first start it makes, with the JDK's
# keytool, <data>/keystore.p12, a certificate self-signed for localhost, and <data>/truststore.p12
# for the client (both with the password changeit).
# Usage: bash stubs/gitlab/start.sh <port> <data>
set -euo pipefail
port=$1
data=$(cd "$2" && pwd)
if [ ! -f "$data/keystore.p12" ]; then
  keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 365 -dname CN=localhost \
    -ext san=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$data/keystore.p12" \
    -storepass changeit -keypass changeit 2>/dev/null
  keytool -exportcert -alias localhost -keystore "$data/keystore.p12" -storepass changeit \
    -file "$data/localhost.cer" 2>/dev/null
  keytool -importcert -noprompt -alias localhost -file "$data/localhost.cer" -storetype PKCS12 \
    -keystore "$data/truststore.p12" -storepass changeit 2>/dev/null
fi
exec java "$(dirname "$0")/GitLabStub.java" "$port" "$data"
