#!/bin/sh
# Stand-in for the installer: lays out INSTALLPATH ($1) under the names that the code reads on
# Linux, where a backslash is part of a file name. XmlInfoApp reads a file inside INSTALLPATH;
# DortaRexApp appends "\xmlsign\..." to INSTALLPATH, so its files lie in INSTALLPATH's parent.
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$1"
cp "$root/install/dortarex/xmleSigner/lib/dsigConfig.properties" "$1/dortarex\\xmleSigner\\lib\\dsigConfig.properties"
for f in mpkcs mpkcsj; do
  cp "$root/stubs/$f.properties" "$1\\xmlsign\\xmleSigner\\lib\\$f.properties"
done
