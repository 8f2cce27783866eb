#!/usr/bin/env bash
# Starts the app under Robolectric against the stand-in server and prints what the screen shows.
# Usage: bash build/start.sh [seed.json] [e-mail password]
set -e
cd "$(dirname "$0")/.."
mvn -q -B test-compile
java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" de.brisarix.eConnect.Start "$@"
