#!/usr/bin/env bash
# The program's start (README): the app under Robolectric from its launcher, with the RTU server stand-in beside it.
#   build/start.sh [Activity]      e.g. build/start.sh AboutActivity   (GRANT=1 grants the runtime permissions first)
cd "$(dirname "$0")/.."
args=(-Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false)
[ -n "${1:-}" ] && args+=("-Dstart.activity=$1")
[ -n "${GRANT:-}" ] && args+=(-Dstart.grant=true)
mvn -q test "${args[@]}" 2>&1 | grep -v '^\[Robolectric\] WARN'
exit "${PIPESTATUS[0]}"
