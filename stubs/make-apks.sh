#!/bin/bash
# Builds the APKs the GDN stand-in serves: stubs/gdn/<project>/<tag>/AndroidManifest.xml becomes
# target/stubs/gdn/<project>/<tag>.apk. Run from the project root.
set -e
for manifest in stubs/gdn/*/*/AndroidManifest.xml; do
  dir=$(dirname "$manifest")
  tag=$(basename "$dir")
  project=$(basename "$(dirname "$dir")")
  mkdir -p target/stubs/gdn/$project
  aapt package -f -M "$manifest" -I /usr/share/android-framework-res/framework-res.apk \
    -F target/stubs/gdn/$project/$tag.apk
done
