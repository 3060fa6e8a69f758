#!/usr/bin/env bash
# Starts the Dart-side console (stubs/console): builds what is needed, then starts MainActivity under
# Robolectric and reads channel calls and device commands from standard input.
set -e
cd "$(dirname "$0")/.."
mvn -q -B -Dstyle.color=never test-compile dependency:build-classpath -Dmdep.includeScope=test \
    -Dmdep.outputFile=target/console.classpath </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:target/aar/monitor/classes.jar:$(cat target/console.classpath)" \
    dartside.DartConsole
