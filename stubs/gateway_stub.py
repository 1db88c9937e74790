#!/usr/bin/env python3
"""Stand-in for the mission gateway and for the Gemini and OpenAI chat APIs, for trying the app here.

It is not the real gateway and no real LLM: it hands out the missions it was started with, one per
poll, and answers every plan request, whichever endpoint shape, with the next line of an action
script (one action JSON object a line), then {"type": "done"}. A wrong bearer token or API key gets
401. Every request is printed (method, path, body). Standard library only; listens on 127.0.0.1.

  python3 stubs/gateway_stub.py --port 8765 --token secret --script actions.jsonl --mission "Open Settings"
"""
import argparse
import json
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse


class Stand:
    def __init__(self, token, missions, actions):
        self.token = token
        self.missions = list(missions)
        self.actions = list(actions)
        self.lock = threading.Lock()
        self.mission_count = 0

    def next_mission(self, max_steps):
        with self.lock:
            if not self.missions:
                return {"has_mission": False}
            self.mission_count += 1
            return {"has_mission": True, "mission_id": "mission-%d" % self.mission_count,
                    "prompt": self.missions.pop(0), "max_steps": max_steps}

    def next_action(self):
        with self.lock:
            return self.actions.pop(0) if self.actions else json.dumps({"type": "done", "message": "script finished"})


def make_handler(stand, max_steps):
    class Handler(BaseHTTPRequestHandler):
        def _reply(self, status, payload):
            data = json.dumps(payload).encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def _handle(self, method):
            length = int(self.headers.get("Content-Length") or 0)
            body = self.rfile.read(length).decode("utf-8") if length else ""
            print("%s %s %s" % (method, self.path, body), flush=True)
            path = urlparse(self.path).path
            given = self.headers.get("x-goog-api-key") if path.endswith(":generateContent") else None
            if given is None:
                auth = self.headers.get("Authorization") or ""
                given = auth[len("Bearer "):] if auth.startswith("Bearer ") else ""
            if stand.token and given != stand.token:
                return self._reply(401, {"error": "unauthorized"})
            if method == "GET" and path.endswith("/v1/poll"):
                return self._reply(200, stand.next_mission(max_steps))
            if method != "POST":
                return self._reply(404, {"error": "not found"})
            if path.endswith("/v1/plan"):
                return self._reply(200, json.loads(stand.next_action()))
            if "/models/" in path and path.endswith(":generateContent"):
                text = stand.next_action()
                return self._reply(200, {"candidates": [{"content": {"role": "model", "parts": [{"text": text}]}}]})
            if path.endswith("/chat/completions"):
                text = stand.next_action()
                return self._reply(200, {"choices": [{"message": {"role": "assistant", "content": text}}]})
            return self._reply(404, {"error": "not found"})

        def do_GET(self):
            self._handle("GET")

        def do_POST(self):
            self._handle("POST")

        def log_message(self, fmt, *args):
            pass

    return Handler


def main():
    parser = argparse.ArgumentParser(description="Stand-in gateway and LLM API server")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--token", default="", help="bearer token or API key that requests must carry")
    parser.add_argument("--script", help="file with one action JSON object a line")
    parser.add_argument("--mission", action="append", default=[], help="prompt handed out by /v1/poll")
    parser.add_argument("--max-steps", type=int, default=25)
    args = parser.parse_args()
    actions = []
    if args.script:
        with open(args.script, encoding="utf-8") as f:
            actions = [line.strip() for line in f if line.strip()]
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(Stand(args.token, args.mission, actions), args.max_steps))
    print("stand-in listening on http://127.0.0.1:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
