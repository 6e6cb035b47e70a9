#!/usr/bin/env bash
# The start example: builds the app, launches it under Robolectric and reads plugin calls from
# standard input, one a line: <action> <JSON array of args>. Its arguments are JVM options
# (-Dstandin.vci.serial=..., -Dstart.storage=...). See README.md.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests test-compile dependency:build-classpath \
    -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED "$@" \
    -cp "target/test-classes:target/classes:$(cat target/test.classpath):target/aar/test-monitor/classes.jar" \
    com.peldatix.StartExample
