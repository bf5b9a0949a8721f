#!/usr/bin/env bash
# The mPOS library's example: a caller connects to the stand-in pinpad and pays AMOUNT cents,
# then runs the operations named (comma-separated): last, reverse, info, totals, close, dll,
# dll-bt, update:IMAGE_PATH, check, disconnect.
# usage: ./mpos.sh AMOUNT [OPERATIONS] [--pinpad unconfigured|unbonded|bluetooth-off]
set -eo pipefail
cd "$(dirname "$0")"
amount="${1:-1250}"; then="${2:-}"; pinpad=""
[ "${3:-}" = "--pinpad" ] && pinpad="$4"
mvn -q -B -Dstyle.color=never test -Dtest=MposExample -Dsurefire.failIfNoSpecifiedTests=false \
  -Dmpos.amount="$amount" -Dmpos.then="$then" -Dmpos.pinpad="$pinpad" 2>&1 \
  | grep -v -e 'Robolectric\] WARN' -e '^\s*at '
