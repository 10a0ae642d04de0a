#!/usr/bin/env python3
"""Stand-in for every outside server the app calls (NHL web API, ESPN teams and logos, the OnHockey
listing, Sportsurge, the stream hosts and the update server), over HTTPS on 127.0.0.1:443.

Every answer is computed from stubs/data.json, with its days laid out around today's date (UTC).
stubs/start makes the certificate, the update APK and the video segment it serves under stubs/out.
"""
import datetime as dt
import hashlib
import json
import os
import re
import ssl
import struct
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "out")
DATA = json.load(open(os.path.join(HERE, "data.json")))
TODAY = dt.datetime.now(dt.timezone.utc).date()
TEAMS = {t[0]: dict(zip(("abbrev", "place", "common", "color", "alt", "division", "conference"), t)) for t in DATA["teams"]}
for team in TEAMS.values():
    team["name"] = f"{team['place']} {team['common']}"


def day(offset, time="00:00"):
    return dt.datetime.combine(TODAY + dt.timedelta(days=offset), dt.time.fromisoformat(time), dt.timezone.utc)


def games():
    """Every NHL game with an id and start; past ones carry their score."""
    rows = [dict(day=r[0], away=r[1], home=r[2], score=(r[3], r[4]), end=r[5], time="00:00") for r in DATA["results"]]
    rows += [dict(day=0, time=g[0], away=g[1], home=g[2], venue=g[3]) for g in DATA["today"]]
    rows += [dict(day=1, time=g[0], away=g[1], home=g[2], venue=g[3]) for g in DATA["tomorrow"]]
    for index, row in enumerate(rows):
        row["id"] = DATA["season"] // 10000 * 1000000 + 20000 + index + 1
        row["start"] = day(row["day"], row["time"])
    return rows


def iso(moment):
    return moment.strftime("%Y-%m-%dT%H:%M:%SZ")


def standings():
    table = {code: dict(w=0, l=0, otl=0, gf=0, ga=0, games=[]) for code in TEAMS}
    for game in sorted((g for g in games() if "score" in g), key=lambda g: g["day"]):
        goals = {game["away"]: game["score"][0], game["home"]: game["score"][1]}
        for code, other in ((game["away"], game["home"]), (game["home"], game["away"])):
            row = table[code]
            row["gf"] += goals[code]
            row["ga"] += goals[other]
            result = "w" if goals[code] > goals[other] else ("otl" if game["end"] else "l")
            row[result] += 1
            row["games"].append(result)
    for row in table.values():
        recent = row["games"][-10:]
        row["gp"], row["pts"] = len(row["games"]), 2 * row["w"] + row["otl"]
        row["l10"] = {k: recent.count(k) for k in ("w", "l", "otl")}
    order = sorted(TEAMS, key=lambda c: (-table[c]["pts"], table[c]["gp"], -table[c]["w"], -(table[c]["gf"] - table[c]["ga"]), c))
    division_rank, wildcard = {}, {}
    for division in {t["division"] for t in TEAMS.values()}:
        for rank, code in enumerate([c for c in order if TEAMS[c]["division"] == division], 1):
            division_rank[code] = rank
    for conference in {t["conference"] for t in TEAMS.values()}:
        outside = [c for c in order if TEAMS[c]["conference"] == conference and division_rank[c] > 3]
        wildcard.update({code: rank for rank, code in enumerate(outside, 1)})
    rows = []
    for league_rank, code in enumerate(order, 1):
        team, row = TEAMS[code], table[code]
        rows.append({
            "teamAbbrev": {"default": code}, "teamName": {"default": team["name"]},
            "placeName": {"default": team["place"]}, "teamCommonName": {"default": team["common"]},
            "wins": row["w"], "losses": row["l"], "otLosses": row["otl"], "points": row["pts"],
            "gamesPlayed": row["gp"], "goalDifferential": row["gf"] - row["ga"],
            "l10Wins": row["l10"]["w"], "l10Losses": row["l10"]["l"], "l10OtLosses": row["l10"]["otl"],
            "l10GamesPlayed": sum(row["l10"].values()), "l10Points": 2 * row["l10"]["w"] + row["l10"]["otl"],
            "leagueSequence": league_rank, "divisionSequence": division_rank[code], "wildcardSequence": wildcard.get(code, 0),
            "divisionName": team["division"], "conferenceName": team["conference"],
            "seasonId": DATA["season"], "date": TODAY.isoformat(),
        })
    return {"standings": rows}


