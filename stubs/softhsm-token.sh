#!/bin/sh
# Stand-in for the IC card and the card reader: makes a SoftHSM2 token under target/softhsm
# (SOFTHSM2_CONF=target/softhsm/softhsm2.conf) with the PIN $3 and imports into it the key and
# chain of the PKCS#12 file $1, whose password is $2.
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
dir=$root/target/softhsm
rm -rf "$dir"
mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\n' "$dir" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
softhsm2-util --init-token --free --label card --pin "$3" --so-pin "$3" > /dev/null
keytool -importkeystore -noprompt -srckeystore "$1" -srcstoretype PKCS12 -srcstorepass "$2" \
  -destkeystore NONE -deststoretype PKCS11 -deststorepass "$3" \
  -addprovider SunPKCS11 -providerArg "$root/stubs/mpkcs.properties"
