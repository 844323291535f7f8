#!/usr/bin/env bash
# Builds native/libgdalalljni.so, the native side of GDAL's Java bindings (org.gdal:gdal),
# which Debian does not ship: SWIG's Java wrappers from Debian's own GDAL source package,
# compiled against the installed libgdal. Run as root on Debian; skipped when the library exists.
set -eu
root=$(cd "$(dirname "$0")/.." && pwd)
out="$root/native"
[ -f "$out/libgdalalljni.so" ] && exit 0

apt-get update
DEBIAN_FRONTEND=noninteractive apt-get install -y libgdal-dev swig gdal-bin
if [ ! -f /etc/apt/sources.list.d/debian-src.sources ]; then
    sed 's/^Types: deb$/Types: deb-src/' /etc/apt/sources.list.d/debian.sources > /etc/apt/sources.list.d/debian-src.sources
    apt-get update
fi

work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
cd "$work"
apt-get source --download-only gdal
tar -xf gdal_*.orig.tar.* --strip-components=1 --wildcards '*/swig' '*/ogr/ogr_srs_api.h'

cd swig/java
mkdir -p wrap
swig -java -I../include -I../include/java -package org.gdal.gdalconst -outdir wrap -o gdalconst_wrap.c ../include/gdalconst.i
for name in gdal ogr osr; do
    swig -c++ -java -I../include -I../include/java -package org.gdal.$name -outdir wrap -o ${name}_wrap.cpp ../include/$name.i
done

jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
flags="-fPIC -O1 $(gdal-config --cflags) -I$jdk/include -I$jdk/include/linux"
gcc $flags -c gdalconst_wrap.c
for name in gdal ogr osr; do
    g++ $flags -c ${name}_wrap.cpp
done
mkdir -p "$out"
g++ -shared -o "$out/libgdalalljni.so" gdalconst_wrap.o gdal_wrap.o ogr_wrap.o osr_wrap.o $(gdal-config --libs)
