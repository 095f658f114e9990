#!/usr/bin/env bash
# starts EvdeVan from its folder (the folder of this script is app_dir); in the source tree the jar is in dist/
cd "$(dirname "$0")"
jar=EvdeVan.jar
[ -f dist/EvdeVan.jar ] && jar=dist/EvdeVan.jar
[ -d stubs ] && export PATH="$PWD/stubs:$PATH"
export PGPASSFILE="${PGPASSFILE:-$PWD/ini/pgpass.conf}"
exec java -jar "$jar" "$@"
