#!/bin/bash
# 安装(如缺少)并启动 MariaDB 与 Redis, 建库建用户, 导入表结构; 可重复执行
set -e
cd "$(dirname "$0")"
prop() { sed -n "s/^$1=//p" src/main/resources/config/ocpp.properties; }
if [ ! -x /usr/sbin/mariadbd ] || ! command -v redis-server >/dev/null; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server redis-server
fi
mariadb-admin ping >/dev/null 2>&1 || service mariadb start
redis-cli -p "$(prop redis.port)" ping >/dev/null 2>&1 || redis-server --bind "$(prop redis.host)" --port "$(prop redis.port)" --dir /var/lib/redis --daemonize yes
mariadb <<SQL
create database if not exists $(prop db.name);
create user if not exists '$(prop db.user)'@'localhost' identified by '$(prop db.password)';
grant all on $(prop db.name).* to '$(prop db.user)'@'localhost';
SQL
mariadb "$(prop db.name)" < src/main/resources/config/schema.sql
