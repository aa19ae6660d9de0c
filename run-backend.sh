#!/usr/bin/env bash
# Starts the stub backend (stubs/backend) on 127.0.0.1, port $1 (default 18080); OTPs appear in its log.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test.classpath < /dev/null
exec java -cp "target/test-classes:$(cat target/test.classpath)" backend.StubBackend "${1:-18080}"
