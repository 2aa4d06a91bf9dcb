#!/usr/bin/env python3
"""Stand-in for AirReport's air-data server, which can't be had here.

Serves the app's three calls on loopback from the data files beside it:
  GET  /locationcode          the list's version: a CRC of locations.json, so it changes with it
  GET  /locations?lang=zh|en  the locations in that language
  POST /airdata               [{"id", "hour": N}] -> {id: {"hour": {"time", "pm25", "pm10"}}}
readings.json holds each location's latest hourly readings, oldest first; the last stands for the
current hour. A location without readings, or an unknown id, is left out; a bad body gets 400.
Usage: python3 stubs/airserver.py [PORT]   (default 8642; 0 takes a free port). Prints the port.
"""
import json
import os
import sys
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))


def load(name):
    with open(os.path.join(HERE, name), 'rb') as f:
        return f.read()


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, obj):
        body = json.dumps(obj, ensure_ascii=False).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == '/locationcode':
            self.reply(200, zlib.crc32(load('locations.json')) & 0x7fffffff)
        elif url.path == '/locations':
            lang = parse_qs(url.query).get('lang', [''])[0]
            if lang not in ('zh', 'en'):
                return self.reply(400, {'error': 'lang must be zh or en'})
            self.reply(200, [dict(id=loc['id'], **loc[lang]) for loc in json.loads(load('locations.json'))])
        else:
            self.reply(404, {'error': 'not found'})

    def do_POST(self):
        if urlparse(self.path).path != '/airdata':
            return self.reply(404, {'error': 'not found'})
        try:
            wanted = [(str(r['id']), int(r['hour']))
                      for r in json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))))]
        except (ValueError, KeyError, TypeError):
            return self.reply(400, {'error': 'body must be [{"id", "hour"}, ...]'})
        readings = json.loads(load('readings.json'))
        latest = time.strftime('%Y-%m-%d %H:00:00')
        answer = {}
        for loc, hours in wanted:
            if loc in readings and hours > 0:
                answer[loc] = {'hour': {'time': latest, 'pm25': readings[loc]['pm25'][-hours:],
                                        'pm10': readings[loc]['pm10'][-hours:]}}
        self.reply(200, answer)

    def log_message(self, *args):
        pass


if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 8642), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
