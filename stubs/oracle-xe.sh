#!/bin/sh
# Stand-in for the Oracle XE server: H2 in Oracle mode on TCP port 1521, database XE (user EKO, password eko),
# files in target/oracle-xe. A new database is first created from sql/eko.sql.
# Needs `mvn -B package -DskipTests` (target/lib). Runs in the foreground: start it in its own terminal, stop with Ctrl+C.
# Start afresh: rm -rf target/oracle-xe
cd "$(dirname "$0")/.." || exit 1
CP="target/classes:target/lib/*"
DB=target/oracle-xe/XE
if [ ! -f "$DB.mv.db" ]; then
    java -cp "$CP" org.h2.tools.RunScript -url "jdbc:h2:./$DB;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH" \
        -user EKO -password eko -script sql/eko.sql || { rm -f "$DB".*; exit 1; }
fi
exec java -cp "$CP" org.h2.tools.Server -tcp -tcpPort 1521 -ifNotExists -baseDir "$PWD/target/oracle-xe"
