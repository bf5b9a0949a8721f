#!/usr/bin/env bash
# The app's start: runs Wallet_Abile in Robolectric with the plug-in calls of a calls file.
# usage: ./run.sh CALLS_FILE [--uri URI | --extras k=v&k=v] [--wait MS] [--permission ask|granted|rationale] [--bluetooth on|off]
set -eo pipefail
cd "$(dirname "$0")"
calls="$1"; shift || true
props=()
while [ $# -gt 0 ]; do
  case "$1" in
    --uri) props+=("-Drun.uri=$2"); shift 2 ;;
    --extras) props+=("-Drun.extras=$2"); shift 2 ;;
    --wait) props+=("-Drun.wait=$2"); shift 2 ;;
    --permission) props+=("-Drun.permission=$2"); shift 2 ;;
    --bluetooth) props+=("-Drun.bluetooth=$2"); shift 2 ;;
    *) echo "unknown option $1" >&2; exit 2 ;;
  esac
done
[ -z "$calls" ] || calls="$(cd "$(dirname "$calls")" && pwd)/$(basename "$calls")"
mvn -q -B -Dstyle.color=never test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false -Drun.calls="$calls" "${props[@]}" 2>&1 \
  | grep -v -e 'Robolectric\] WARN' -e '^\s*at ' -e 'Uri.toString()' -e '^Intent = .*Matching wrappers'
