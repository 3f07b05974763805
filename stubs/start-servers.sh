#!/usr/bin/env bash
# Installs and starts, on this machine, the servers the file service talks to. Runs as root
# without systemd and can be run again: a server already listening is left alone.
#   MariaDB      - the real server (Debian mariadb-server): database crm, user crm/crm.
#   Redis        - the real server (Debian redis-server): multipart upload sessions.
#   S3Mock       - stand-in for MinIO: an S3-compatible server (com.adobe.testing:s3mock, from
#                  Maven Central) on 127.0.0.1:9000, objects kept under /tmp/crm-s3.
#   http.server  - stand-in for kkFileView, which is not rebuilt: Python's HTTP server on
#                  127.0.0.1:8012 only answers 200 at the base URL the service probes.
set -euo pipefail

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

wait_for() {
    for _ in $(seq 60); do listening "$1" && return 0; sleep 1; done
    echo "nothing listens on port $1" >&2; return 1
}

if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server redis-server
fi

listening 3306 || service mariadb start
wait_for 3306
mariadb -e "CREATE DATABASE IF NOT EXISTS crm DEFAULT CHARACTER SET utf8mb4;
    CREATE USER IF NOT EXISTS 'crm'@'%' IDENTIFIED BY 'crm';
    GRANT ALL ON crm.* TO 'crm'@'%';"

listening 6379 || redis-server --daemonize yes --bind 127.0.0.1

S3MOCK=com.adobe.testing:s3mock:4.11.0:jar:exec
if ! listening 9000; then
    mvn -B -q dependency:get -Dartifact="$S3MOCK" -Dtransitive=false
    mkdir -p /tmp/crm-s3
    nohup java -jar ~/.m2/repository/com/adobe/testing/s3mock/4.11.0/s3mock-4.11.0-exec.jar \
        --com.adobe.testing.s3mock.httpPort=9000 --com.adobe.testing.s3mock.store.root=/tmp/crm-s3 \
        >/tmp/crm-s3mock.log 2>&1 &
fi

if ! listening 8012; then
    mkdir -p /tmp/crm-kkfileview
    nohup python3 -m http.server 8012 --bind 127.0.0.1 --directory /tmp/crm-kkfileview \
        >/tmp/crm-kkfileview.log 2>&1 &
fi

wait_for 9000
wait_for 8012
echo "MariaDB, Redis, S3Mock and the kkFileView stand-in are up"
