#!/usr/bin/env bash
# Starts and stops the real Kafka broker (org.apache.kafka:kafka_2.13, see pom.xml) as one KRaft node on 127.0.0.1:9092
# for runs and tests. Usage: kafka.sh start|stop. Its files (config, storage, logs, pid) are in stubs/kafka/data/.
set -euo pipefail
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
DATA="$HERE/data"
PID_FILE="$DATA/kafka.pid"

log() { echo "[kafka.sh] $*" >&2; }
port_open() { (exec 3<>/dev/tcp/127.0.0.1/9092) 2>/dev/null; }

start() {
  mkdir -p "$DATA/logs"
  mvn -q -B -f "$HERE/pom.xml" dependency:build-classpath -Dmdep.outputFile="$DATA/classpath.txt" > "$DATA/mvn.out"
  local cp
  cp="$(cat "$DATA/classpath.txt")"
  cat > "$DATA/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093
advertised.listeners=PLAINTEXT://127.0.0.1:9092
controller.listener.names=CONTROLLER
listener.security.protocol.map=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT
log.dirs=$DATA/kraft-logs
num.partitions=1
auto.create.topics.enable=true
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
PROPS
  cat > "$DATA/log4j.properties" <<LOG4J
log4j.rootLogger=INFO, file
log4j.appender.file=org.apache.log4j.FileAppender
log4j.appender.file.File=$DATA/logs/server.log
log4j.appender.file.layout=org.apache.log4j.PatternLayout
log4j.appender.file.layout.ConversionPattern=[%d] %p %m (%c)%n
LOG4J
  local java_opts=(-Xmx512m -Dlog4j.configuration="file:$DATA/log4j.properties" -cp "$cp")
  if [[ ! -f "$DATA/kraft-logs/meta.properties" ]]; then
    java "${java_opts[@]}" kafka.tools.StorageTool format -t "$(java "${java_opts[@]}" kafka.tools.StorageTool random-uuid)" \
      -c "$DATA/server.properties" >&2
  fi
  setsid java "${java_opts[@]}" kafka.Kafka "$DATA/server.properties" > "$DATA/kafka.out" 2>&1 < /dev/null &
  echo $! > "$PID_FILE"
  for _ in $(seq 120); do
    if port_open; then log "broker up (pid $(cat "$PID_FILE")) on 127.0.0.1:9092"; return 0; fi
    kill -0 "$(cat "$PID_FILE")" 2>/dev/null || break
    sleep 0.5
  done
  log "ERROR: the broker did not start, see $DATA/kafka.out and $DATA/logs/server.log"
  return 1
}

stop() {
  [[ -f "$PID_FILE" ]] || { log "not running"; return 0; }
  local pid
  pid="$(cat "$PID_FILE")"
  kill "$pid" 2>/dev/null || true
  while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done
  rm -f "$PID_FILE"
  log "stopped (pid $pid)"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
