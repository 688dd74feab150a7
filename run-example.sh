#!/bin/sh
# runs the example client application inside the platform that the build unpacks (run mvn -B verify first):
#   PULSE_SERVER=http://127.0.0.1:8765 PULSE_CONFIG=target/example-client ./run-example.sh [update | install ID | uninstall ID]
cd "$(dirname "$0")" || exit 1
PLATFORM=$PWD/target/platform/eclipse
BUNDLES=$(sed -n 's/^osgi.bundles=//p' "$PLATFORM/configuration/config.ini" | sed 's/\\:/:/g')
exec java -Dosgi.java.profile=JavaSE-1.7.profile -Dosgi.parentClassloader=app -Dosgi.noShutdown=false \
	-Dorg.osgi.framework.bootdelegation='javax.*,org.xml.*,org.w3c.*,sun.*,com.sun.*' \
	-Dosgi.install.area="file:$PLATFORM/" -Dosgi.syspath="$PLATFORM/plugins" -Dosgi.configuration.area="file:$PWD/target/example-osgi/" \
	-Dosgi.bundles="$BUNDLES,reference:file:$PWD/target/classes@start" \
	-Dcom.privavik.pulse.client.configuration.dir="${PULSE_CONFIG:-target/example-client}" \
	-Dcom.privavik.pulse.common.server.url="${PULSE_SERVER:-http://127.0.0.1:8765}" \
	-jar "$PLATFORM"/plugins/org.eclipse.osgi_*.jar -clean -consoleLog -application com.privavik.pulse2.client.services.example "$@"
