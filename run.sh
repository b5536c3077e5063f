#!/usr/bin/env bash
# Starts the app: the stand-in server, then the launcher activity in Robolectric (AppHost), which
# prints the texts of the screen it opens and saves a picture of it to target/screen.png.
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/start.sh
mvn -q -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
