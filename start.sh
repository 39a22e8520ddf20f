#!/usr/bin/env bash
# Starts the app here: the stand-in server with stubs/sample.json, then the app under Robolectric
# from its manifest's launcher; prints the first screen's texts and saves target/start.png.
cd "$(dirname "$0")"
mvn -B -ntp -Dstyle.color=never test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false | grep -v '^\[\|^[DIVW]/'
