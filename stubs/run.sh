#!/usr/bin/env bash
# Builds the project, starts the device stand-in in the lab (stubs/lab.sh) and then the service
# there too. The service keeps this terminal: each line typed is echoed, and q ends it. Arguments go
# to the service's JVM, e.g. stubs/run.sh -Duser.home=/tmp/sfind-home. The stand-in's log is
# target/stand-in.log; the serial port for a serial connection is /tmp/sfindlab/ttyS0.
set -e
cd "$(dirname "$0")/.."
mvn -q -B package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/cp.txt
stubs/lab.sh up
stubs/lab.sh java -cp "target/test-classes:$(cat target/cp.txt)" cz.ralsato.stubs.DeviceStandIn /tmp/sfindlab \
    > target/stand-in.log 2>&1 &
trap 'kill $! 2>/dev/null' EXIT
stubs/lab.sh java "$@" -jar target/sfindapi-1.1.0.jar
