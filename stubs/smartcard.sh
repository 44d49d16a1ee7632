#!/usr/bin/env bash
# STAND-IN for the smart card: makes a SoftHSM2 token (a real PKCS#11 token)
# with an RSA key and its certificate, which PDF Signer opens through the
# card type "SoftHSM".  Usage: stubs/smartcard.sh DIR PIN
# It prints the SOFTHSM2_CONF=... line to export before starting the program.
set -euo pipefail
dir=$(mkdir -p "$1" && cd "$1" && pwd)
pin=$2
lib=/usr/lib/softhsm/libsofthsm2.so
rm -rf "$dir/tokens" && mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF=$dir/softhsm2.conf
softhsm2-util --init-token --free --label "PDF Signer" --so-pin 12345678 --pin "$pin" > /dev/null
openssl req -x509 -newkey rsa:2048 -nodes -keyout "$dir/key.pem" -out "$dir/cert.pem" -days 365 \
  -subj "/CN=Mario Rossi/O=PDF Signer Test" \
  -addext "keyUsage=critical,digitalSignature,nonRepudiation" 2> /dev/null
openssl pkcs8 -topk8 -nocrypt -in "$dir/key.pem" -out "$dir/key.p8"
openssl x509 -in "$dir/cert.pem" -outform DER -out "$dir/cert.der"
softhsm2-util --import "$dir/key.p8" --token "PDF Signer" --label firma --id 01 --pin "$pin" > /dev/null
pkcs11-tool --module "$lib" --token-label "PDF Signer" --login --pin "$pin" \
  --write-object "$dir/cert.der" --type cert --id 01 --label firma > /dev/null
echo "SOFTHSM2_CONF=$SOFTHSM2_CONF"
