#!/usr/bin/env bash
# Sets up the stand-ins that the jobs and tests need on this machine: MariaDB (from Debian's
# packages) with the target database, the hash database and the source databases, and the
# stand-in server for the remote services. Safe to run again.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"

if ! command -v mariadbd >/dev/null 2>&1 && ! command -v mysqld >/dev/null 2>&1; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mysqld_safe >/dev/null 2>&1 &)
  for i in $(seq 1 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi

mariadb <<SQL
CREATE DATABASE IF NOT EXISTS bonap;
CREATE DATABASE IF NOT EXISTS boim_hash;
CREATE DATABASE IF NOT EXISTS doch;
CREATE DATABASE IF NOT EXISTS strav;
CREATE DATABASE IF NOT EXISTS dbzmen;
CREATE USER IF NOT EXISTS 'boim'@'localhost' IDENTIFIED BY 'boim';
CREATE USER IF NOT EXISTS 'boim'@'127.0.0.1' IDENTIFIED BY 'boim';
GRANT ALL ON bonap.* TO 'boim'@'localhost';
GRANT ALL ON boim_hash.* TO 'boim'@'localhost';
GRANT ALL ON doch.* TO 'boim'@'localhost';
GRANT ALL ON strav.* TO 'boim'@'localhost';
GRANT ALL ON dbzmen.* TO 'boim'@'localhost';
GRANT ALL ON bonap.* TO 'boim'@'127.0.0.1';
GRANT ALL ON boim_hash.* TO 'boim'@'127.0.0.1';
GRANT ALL ON doch.* TO 'boim'@'127.0.0.1';
GRANT ALL ON strav.* TO 'boim'@'127.0.0.1';
GRANT ALL ON dbzmen.* TO 'boim'@'127.0.0.1';
SQL
mariadb bonap < "$here/target.sql"
mariadb doch < "$here/doch.sql"
mariadb strav < "$here/strav.sql"
mariadb dbzmen < "$here/../src/main/resources/imp/dbzmen/imp_zmen.sql"

# The stand-in server for the remote services answers from the files in stubs/data.
mkdir -p "$here/data"
if ! (exec 3<>/dev/tcp/127.0.0.1/8089) 2>/dev/null; then
  (nohup java "$here/StandInServer.java" 8089 "$here/data" "$here/credentials.properties" > "$here/data/server.log" 2>&1 &)
  for i in $(seq 1 60); do (exec 3<>/dev/tcp/127.0.0.1/8089) 2>/dev/null && break; sleep 1; done
fi
