#!/usr/bin/env bash
# Builds the suite and starts it in MicroEmulator on a 128x128 device, with the gateway stand-in on
# port 18088 as the emulator's HTTP proxy. Given a MIDlet class (BelnoLia.lock_gprs), starts that
# MIDlet at once: MicroEmulator 2.0.4's launcher starts only a suite's first MIDlet.
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
java stubs/gateway/GatewayStub.java 18088 &
trap "kill $!" EXIT
emulator="java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=18088 -jar $HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar --resizableDevice 128 128"
if [ -n "$1" ]; then
	$emulator --appclasspath target/BelnoLia.jar --propertiesjad src/main/resources/META-INF/MANIFEST.MF "$1"
else
	$emulator target/BelnoLia.jar
fi
