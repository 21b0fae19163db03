#!/usr/bin/env bash
# Runs a command with the shop server stand-in (stubs/shop_server.py) up: it answers on 127.0.0.1,
# port 443 (TLS only), for the host names that the app's URLs give. .shop/hosts points those names at
# this machine and .shop/truststore.p12 trusts the server's certificate; pom.xml hands both to the
# test JVM. The server stops when the command ends.
set -eu
root=$(cd "$(dirname "$0")/.." && pwd)
dir="$root/.shop"
names="www.store.example www.shop.example www.catalogstore.example www.catalog-shop.example www.storefront.example www.store-host.example"
mkdir -p "$dir"
if [ ! -f "$dir/truststore.p12" ]; then
    san=$(printf 'DNS:%s,' $names)
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=www.store.example" -addext "subjectAltName=${san%,}" \
        -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
    keytool -importcert -noprompt -alias shop -file "$dir/cert.pem" -keystore "$dir/truststore.p12" \
        -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
printf '127.0.0.1 localhost %s\n::1 localhost\n' "$names" > "$dir/hosts"
python3 "$root/stubs/shop_server.py" --cert "$dir/cert.pem" --key "$dir/key.pem" > "$dir/server.log" 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null; wait $pid 2>/dev/null || true' EXIT
for _ in $(seq 100); do
    grep -q "shop server ready" "$dir/server.log" && break
    kill -0 $pid 2>/dev/null || { cat "$dir/server.log"; exit 1; }
    sleep 0.1
done
"$@"
