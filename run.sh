#!/bin/bash
# Starts PostgreSQL, mosquitto, the stand-ins of stubs/ (licence server, sign-in server, S3Proxy) and the program.
set -euo pipefail
cd "$(dirname "$0")"
bash .ci/services
mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP=target/classes:$(cat target/cp.txt)
[ -e usb.ids ] || [ ! -e /usr/share/misc/usb.ids ] || ln -s /usr/share/misc/usb.ids usb.ids
mkdir -p /tmp/fenveren-s3
java -cp "$CP" stubs.LicenseStub 8081 & PIDS=$!
java -cp "$CP" stubs.SsoStub 8082 admin:admin & PIDS="$PIDS $!"
java -jar target/s3proxy/s3proxy.jar --properties stubs/s3proxy.conf > /tmp/fenveren-s3.log 2>&1 & PIDS="$PIDS $!"
trap 'kill $PIDS 2>/dev/null' EXIT
export ENSAAS_SERVICES=${ENSAAS_SERVICES:-'{"postgresql":[{"credentials":{"uri":"postgres://fenveren:fenveren@127.0.0.1:5432/fenveren","host":"127.0.0.1","port":5432,"database":"fenveren","username":"fenveren","password":"fenveren"}}]}'}
java -cp "$CP" org.eclipse.fenveren.standalone.FenverenStandalone
