#!/bin/bash
# Installs MariaDB from Debian's packages when missing, starts it, creates the database and its
# user, and loads every file of src/main/resources/db/mysql/ in name order. Can be run again:
# the database is dropped and made anew. Usage: scripts/db.sh [database]   (default: workflow)
set -e
DB=${1:-workflow}
USER_NAME=${DB_USER:-workflow}
PASS=${DB_PASSWORD:-workflow}
ROOT=$(cd "$(dirname "$0")/.." && pwd)
SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
if ! command -v mariadbd >/dev/null 2>&1 && ! [ -x /usr/sbin/mariadbd ]; then
  $SUDO apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq mariadb-server >/dev/null
fi
CONF=/etc/mysql/mariadb.conf.d/99-workflow.cnf
if ! [ -f $CONF ]; then
  printf '[mysqld]\nlower_case_table_names=1\nbind-address=127.0.0.1\ncharacter-set-server=utf8mb4\ncollation-server=utf8mb4_general_ci\nmax_connections=500\n' | $SUDO tee $CONF >/dev/null
  $SUDO service mariadb stop >/dev/null 2>&1 || true
fi
if ! $SUDO mariadb -e 'select 1' >/dev/null 2>&1; then
  $SUDO service mariadb start >/dev/null 2>&1 || ($SUDO mkdir -p /run/mysqld && $SUDO chown mysql /run/mysqld && ($SUDO mariadbd-safe >/dev/null 2>&1 &))
  for i in $(seq 1 30); do $SUDO mariadb -e 'select 1' >/dev/null 2>&1 && break; sleep 1; done
fi
$SUDO mariadb <<SQL
DROP DATABASE IF EXISTS \`$DB\`;
CREATE DATABASE \`$DB\` DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$USER_NAME'@'localhost' IDENTIFIED BY '$PASS';
CREATE USER IF NOT EXISTS '$USER_NAME'@'127.0.0.1' IDENTIFIED BY '$PASS';
GRANT ALL ON \`$DB\`.* TO '$USER_NAME'@'localhost';
GRANT ALL ON \`$DB\`.* TO '$USER_NAME'@'127.0.0.1';
SET GLOBAL log_bin_trust_function_creators = 1;
SQL
for f in "$ROOT"/src/main/resources/db/mysql/*.sql; do
  [ -e "$f" ] || continue
  $SUDO mariadb "$DB" < "$f" || { echo "failed loading $f" >&2; exit 1; }
done
echo "database $DB ready"
