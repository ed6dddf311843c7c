#!/usr/bin/env bash
# Starts TM: Eclipse 4.26 IDE from Debian's packages with the TM bundles. It builds first when a
# bundle is missing. Everything it writes goes to target/run (the workspace stays between runs).
# Without a display: xvfb-run -a -s "-screen 0 1280x900x24" scripts/start.sh
set -eu
root=$(cd "$(dirname "$0")/.." && pwd)
run=$root/target/run

# The reactor's bundles, "module start": start = started at launch, lazy = on first use.
bundles="
stubs/commons start
stubs/spm lazy
core start
hlservices start
model lazy
ui lazy
"

jar_of() { ls "$root/$1"/target/*.jar 2>/dev/null | head -n 1; }

missing=0
[ -f "$root/platform/target/plugins/org.eclipse.swt_3.122.0.jar" ] || missing=1
# the target stand-in and the sample it reads
[ -n "$(jar_of stubs/device)" ] && [ -d "$root/stubs/spm/target/classes/sample" ] || missing=1
while read -r module start; do
  [ -n "$module" ] && [ -z "$(jar_of "$module")" ] && missing=1
done <<< "$bundles"
if [ $missing = 1 ]; then
  (cd "$root" && mvn -B -q -DskipTests package)
fi

mkdir -p "$run/configuration" "$run/workspace"
# -clean renumbers the bundles but keeps the extension registry's cache, which then names the wrong
# bundles once the bundle set has changed: drop it.
rm -rf "$run/configuration/org.eclipse.core.runtime"
entries=""
add() { entries="${entries:+$entries,}reference:file:$1$2"; }
while read -r name jar; do
  case "$name" in ''|'#'*) continue ;; esac
  case "$jar" in /*) ;; *) jar=$root/platform/target/$jar ;; esac
  case "$name" in
    org.apache.felix.scr|org.eclipse.equinox.common|org.eclipse.equinox.event) add "$jar" "@2:start" ;;
    org.eclipse.core.runtime) add "$jar" "@start" ;;
    *) add "$jar" "" ;;
  esac
done < "$root/platform/bundles.txt"
while read -r module start; do
  [ -n "$module" ] || continue
  if [ "$start" = start ]; then add "$(jar_of "$module")" "@start"; else add "$(jar_of "$module")" ""; fi
done <<< "$bundles"
cat > "$run/configuration/config.ini" <<EOF
osgi.bundles.defaultStartLevel=4
eclipse.ignoreApp=false
osgi.bundles=$entries
EOF

# The target: socat makes a pty pair, the target stand-in answers on one end, TM lists the other
# end as a serial port; both stop when Eclipse exits.
socat_pid="" device_pid=""
trap 'kill $device_pid $socat_pid 2>/dev/null || true' EXIT
rm -f "$run/ttyTM0" "$run/ttyTM1"
socat pty,raw,echo=0,link="$run/ttyTM0" pty,raw,echo=0,link="$run/ttyTM1" 2>"$run/socat.log" &
socat_pid=$!
for _ in $(seq 100); do [ -e "$run/ttyTM0" ] && [ -e "$run/ttyTM1" ] && break; sleep 0.1; done
java -jar "$(jar_of stubs/device)" "$run/ttyTM1" "$root/stubs/spm/target/classes/sample" >"$run/device.log" 2>&1 &
device_pid=$!
target_port=$(readlink -f "$run/ttyTM0")
echo "The target (stubs/device) answers on serial port $target_port"

cd "$run"
GDK_BACKEND=x11 NO_AT_BRIDGE=1 dbus-run-session -- java -Xmx1g \
  -Dosgi.install.area=file:/usr/lib/eclipse/ \
  -Dosgi.framework=file:/usr/lib/eclipse/plugins/org.eclipse.osgi_3.18.200.jar \
  -Dcom.syroto.tm.core.ports="$target_port" \
  -jar /usr/lib/eclipse/plugins/org.eclipse.equinox.launcher_1.6.400.jar \
  -configuration "$run/configuration" -data "$run/workspace" -application org.eclipse.ui.ide.workbench \
  -consoleLog -nosplash -clean -perspective com.syroto.tm.ui.perspective "$@"
