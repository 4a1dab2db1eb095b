#!/usr/bin/env bash
# Links the app's resources with Debian's aapt (see README): unpacks the AARs that Maven copied to
# target/aars (their classes into target/classes, their res/ edited so that this older aapt reads
# it), pins the ids of the first commit's R.java through a generated public.xml, and writes every
# library's R class to target/generated-sources/r and the resource table to target/coldplayer.ap_.
set -euo pipefail
fw=$1
t=target
app_r=src/main/java/com/brilato/coldplayer/R.java
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/res-public/values"
libres=() pkgs=()
for a in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<macro /d' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
      find "$d/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
    touch "$d/.done"
  fi
  if [ ! -f "$t/classes/.aar-$(basename "$a")" ]; then
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"; done
    touch "$t/classes/.aar-$(basename "$a")"
  fi
  [ -d "$d/res" ] && libres+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)

# First pass: which resources res/ and the libraries define.
probe=$t/aapt-probe; rm -rf "$probe"; mkdir -p "$probe"
echo '<resources/>' > "$t/res-public/values/public.xml"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S "$t/res-public" -S src/main/res \
  "${libres[@]}" -I "$fw" -J "$probe"
defined=$probe/com/brilato/coldplayer/R.java

# public.xml: R.java's numbers for every entry whose resource exists (ids are declared here too).
awk -v defined="$defined" '
  BEGIN { while ((getline l < defined) > 0) {
            if (l ~ /class [a-z]+ /) { split(l, p, "class "); split(p[2], q, " "); ty = q[1] }
            else if (l ~ /int [A-Za-z0-9_]+=/) { sub(/.*int /, "", l); sub(/=.*/, "", l); have[ty "/" l] = 1 } } }
  /static final class [a-z]+/ { split($0, p, "class "); split(p[2], q, " "); ty = q[1] }
  /public static int [A-Za-z0-9_]+ = [0-9]+;/ {
    n = $4; v = $6; sub(/;/, "", v)
    if (ty == "id") printf "    <item type=\"id\" name=\"%s\"/>\n", n
    else if (!have[ty "/" n]) next
    if (ty == "style") gsub(/_/, ".", n)
    printf "    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", ty, n, v }
  END { }' "$app_r" > "$t/public.entries"
{ echo '<resources>'; cat "$t/public.entries"; echo '</resources>'; } > "$t/res-public/values/public.xml"

# Second pass: the linked table with the pinned ids and the R classes of every library package.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S "$t/res-public" -S src/main/res \
  "${libres[@]}" -I "$fw" -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/coldplayer.ap_"
rm -f "$t/generated-sources/r/com/brilato/coldplayer/R.java"
