#!/bin/sh
# Starts the host stand-in's runner (stubs/) with the three parts on its classpath, after the
# build (mvn package). Commands come from the file given, or from standard input. The H2
# database is the file at $HOST_BANCO (default banco/host), made on first use.
d=$(dirname "$0")
exec java -Dhost.banco="${HOST_BANCO:-banco/host}" \
    -cp "$(cat "$d/stubs/target/classpath.txt"):$d/stubs/target/classes:$d/001_meldaria/target/classes:$d/002_flow/target/classes:$d/003_holding/target/classes" \
    br.com.meldaria.stubs.Executor "$@"
