#!/usr/bin/env bash
# Developer aid: runs javac over the built Java sources even while Kotlin does not compile yet, so that Java errors show early.
# Errors that name Kotlin classes are expected until Kotlin compiles.   build/javacheck.sh <build dir, default target>
set -u
cd "$(dirname "$0")/.."
t=${1:-target}
[ -f "$t/classpath.txt" ] || mvn -q -o dependency:build-classpath -Dmdep.outputFile="$t/classpath.txt" -Dbuild.dir="$PWD/$t" >/dev/null
out=$(mktemp -d)
find "$t/src-main" stubs/java "$t/generated-sources/r" -name '*.java' 2>/dev/null > "$out/files"
javac -nowarn -Xlint:none -proc:none -Xmaxerrs 20000 -encoding UTF-8 -d "$out" -cp "$(cat "$t/classpath.txt"):$t/classes" @"$out/files" 2>&1 | grep -E '\.java:[0-9]+: error' | sed "s|^$PWD/||; s|^$t/src-main/||"
rm -rf "$out"
