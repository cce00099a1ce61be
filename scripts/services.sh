#!/usr/bin/env bash
# 安装并启动程序和测试所需的服务（都在 127.0.0.1 上）：MariaDB、Redis、RabbitMQ，以及代替 MinIO 的 S3Mock。
# 可以重复执行：已经在运行的服务不会再启动一次。
set -eu
cd "$(dirname "$0")/.."

up() {
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}

wait_port() {
    for _ in $(seq 1 120); do
        up "$1" && return 0
        sleep 1
    done
    echo "端口 $1 未就绪" >&2
    return 1
}

missing=""
command -v mariadbd >/dev/null 2>&1 || [ -x /usr/sbin/mariadbd ] || missing="$missing mariadb-server"
command -v redis-server >/dev/null 2>&1 || missing="$missing redis-server"
[ -x /usr/sbin/rabbitmq-server ] || missing="$missing rabbitmq-server"
fc-list 2>/dev/null | grep -q . || missing="$missing fontconfig fonts-dejavu-core"
if [ -n "$missing" ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi

up 3306 || { service mariadb start; wait_port 3306; }
up 6379 || { service redis-server start; wait_port 6379; }
up 5672 || { service rabbitmq-server start; wait_port 5672; }
up 9000 || { stubs/minio/start.sh; wait_port 9000; }

mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS meltenix DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'meltenix'@'%' IDENTIFIED BY 'meltenix';
GRANT ALL PRIVILEGES ON meltenix.* TO 'meltenix'@'%';
FLUSH PRIVILEGES;
SQL
