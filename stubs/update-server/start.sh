#!/usr/bin/env bash
# Stand-in for the update server: serves version.json from this folder on 127.0.0.1 with the JDK's
# own jwebserver. Start the program with -Dupdate.check.url=http://127.0.0.1:${PORT}/version.json
PORT="${1:-8123}"
exec "${JAVA_HOME:+$JAVA_HOME/bin/}jwebserver" -b 127.0.0.1 -p "$PORT" -d "$(cd "$(dirname "$0")" && pwd)"
