#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR libraries, links the resources with
# Debian's aapt (v1), writes the R classes and compiles the JNI stand-ins from stubs/native.
#   build/prepare.sh <basedir> <target>
set -euo pipefail
base=$1; target=$2
fw=/usr/share/android-framework-res/framework-res.apk
[ -x "$(command -v aapt)" ] && [ -f "$fw" ] || { echo "prepare: aapt and android-framework-res are needed (apt-get install aapt android-framework-res)" >&2; exit 1; }
aars=$target/aar; unpacked=$target/aar-unpacked; gen=$target/generated-sources/r
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes" "$target/native"

# 1. AARs: main ones into target/classes, test-only ones into target/test-classes
libres=(); libs=()
for scope in main test; do
  [ -d "$aars/$scope" ] || continue
  for aar in "$aars/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    [ "$scope" = test ] && [ -f "$aars/main/$name.aar" ] && continue
    dir=$unpacked/$name
    if [ ! -f "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
      if [ -d "$dir/res" ]; then
        # aapt v1 does not take three aapt2 forms found in AAR res
        find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
          -e 's|<id name="([^"]+)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
          -e 's|(<attr name="android:[^"]+")[[:space:]]+format="[^"]*"|\1|g' \
          -e 's|<attr format="[^"]*"[[:space:]]+(name="android:[^"]+")|<attr \1|g'
        find "$dir/res" -path '*layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -E 's|"@id/|"@+id/|g'
      fi
      touch "$dir/.done"
    fi
    out=$target/classes; [ "$scope" = test ] && out=$target/test-classes
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
    done
    if [ "$scope" = main ]; then
      [ -d "$dir/res" ] && libres+=(-S "$dir/res")
      [ -f "$dir/R.txt" ] && libs+=("$dir")
    fi
  done
done

# 2. The app's resources, with one set of final ids for its three R packages
aapt package -f -m --auto-add-overlay --no-crunch --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${libres[@]}" \
  -I "$fw" -J "$gen" --extra-packages ru.bralelix.rtuclient:ru.bralelix.rtuclient.core \
  --output-text-symbols "$target" -F "$target/resources.ap_"
cp "$base/src/main/AndroidManifest.xml" "$target/AndroidManifest.xml"

# 3. Each library's R, with the app's ids. cardview's R is the one src/main/java holds.
for dir in "${libs[@]}"; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ] || continue
  [ -s "$dir/R.txt" ] || continue
  awk -v pkg="$pkg" '
    FNR == NR { key = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); app[key] = v; next }
    { key = $2 " " $3; if (!(key in app)) next; if (!($2 in seen)) { seen[$2] = 1; order[++n] = $2 }
      body[$2] = body[$2] "    public static " $1 " " $3 " = " app[key] ";\n" }
    END { printf "package %s;\n\npublic final class R {\n", pkg
          for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
          print "}" }' "$target/R.txt" "$dir/R.txt" > "$dir/R.java"
  mkdir -p "$gen/${pkg//.//}"; cp "$dir/R.java" "$gen/${pkg//.//}/R.java"
done

# 4. JNI stand-ins
jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for d in "$base"/stubs/native/*/; do
  compgen -G "$d*.c" >/dev/null || continue
  lib=$(basename "$d")
  gcc -shared -fPIC -O1 -pthread -I"$jh/include" -I"$jh/include/linux" -o "$target/native/lib$lib.so" "$d"/*.c
done
