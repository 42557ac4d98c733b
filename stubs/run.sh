#!/usr/bin/env bash
# Starts the service inside one private network namespace with loopback alone and multicast routed
# to it: the OX stand-in (standin.OXServer), the H2 database with the schema and the sample data,
# and OXListener with the shipped configuration (gallavio/config). Five seconds on, it adds a
# contact of alice on the stand-in: OX notifies the listener, which pushes her phone. Ctrl-C stops.
# "stubs/run.sh example" runs the contact connector example (ContactExample) instead of OXListener.
set -e
cd "$(dirname "$0")/.."
if [ -z "$IN_NETNS" ]; then
    mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
    exec unshare -n env IN_NETNS=1 bash -c 'ip link set lo up && ip route add 224.0.0.0/4 dev lo && exec bash "$0" "$@"' "$0" "$@"
fi
trap 'kill $(jobs -p) 2>/dev/null' EXIT
CP="gallavio/target/oxlistener-1.0.0.jar:$(cat gallavio/target/classpath.txt)"
CONFIG=gallavio/config
DB='jdbc:h2:tcp://127.0.0.1:9092/mem:oxlistener;DB_CLOSE_DELAY=-1'
java -cp "$CP" org.h2.tools.Server -tcp -tcpPort 9092 -ifNotExists &
java -cp "$CP" standin.OXServer stubs/ox-standin.properties &
sleep 2
for script in "$CONFIG/schema.sql" stubs/sample-data.sql; do
    java -cp "$CP" org.h2.tools.RunScript -url "$DB" -user sa -script "$script"
done
if [ "$1" = example ]; then
    java -cp "$CP" -Dpushlistener.config.dir="$CONFIG" com.gallavio.ox.example.ContactExample
    exit
fi
java -cp "$CP" -Dpushlistener.config.dir="$CONFIG" com.gallavio.oxlistener.service.OXListener &
sleep 5
JAR=$(mktemp)
SESSION=$(curl -s -c "$JAR" -d 'name=alice&password=secret' 'http://127.0.0.1:8008/ajax/login?action=login' | sed 's/.*"session":"\([^"]*\)".*/\1/')
curl -s -b "$JAR" -X PUT -d '{"folder_id":103,"first_name":"Carl","last_name":"Miller"}' \
    "http://127.0.0.1:8008/ajax/contacts?action=new&session=$SESSION"
echo
wait
