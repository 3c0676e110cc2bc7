#!/usr/bin/env bash
# The start: the server stand-in, then the app booted from its manifest under Robolectric with its
# launcher activity open; prints the screen's texts and writes target/start/screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
./tools/prepare-aars.sh
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false 2>&1 | grep -v '^\[\(INFO\|WARNING\)\]\|^WARNING' || true
test -f target/start/screen.png
