#!/bin/sh
# Starts the Eclipse 4.26 IDE workbench, assembled from Debian's bundles, with the IxdaZo plug-in
# in it. Run it from the folder that holds config.txt and the logs: the view reads them from the
# working directory, which is kept. Everything it makes goes under target/.
set -e
here=$(cd "$(dirname "$0")" && pwd)
install="$here/target/eclipse"

packages="libeclipse-ui-ide-application-java libequinox-launcher-java libswt-gtk-4-jni
  libswt-cairo-gtk-4-jni libequinox-event-java libfelix-scr-java libeclipse-emf-ecore-change-java
  libeclipse-ui-navigator-resources-java libbatik-java libcommons-jxpath-java libservlet-api-java
  libeclipse-e4-ui-swt-gtk-java"
missing=$(for p in $packages; do dpkg -s "$p" >/dev/null 2>&1 || echo "$p"; done)
if [ -n "$missing" ]; then
  sudo=; [ "$(id -u)" = 0 ] || sudo=sudo
  $sudo apt-get update -q
  $sudo env DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi

rm -rf "$install"
mvn -q -f "$here/pom.xml" -P host package -DskipTests
plugins="$install/plugins"
cp "$here/target/IxdaZo-1.0.0.jar" "$plugins/IxdaZo_1.0.0.jar"
for j in /usr/lib/eclipse/plugins/*.jar; do
  case "$j" in */org.eclipse.osgi.services_*) ;; *) ln -s "$j" "$plugins/" ;; esac
done
for j in icu4j atinject-jsr330-api geronimo-annotation-1.3-spec servlet-api org.apache.felix.scr \
    batik-css batik-util batik-i18n batik-gui-util xml-apis-ext commons-jxpath xz jna jna-platform; do
  ln -s "/usr/share/java/$j.jar" "$plugins/"
done
# Debian's SWT says 3.114.100; org.eclipse.jface.text needs 3.117 or later, and this is 4.26's SWT.
cp /usr/share/java/org.eclipse.swt-4.x.jar "$plugins/org.eclipse.swt_3.122.0.jar"
printf 'Bundle-Version: 3.122.0\n' > "$install/swt.mf"
jar ufm "$plugins/org.eclipse.swt_3.122.0.jar" "$install/swt.mf"
# batik-css uses org.apache.batik.constants, which no Debian bundle exports.
mkdir "$install/constants"
(cd "$install/constants" && jar xf /usr/share/java/batik-constants.jar org)
printf 'Bundle-ManifestVersion: 2\nBundle-SymbolicName: org.apache.batik.constants\nBundle-Version: 1.16.0\nFragment-Host: org.apache.batik.util\nExport-Package: org.apache.batik.constants\n' > "$install/constants.mf"
jar cfm "$plugins/org.apache.batik.constants.jar" "$install/constants.mf" -C "$install/constants" org

mkdir "$install/configuration"
{
  printf 'osgi.bundles='
  for j in "$plugins"/*.jar; do
    case "$j" in
      */org.eclipse.osgi_*|*/org.eclipse.equinox.launcher_*) continue ;;
      */org.eclipse.equinox.common_*|*/org.apache.felix.scr.jar|*/org.eclipse.equinox.event_*) start='@2:start' ;;
      */org.eclipse.core.runtime_*) start='@start' ;;
      *) start= ;;
    esac
    printf 'reference\\:file\\:%s%s,' "$j" "$start"
  done
  printf '\nosgi.bundles.defaultStartLevel=4\neclipse.application=org.eclipse.ui.ide.workbench\neclipse.ignoreApp=false\n'
} > "$install/configuration/config.ini"

exec java -jar "$plugins"/org.eclipse.equinox.launcher_*.jar -install "$install/" \
  -configuration "$install/configuration" -data "$here/target/workspace" -consoleLog -clearPersistedState "$@"
