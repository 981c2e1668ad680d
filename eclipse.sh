#!/bin/bash
# Builds the plug-ins and starts a real Eclipse 4.26 IDE workbench with them, assembled from
# Debian's Eclipse bundles and the few bundles Maven fetches into target/host (../shared/eclipse-host.md).
#   ./eclipse.sh [workspace]   start Eclipse (default workspace: target/workspace)
#   ./eclipse.sh test          build, run the tests inside Eclipse, exit 1 when one failed
set -e
cd "$(dirname "$0")"
ROOT=$PWD
MODE=start
if [ "$1" = test ]; then MODE=test; shift; fi
WS=${1:-$ROOT/target/workspace}
[ "$MODE" = test ] && WS=$ROOT/target/test-workspace && rm -rf "$WS"

mvn -q -B package

OUT=$ROOT/target/eclipse
rm -rf "$OUT"; mkdir -p "$OUT/configuration"
bundles=()
for j in /usr/lib/eclipse/plugins/*.jar; do
	case $(basename "$j") in
		org.eclipse.osgi_*|*launcher*|*osgi.services*|*debug*|*jdt*|*externaltools*|*console*) continue;;
		org.eclipse.equinox.common_*) bundles+=("reference:file:$j@2:start");;
		org.eclipse.core.runtime_*) bundles+=("reference:file:$j@start");;
		*) bundles+=("reference:file:$j");;
	esac
done
bundles+=("reference:file:$(readlink -f /usr/share/java/org.apache.felix.scr.jar)@2:start")
bundles+=("reference:file:$(readlink -f /usr/share/java/equinox-event-1.6.100.jar)@2:start")
for j in xz eclipse-jdt-annotation batik-css batik-gui-util batik-util batik-i18n batik-xml batik-dom batik-ext \
		batik-constants jna jna-platform commons-jxpath sac icu4j-60.2 atinject-jsr330-api-1.0 xml-apis-ext-1.4.01 \
		xercesImpl xml-resolver; do
	bundles+=("reference:file:$(readlink -f /usr/share/java/$j.jar)")
done
for j in "$ROOT"/target/host/*.jar; do bundles+=("reference:file:$j"); done
for m in com.rallemex.ui com.rallemex.xml; do
	[ -f "$ROOT/$m/target/$m-1.0.0.jar" ] && bundles+=("reference:file:$ROOT/$m/target/$m-1.0.0.jar")
done
[ "$MODE" = test ] && bundles+=("reference:file:$ROOT/tests/target/com.rallemex.tests-1.0.0.jar")

FW=/usr/lib/eclipse/plugins/org.eclipse.osgi_3.18.200.jar
{
	echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}")"
	echo "osgi.bundles.defaultStartLevel=4"
	echo "osgi.framework=file:$FW"
	# Debian's Xerces and xml-resolver bundles import no packages: they take SAX, DOM and JAXP from the JRE
	echo "org.osgi.framework.bootdelegation=org.xml.sax,org.xml.sax.*,org.w3c.dom,org.w3c.dom.*,javax.xml,javax.xml.*"
	echo "eclipse.application=org.eclipse.ui.ide.workbench"
} > "$OUT/configuration/config.ini"

ARGS=()
[ "$MODE" = test ] && ARGS+=(-Drallemex.tests=true)
exec java "${ARGS[@]}" -jar "$FW" -configuration "$OUT/configuration" -data "$WS" -consoleLog -clean
