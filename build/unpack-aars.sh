#!/usr/bin/env bash
# Unzips each AAR in $1 into $3/<name>/ and puts its classes.jar and libs/*.jar into $2 (a class folder).
set -euo pipefail
aars=$1 classes=$2 out=$3
mkdir -p "$classes" "$out"
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "$out/$name"; mkdir -p "$out/$name"
  unzip -q -o "$aar" -d "$out/$name"
  for jar in "$out/$name"/classes.jar "$out/$name"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' ; fi
  done
done
