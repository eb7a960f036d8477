#!/bin/bash
# Starts the launcher on the Device stand-in (stubs/server/stubs/device/Device.java): the stand-in
# server, then the manifest's launcher activity under Robolectric; remote-control commands are read
# from standard input.
set -e
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts \
  -cp target/test-classes:target/classes:"$(cat target/cp.txt)" stubs.device.Device
