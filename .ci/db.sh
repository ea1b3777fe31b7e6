#!/usr/bin/env bash
# The local rules database (MariaDB) of resources/deployable/rulesengine-config.xml: on Debian as root,
# installs mariadb-server if missing, starts it, creates user margin/margin and loads the schema.
# Safe to run again.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v mariadbd >/dev/null && ! command -v mysqld >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
    service mariadb start || (mysqld_safe >/dev/null 2>&1 &)
    for _ in $(seq 60); do mariadb-admin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb < src/main/resources/resources/deployable/rulesdb-schema.sql
mariadb <<'SQL'
CREATE USER IF NOT EXISTS 'margin'@'localhost' IDENTIFIED BY 'margin';
CREATE USER IF NOT EXISTS 'margin'@'127.0.0.1' IDENTIFIED BY 'margin';
GRANT ALL PRIVILEGES ON Margin.* TO 'margin'@'localhost', 'margin'@'127.0.0.1';
GRANT ALL PRIVILEGES ON OCC_CPM.* TO 'margin'@'localhost', 'margin'@'127.0.0.1';
SQL
