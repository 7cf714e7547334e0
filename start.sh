#!/bin/bash
# Starts the app here: ./start.sh MOBILE_NUMBER PASSWORD, then type refresh, connect N, disconnect N, quick, quit.
set -e
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test -Dmdep.includeTypes=jar < /dev/null
exec java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/cp.txt)" com.bellarix.AppLauncher "$@"
