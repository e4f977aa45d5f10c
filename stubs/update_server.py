#!/usr/bin/env python3
"""Stand-in for the app's update server, on this machine only.

Serves GET /version.json, describing a newer version than the app's (versionCode, versionName,
notes), and GET /<name of the package>, the package file itself; the sha256 in version.json is
computed from that file when the server starts. With no --apk a small placeholder package is
written to a temporary folder. Point the app at it with the system property
qrscreen.update.url=http://127.0.0.1:PORT/version.json.

Usage: update_server.py [--port 8765] [--apk FILE] [--version-code 9] [--version-name 1.6.0]
"""
import argparse, hashlib, http.server, json, os, tempfile


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--apk")
    ap.add_argument("--version-code", type=int, default=9)
    ap.add_argument("--version-name", default="1.6.0")
    ap.add_argument("--notes", default="Versión de prueba servida en este equipo.")
    args = ap.parse_args()

    apk = args.apk
    if apk is None:
        apk = os.path.join(tempfile.mkdtemp(), "qr-screen-%d.apk" % args.version_code)
        with open(apk, "wb") as f:
            f.write(("paquete de prueba %s\n" % args.version_name).encode("utf-8"))
    with open(apk, "rb") as f:
        package = f.read()
    name = "/" + os.path.basename(apk)
    version = json.dumps({
        "versionCode": args.version_code,
        "versionName": args.version_name,
        "apk": "http://127.0.0.1:%d%s" % (args.port, name),
        "sha256": hashlib.sha256(package).hexdigest(),
        "notes": args.notes,
    }, ensure_ascii=False).encode("utf-8")

    class Handler(http.server.BaseHTTPRequestHandler):
        def do_GET(self):
            if self.path == "/version.json":
                self.send(200, "application/json", version)
            elif self.path == name:
                self.send(200, "application/vnd.android.package-archive", package)
            else:
                self.send(404, "text/plain", b"no encontrado\n")

        def send(self, code, kind, body):
            self.send_response(code)
            self.send_header("Content-Type", kind)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

    print("version.json en http://127.0.0.1:%d/version.json" % args.port, flush=True)
    http.server.ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
