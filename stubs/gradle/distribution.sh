#!/usr/bin/env bash
# Stand-in for a Gradle distribution: builds <folder>/gradle-<version>-all.zip, which holds only
# gradle-<version>/lib/gradle-gradle-cli-main-<version>.jar, made from GradleStub.java beside it.
# Usage: bash stubs/gradle/distribution.sh <version> <folder>; answer the set-up's
# "Gradle distribution url" with file://<folder>.
set -euo pipefail
version=$1
out=$(mkdir -p "$2" && cd "$2" && pwd)
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
javac -d "$work/classes" "$(dirname "$0")/GradleStub.java"
mkdir -p "$work/gradle-$version/lib"
jar --create --file "$work/gradle-$version/lib/gradle-gradle-cli-main-$version.jar" \
  --main-class GradleStub -C "$work/classes" .
(cd "$work" && jar --create --no-manifest --file "$out/gradle-$version-all.zip" "gradle-$version")
