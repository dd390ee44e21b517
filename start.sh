#!/bin/sh
# The start: builds when a source is newer than the last build, then runs com.alvabex.start.Start
# with the given steps (see README).
cd "$(dirname "$0")" || exit 1
if [ ! -f target/classpath.txt ] || [ -n "$(find src stubs start pom.xml -newer target/classpath.txt | head -1)" ]; then
  mvn -B -q -DskipTests test-compile || exit 1
  touch target/classpath.txt
fi
exec java -Xmx3g --add-opens java.base/java.io=ALL-UNNAMED -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.alvabex.start.Start "$@"