def schedule(start):
    first = dt.date.fromisoformat(start)
    every = games()
    week = []
    for offset in range(7):
        date = first + dt.timedelta(days=offset)
        week.append({"date": date.isoformat(), "games": [
            {"id": g["id"], "startTimeUTC": iso(g["start"]), "venue": {"default": g.get("venue", "")},
             "awayTeam": {"abbrev": g["away"]}, "homeTeam": {"abbrev": g["home"]}}
            for g in every if g["start"].date() == date]})
    return {"gameWeek": week}


def club(code, season):
    person = lambda p: {"firstName": {"default": p[1]}, "lastName": {"default": p[2]}, "gamesPlayed": p[3]}
    skaters = [dict(person(p), goals=p[4], assists=p[5], points=p[4] + p[5]) for p in DATA["players"] if p[0] == code]
    goalies = [dict(person(p), shotsAgainst=p[4], saves=p[5]) for p in DATA["goalies"] if p[0] == code]
    return {"season": int(season), "gameType": 2, "skaters": skaters, "goalies": goalies}


def espn():
    logo = lambda code: [{"href": f"https://a.espncdn.com/i/teamlogos/nhl/500/{code.lower()}.png", "width": 500, "height": 500, "rel": ["full", "dark"]}]
    teams = [{"team": {"abbreviation": t["abbrev"], "displayName": t["name"], "location": t["place"],
                       "color": t["color"], "alternateColor": t["alt"], "logos": logo(t["abbrev"])}} for t in TEAMS.values()]
    return {"sports": [{"leagues": [{"teams": teams}]}]}


def png(color, size=64):
    """A solid disc in the team's colour."""
    rgb = bytes.fromhex(color)
    half = size / 2
    rows = b"".join(b"\0" + b"".join(rgb + (b"\xff" if (x + .5 - half) ** 2 + (y + .5 - half) ** 2 <= half * half else b"\0")
                                     for x in range(size)) for y in range(size))
    chunk = lambda kind, body: struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 6, 0, 0, 0)) + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")


def today_games():
    return [g for g in games() if g["day"] == 0]


def slug(game):
    name = lambda code: TEAMS[code]["name"].lower().replace(" ", "-")
    return f"/watch-{name(game['away'])}-vs-{name(game['home'])}-{game['id']}"


def listing():
    rows = []
    for g in today_games():
        links = "".join(f'<a class="feed" href="https://{host}/{kind}/{g["id"]}" data-provider="{provider}" data-quality="{quality}">{name}</a>'
                        for host, kind, name, provider, quality in DATA["feeds"])
        rows.append(f'<tr class="game"><td class="time">{g["time"]}</td><td class="league">NHL</td><td class="region">USA</td>'
                    f'<td class="match">{TEAMS[g["away"]]["name"]} - {TEAMS[g["home"]]["name"]}</td><td>{links}</td></tr>')
    rows += [f'<tr class="game"><td class="time">{o[0]}</td><td class="league">{o[1]}</td><td class="region">{o[2]}</td><td class="match">{o[3]}</td><td></td></tr>'
             for o in DATA["others"]]
    return f"<html><body><table>{''.join(rows)}</table></body></html>"


def sportsurge_list():
    rows = [f'<a class="match-row" href="{slug(g)}"><span class="match-row-category">Hockey</span>'
            f'<span class="match-row-team-name">{TEAMS[g["away"]]["name"]}</span><span class="match-row-team-name">{TEAMS[g["home"]]["name"]}</span>'
            f'<span data-timestamp="{int(g["start"].timestamp())}"></span><span class="watch-pill">{len(DATA["sportsurge"])}</span></a>'
            for g in today_games()]
    rows.append('<a class="match-row" href="/watch-basketball-1"><span class="match-row-category">Basketball</span></a>')
    return f"<html><body>{''.join(rows)}</body></html>"


