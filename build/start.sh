#!/usr/bin/env bash
# The program's start (README): the app under Robolectric from its launcher, with the RTU server stand-in beside it.
#   build/start.sh [Activity]      e.g. build/start.sh AboutActivity   (GRANT=1 grants the runtime permissions first;
#                                  START_LOGIN=alice:alice123 signs in on the login screen with the stand-in's address;
#                                  START_PUSH='<type>:<json>' then sends a push, e.g. 'IM:{"eventId":"1","imLogin":"sip:1002@x","loc-args":["Hi"]}';
#                                  START_CHAT='<number>:<text>' then opens the chat with that number, sends the text and
#                                  opens the chat again; START_CALL=<number> dials that number from the dialer)
cd "$(dirname "$0")/.."
args=(-Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false)
[ -n "${1:-}" ] && args+=("-Dstart.activity=$1")
[ -n "${GRANT:-}" ] && args+=(-Dstart.grant=true)
[ -n "${START_LOGIN:-}" ] && args+=("-Dstart.login=$START_LOGIN")
[ -n "${START_PUSH:-}" ] && args+=("-Dstart.push=$START_PUSH")
[ -n "${START_CHAT:-}" ] && args+=("-Dstart.chat=$START_CHAT")
[ -n "${START_CALL:-}" ] && args+=("-Dstart.call=$START_CALL")
mvn -q test "${args[@]}" 2>&1 | grep -v '^\[Robolectric\] WARN'
exit "${PIPESTATUS[0]}"
