#!/usr/bin/env bash
# run by admin/restart_app, which exits just after: once the running program (the caller) has stopped, puts in place
# the version that admin/upload_app unzipped into temp/ and starts the program again, detached from the caller
cd "$(dirname "$0")"
pid=$PPID
mkdir -p logs
(
    while kill -0 "$pid" 2>/dev/null; do sleep 0.5; done
    dir=.
    [ -f dist/EvdeVan.jar ] && dir=dist
    # EvdeVan.main compares the two at start and updates the clients' tables when they differ
    cp scripts/create_tables.sql scripts/prev_create_tables.sql
    [ -f temp/EvdeVan.jar ] && cp temp/EvdeVan.jar "$dir/"
    [ -d temp/lib ] && mkdir -p "$dir/lib" && cp -r temp/lib/. "$dir/lib/"
    for sub in www scripts ini; do
        [ -d "temp/$sub" ] && mkdir -p "$sub" && cp -r "temp/$sub/." "$sub/"
    done
    [ -f temp/start.sh ] && cp temp/start.sh . && chmod +x start.sh
    [ -f temp/restart.sh ] && cp temp/restart.sh . && chmod +x restart.sh
    exec bash ./start.sh
) > logs/restart.log 2>&1 < /dev/null &
