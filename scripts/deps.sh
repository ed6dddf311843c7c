#!/usr/bin/env bash
# Installs the Debian packages that TM's build, tests and start need (Eclipse 4.26 from Debian's
# packages, Xvfb, socat for the target stand-in, binutils and gcc for the sample debug ELF).
# Idempotent: apt-get runs only for the packages that are missing.
set -eu
packages="xvfb xauth xdg-utils dbus-daemon socat binutils gcc
 libeclipse-ui-ide-application-java libeclipse-ui-console-java libeclipse-ui-forms-java
 libeclipse-ui-views-java libeclipse-debug-ui-java libeclipse-help-java libeclipse-jface-notifications-java
 libequinox-launcher-java libequinox-event-java libfelix-scr-java
 libeclipse-emf-ecore-change-java libeclipse-ui-navigator-resources-java libcommons-jxpath-java
 libservlet-api-java libbatik-java libatinject-jsr330-api-java libgeronimo-annotation-1.3-spec-java
 libicu4j-java libjna-platform-java libxml-commons-external-java libxz-java
 libswt-gtk-4-java libswt-gtk-4-jni libswt-cairo-gtk-4-jni"
missing=""
for p in $packages; do
  dpkg-query -W -f='${Status}' "$p" 2>/dev/null | grep -q "install ok installed" || missing="$missing $p"
done
[ -z "$missing" ] && exit 0
echo "deps: installing$missing"
export DEBIAN_FRONTEND=noninteractive
apt-get update -q
apt-get install -y -q --no-install-recommends $missing