def sportsurge_event(path):
    game = next((g for g in today_games() if slug(g) == path), None)
    if game is None:
        return None
    rows = "".join(f'<div class="stream-item" data-href="https://{host}/{kind}/{game["id"]}"><span class="stream-row-site-name">{name}</span>'
                   f'<span class="stream-row-channel">{channel}</span><span class="stream-row-spec">{quality}</span><span class="stream-row-spec">{language}</span></div>'
                   for host, kind, name, channel, language, quality in DATA["sportsurge"])
    return f"<html><body>{rows}</body></html>"


def stream(host, path):
    """Stream hosts: the first feed host always fails; the others carry their media URL in the page
    or behind an iframe; each serves a live-looking HLS playlist of the one colour segment."""
    if host == DATA["feeds"][0][0]:
        return 503, "text/plain", b"Service unavailable"
    match = re.fullmatch(r"/(embed|player|live|watch)/(\d+)", path)
    if match:
        kind, game = match.groups()
        media = f"https://{host}/hls/{game}/index.m3u8"
        if kind == "embed":
            return 200, "text/html", f'<html><body><iframe src="/player/{game}"></iframe></body></html>'.encode()
        if host == "streamfree.live":
            media = media.replace("/", "\\/")
        return 200, "text/html", f'<html><body><script>var player = {{ file: "{media}" }};</script></body></html>'.encode()
    if re.fullmatch(r"/hls/\d+/index\.m3u8", path):
        sequence = int(dt.datetime.now().timestamp()) // 2
        body = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n" f"#EXT-X-MEDIA-SEQUENCE:{sequence}\n"
        body += "".join(f"#EXT-X-DISCONTINUITY\n#EXTINF:2.0,\nseg{n}.ts\n" for n in range(sequence, sequence + 3))
        return 200, "application/vnd.apple.mpegurl", body.encode()
    if re.fullmatch(r"/hls/\d+/seg\d+\.ts", path):
        return 200, "video/mp2t", open(os.path.join(OUT, "seg.ts"), "rb").read()
    return 404, "text/plain", b"Not found"


def update(path):
    apk = open(os.path.join(OUT, "app.apk"), "rb").read()
    code, name, min_sdk, notes = DATA["update"]
    if path == "/latest.json":
        return 200, "application/json", json.dumps({
            "schemaVersion": "1", "packageName": "dev.hockey.test", "versionCode": code, "versionName": name,
            "apkUrl": f"https://manifest-host.example/app-{name}.apk", "sha256": hashlib.sha256(apk).hexdigest(),
            "size": len(apk), "minSdk": min_sdk, "notes": notes}).encode()
    if path == f"/app-{name}.apk":
        return 200, "application/vnd.android.package-archive", apk
    return 404, "text/plain", b"Not found"


def answer(host, path):
    as_json = lambda value: (200, "application/json", json.dumps(value).encode())
    if host == "api-web.nhle.com":
        if path == "/v1/standings/now":
            return as_json(standings())
        if match := re.fullmatch(r"/v1/schedule/(\d{4}-\d{2}-\d{2})", path):
            return as_json(schedule(match.group(1)))
        if (match := re.fullmatch(r"/v1/club-stats/([A-Z]{3})/(\d{8})/2", path)) and match.group(1) in TEAMS:
            return as_json(club(*match.groups()))
    if host == "site.api.espn.com" and path == "/apis/site/v2/sports/hockey/nhl/teams":
        return as_json(espn())
    if host == "a.espncdn.com" and (match := re.fullmatch(r"/i/teamlogos/nhl/500/([a-z]{3})\.png", path)) and match.group(1).upper() in TEAMS:
        return 200, "image/png", png(TEAMS[match.group(1).upper()]["color"])
    if host == "onhockey.tv" and path == "/":
        return 200, "text/html", listing().encode()
    if host == "v2.sportsurge.net":
        page = sportsurge_list() if path == "/watch-hockey-streams/" else sportsurge_event(path)
        if page is not None:
            return 200, "text/html", page.encode()
    if host in {f[0] for f in DATA["feeds"]} | {s[0] for s in DATA["sportsurge"]}:
        return stream(host, path)
    if host == "manifest-host.example":
        return update(path)
    return 404, "text/plain", b"Not found"


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        host = (self.headers.get("Host") or "").split(":")[0]
        status, kind, body = answer(host, self.path.split("?")[0])
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        print(f"{self.headers.get('Host')} {fmt % args}", flush=True)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(OUT, "cert.pem"), os.path.join(OUT, "key.pem"))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()
