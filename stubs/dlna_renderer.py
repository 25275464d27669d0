#!/usr/bin/env python3
"""Stand-in for a DLNA/UPnP MediaRenderer (a TV or box), for runs and tests on this machine.

It is not a renderer: it plays nothing. It answers SSDP M-SEARCH requests over UDP, serves its
device description and an AVTransport control URL over HTTP, keeps the transport URI and state
that the actions it receives set, and prints each action on stdout:
    ACTION SetAVTransportURI <uri>
    ACTION Play / Pause / Stop (and the state after it)

    python3 stubs/dlna_renderer.py --ssdp-port 19000 [--host 127.0.0.1] [--name 客厅电视]

Point the app's search at it with -Ddlna.ssdp.address=127.0.0.1:19000.
"""
import argparse
import html
import re
import socket
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"
RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1"
UDN = "uuid:5f9ec1b2-stub-renderer-0001"

state = {"uri": "", "transport": "NO_MEDIA_PRESENT"}
lock = threading.Lock()


def log(line):
    print(line, flush=True)


def description(name):
    return f"""<?xml version="1.0" encoding="utf-8"?>
<root xmlns="urn:schemas-upnp-org:device-1-0">
  <specVersion><major>1</major><minor>0</minor></specVersion>
  <device>
    <deviceType>{RENDERER}</deviceType>
    <friendlyName>{html.escape(name)}</friendlyName>
    <manufacturer>stub</manufacturer>
    <modelName>stub renderer</modelName>
    <UDN>{UDN}</UDN>
    <serviceList>
      <service>
        <serviceType>{AV_TRANSPORT}</serviceType>
        <serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>
        <SCPDURL>/AVTransport/scpd.xml</SCPDURL>
        <controlURL>/AVTransport/control</controlURL>
        <eventSubURL>/AVTransport/event</eventSubURL>
      </service>
      <service>
        <serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType>
        <serviceId>urn:upnp-org:serviceId:RenderingControl</serviceId>
        <SCPDURL>/RenderingControl/scpd.xml</SCPDURL>
        <controlURL>/RenderingControl/control</controlURL>
        <eventSubURL>/RenderingControl/event</eventSubURL>
      </service>
    </serviceList>
  </device>
</root>
"""


def envelope(inner):
    return ('<?xml version="1.0" encoding="utf-8"?>'
            '<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" '
            's:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">'
            f'<s:Body>{inner}</s:Body></s:Envelope>')


def fault(code, text):
    return envelope('<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>'
                    '<detail><UPnPError xmlns="urn:schemas-upnp-org:control-1-0">'
                    f'<errorCode>{code}</errorCode><errorDescription>{text}</errorDescription>'
                    '</UPnPError></detail></s:Fault>')


def run_action(action, body):
    """Applies one AVTransport action; returns (http status, soap body)."""
    with lock:
        if action == "SetAVTransportURI":
            match = re.search(r"<CurrentURI>(.*?)</CurrentURI>", body, re.S)
            if not match or not match.group(1).strip():
                return 500, fault(402, "Invalid Args")
            state["uri"] = html.unescape(match.group(1).strip())
            state["transport"] = "STOPPED"
            log(f"ACTION SetAVTransportURI {state['uri']}")
        elif action in ("Play", "Pause", "Stop"):
            if not state["uri"]:
                return 500, fault(701, "Transition not available")
            state["transport"] = {"Play": "PLAYING", "Pause": "PAUSED_PLAYBACK", "Stop": "STOPPED"}[action]
            log(f"ACTION {action} {state['transport']}")
        elif action == "GetTransportInfo":
            return 200, envelope(f'<u:GetTransportInfoResponse xmlns:u="{AV_TRANSPORT}">'
                                 f'<CurrentTransportState>{state["transport"]}</CurrentTransportState>'
                                 '<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>'
                                 '</u:GetTransportInfoResponse>')
        else:
            return 500, fault(401, "Invalid Action")
    return 200, envelope(f'<u:{action}Response xmlns:u="{AV_TRANSPORT}"></u:{action}Response>')


def make_handler(name):
    class Handler(BaseHTTPRequestHandler):
        def reply(self, status, text):
            data = text.encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", 'text/xml; charset="utf-8"')
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def do_GET(self):
            if self.path == "/description.xml":
                self.reply(200, description(name))
            else:
                self.reply(404, "")

        def do_POST(self):
            body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8", "replace")
            if self.path != "/AVTransport/control":
                self.reply(404, "")
                return
            action = (self.headers.get("SOAPACTION", "").strip('"').rpartition("#")[2]
                      or (re.search(r"<u:(\w+)", body) or [None, ""])[1])
            self.reply(*run_action(action, body))

        def log_message(self, *args):
            pass

    return Handler


def answer_searches(udp, host, http_port):
    while True:
        data, sender = udp.recvfrom(8192)
        text = data.decode("utf-8", "replace")
        if not text.startswith("M-SEARCH"):
            continue
        target = next((line.split(":", 1)[1].strip() for line in text.split("\r\n")
                       if line.upper().startswith("ST:")), "")
        if target not in (RENDERER, "ssdp:all", "upnp:rootdevice"):
            continue
        udp.sendto(("HTTP/1.1 200 OK\r\n"
                    "CACHE-CONTROL: max-age=1800\r\n"
                    "EXT:\r\n"
                    f"LOCATION: http://{host}:{http_port}/description.xml\r\n"
                    "SERVER: Linux/1.0 UPnP/1.0 stub-renderer/1.0\r\n"
                    f"ST: {target}\r\n"
                    f"USN: {UDN}::{target}\r\n\r\n").encode("utf-8"), sender)


def main():
    parser = argparse.ArgumentParser(description="Stand-in DLNA MediaRenderer")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--ssdp-port", type=int, default=1900)
    parser.add_argument("--http-port", type=int, default=0)
    parser.add_argument("--name", default="测试电视")
    args = parser.parse_args()

    server = ThreadingHTTPServer((args.host, args.http_port), make_handler(args.name))
    udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    udp.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    udp.bind((args.host, args.ssdp_port))
    http_port = server.server_address[1]
    threading.Thread(target=answer_searches, args=(udp, args.host, http_port), daemon=True).start()
    log(f"READY ssdp={args.host}:{udp.getsockname()[1]} http={args.host}:{http_port} name={args.name}")
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        sys.exit(0)


if __name__ == "__main__":
    main()
