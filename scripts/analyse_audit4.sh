#!/usr/bin/env bash
# Run by the audit in the folder where reviewlite.zip was unzipped: turns the Review Lite result folders
# <physical_srv_name>_<db_name> into the ;-separated files (no header) that import_reviewlite.sql loads.
: > reviewlite_instance.txt
: > reviewlite_options.txt
for dir in */; do
    dir=${dir%/}
    case "$dir" in *_*) ;; *) continue ;; esac
    server=${dir%%_*}
    db=${dir#*_}
    for file in "$dir"/*-instance.csv; do
        [ -f "$file" ] && grep -v '^[[:space:]]*$' "$file" | sed "s/^/$server;$db;/" >> reviewlite_instance.txt
    done
    for file in "$dir"/*-options.csv; do
        [ -f "$file" ] && grep -v '^[[:space:]]*$' "$file" | sed "s/^/$server;$db;/" >> reviewlite_options.txt
    done
done
echo "$(wc -l < reviewlite_instance.txt) databases, $(wc -l < reviewlite_options.txt) options"
