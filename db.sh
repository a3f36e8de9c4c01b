#!/usr/bin/env bash
# Installs Debian's mariadb-server when missing, starts it, and creates the database and user of web.xml. Safe to run again.
set -e
command -v mariadbd >/dev/null || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server; }
mariadb-admin ping >/dev/null 2>&1 || service mariadb start
mariadb -e "CREATE DATABASE IF NOT EXISTS solroren;
CREATE USER IF NOT EXISTS 'solroren'@'localhost' IDENTIFIED BY 'solroren';
GRANT ALL ON solroren.* TO 'solroren'@'localhost';"
