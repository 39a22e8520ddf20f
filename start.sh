#!/usr/bin/env bash
# Starts the app here: the stand-in server with stubs/sample.json, then the app under Robolectric
# from its manifest's launcher; prints the first screen's texts and saves target/start.png.
set -o pipefail
cd "$(dirname "$0")"
mvn -B -ntp -Dstyle.color=never test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false 2>&1 | sed 's/\x1b\[[0-9;]*m//g' | grep -v '^\[\(INFO\|WARNING\|Robolectric\)\]\|^[DIVW]/'
