#!/usr/bin/env bash
# Builds the reactor and runs every test (under Xvfb: some tests need a display).
# As root it first installs what is missing (scripts/deps.sh). Exits non-zero when a test fails.
set -eu
root=$(cd "$(dirname "$0")/.." && pwd)
[ "$(id -u)" = 0 ] && "$root/scripts/deps.sh"
cd "$root"
exec xvfb-run -a -s "-screen 0 1280x900x24" mvn -B verify "$@"
