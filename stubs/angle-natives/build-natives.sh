#!/usr/bin/env bash
# Builds the ANGLE stand-in libraries for this host into <out>/angle/linux/<arch>/ together with
# the manifest.sha256 that vet.inpulse.krafiks.angle.AngleLoader checks (one "<sha256> <name>"
# line per library).
set -euo pipefail
src="$(dirname "$0")/src/main/c"
out="$1"
case "$(uname -m)" in
    x86_64|amd64) arch=x86_64 ;;
    aarch64|arm64) arch=aarch64 ;;
    *) echo "unsupported architecture $(uname -m)" >&2; exit 1 ;;
esac
dir="$out/angle/linux/$arch"
mkdir -p "$dir"
cc -shared -fPIC -O2 -o "$dir/libEGL.so" "$src/egl.c"
cc -shared -fPIC -O2 -o "$dir/libGLESv2.so" "$src/gles.c"
(cd "$dir" && sha256sum libEGL.so libGLESv2.so | sed 's/  / /' > manifest.sha256)
