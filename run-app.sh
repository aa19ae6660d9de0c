#!/usr/bin/env bash
# Starts the app's launcher activity under Robolectric against the backend at BASE_URL (default: the stub
# backend on 127.0.0.1:18080, started with run-backend.sh), prints each screen and reads commands from stdin.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test.classpath < /dev/null
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
    -Dlorvinia.base_url="${BASE_URL:-http://127.0.0.1:18080/wp-json/}" \
    -cp "target/test-classes:target/classes:$(cat target/test.classpath)" com.lorvinia.android.AppRun
