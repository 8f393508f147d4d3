#!/usr/bin/env python3
"""Stand-in for the servers the app names, written for this project (not the real services).

One threaded HTTP proxy on 127.0.0.1 that the JVM reaches through http(s).proxyHost/Port:
  CONNECT api.vk.com:443       -> TLS with the run's self-signed certificate, then the VK API (5.42 shapes)
  CONNECT chat-server.example:443 -> the same TLS, then the HC service below (file uploads; each
      stored file notes whether it came over TLS)
  http://upload.example/       -> photo uploads handed out by photos.get*UploadServer; saved photos served back
  http://chat-server.example/  -> the app's HC service (dalroVan/api.php, dalroVan/file.php)
  http://reports.example/      -> crash reports (ACRA form posts), stored
  http://avatars.example/, images.example/, assets.example/ -> a small PNG computed from the URL
  http://standin.control/ (or http://127.0.0.1:<port>/) -> for tests: GET /state; POST /message (from,
      to or chat_id, text), /read (user, peer), /revoke (token), /reset (back to the seed)
State lives in memory, seeded from data.json; every reply is computed from it and the request.
Usage: standin.py [--port 8899] [--cert cert.pem --key key.pem] [--prosody-config cfg.lua] [--data data.json]
"""
import argparse, hashlib, json, os, re, secrets, ssl, struct, subprocess, sys, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

PTS_BASE = 1000           # long poll pts of a user before any event
CHAT_PEER = 2000000000    # VK peer id of chat N is CHAT_PEER + N
UPLOAD = "http://upload.example"
IMAGE_HOSTS = {"avatars.example", "images.example", "assets.example"}
CONTROL_HOSTS = {"standin.control", "127.0.0.1", "localhost"}
LOCK = threading.Lock()
SEED = STATE = TLS = PROSODY_CFG = None


class ApiError(Exception):
    def __init__(self, code, msg):
        super().__init__(msg)
        self.code = code


def bad_param(name):
    return ApiError(100, "One of the parameters specified was missing or invalid: %s is invalid" % name)


def png(text, size=100):
    """A solid-colour PNG, the colour taken from a hash of text."""
    raw = (b"\0" + hashlib.md5(text.encode()).digest()[:3] * size) * size
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def parse_form(ctype, body):
    """({name: text}, {name: (filename, bytes)}) of a urlencoded, multipart or JSON body."""
    fields, files = {}, {}
    if ctype.startswith("multipart/form-data"):
        boundary = ctype.split("boundary=", 1)[1].split(";")[0].strip('"').encode()
        for part in body.split(b"--" + boundary)[1:]:
            if part.startswith(b"--"):
                break
            head, _, data = part.lstrip(b"\r\n").partition(b"\r\n\r\n")
            data = data[:-2] if data.endswith(b"\r\n") else data
            head = head.decode("utf-8", "replace")
            name = re.search(r'\bname="([^"]*)"', head).group(1)
            filename = re.search(r'\bfilename="([^"]*)"', head)
            if filename:
                files[name] = (filename.group(1), data)
            else:
                fields[name] = data.decode("utf-8", "replace")
    elif ctype.startswith("application/json"):
        fields = json.loads(body or b"{}")
    else:
        fields = dict(parse_qsl(body.decode("utf-8", "replace"), keep_blank_values=True))
    return fields, files


def ids_of(text):
    return [int(x) for x in str(text).split(",") if x.strip().lstrip("-").isdigit()]


class State:
    def __init__(self, seed):
        self.avatar = seed["avatar_url"]
        self.users, self.friends = {}, {}
        for u in seed["users"]:
            self.add_user(seed, u["id"], u["name"], u.get("city"), u.get("country"))
        for a, b in seed["friendships"]:
            self.befriend(a, b)
        for i, name in enumerate(seed["friend_names"]):
            self.add_user(seed, seed["friend_first_id"] + i, name)
            self.befriend(seed["generated_are_friends_of"], seed["friend_first_id"] + i)
        for uid in seed["online"]:
            self.users[uid]["online"] = 1
        self.tokens = {t: int(u) for t, u in seed["tokens"].items()}
        self.hc_passwords = {int(u): pw for u, pw in seed["hc_passwords"].items()}
        self.chats = {c["chat_id"]: {"title": c["title"], "members": c["members"]} for c in seed["chats"]}
        self.messages, self.photos, self.photo_bytes, self.events = {}, {}, {}, {}
        self.bans, self.devices, self.silence, self.calls = {}, {}, {}, {}
        self.uploads, self.wall, self.groups, self.read_marks = [], [], [], []
        self.hc_chats, self.hc_stats, self.hc_files, self.reports = [], {}, [], []
        talk = seed["small_talk"]
        lines, script = talk["lines"], []
        for k, peer in enumerate(range(talk["peers_from_to"][0], talk["peers_from_to"][1] + 1)):
            script += [[peer, talk["user"], lines[k % len(lines)]], [talk["user"], peer, lines[(k + 1) % len(lines)]]]
        for i, (frm, to, text, *flags) in enumerate(script + seed["messages"]):
            date = seed["base_date"] + 600 * i
            photos = [self.add_photo(frm, date)] if "photo" in flags else []
            peer = CHAT_PEER + int(to[1:]) if str(to).startswith("c") else to
            self.add_message(frm, peer, text, photos, date, read="unread" not in flags, events=False)
        self.seed_last_id = len(self.messages)

    def add_user(self, seed, uid, name, city=None, country=None):
        first, last = name.split(" ", 1)
        self.users[uid] = {"first_name": first, "last_name": last, "online": 0,
                           "city": city and {"id": city, "title": seed["cities"][str(city)]},
                           "country": country and {"id": country, "title": seed["countries"][str(country)]}}
        self.friends[uid] = []

    def befriend(self, a, b):
        self.friends[a].append(b)
        self.friends[b].append(a)

    def add_photo(self, owner, date, data=None, album=-3):
        pid = len(self.photos) + 1
        key = "%d_%d" % (owner, pid)
        url = (UPLOAD + "/photos/%s_%d.jpg") if data else "http://images.example/photos/%s_%d.png"
        self.photos[key] = {"id": pid, "album_id": album, "owner_id": owner, "photo_130": url % (key, 130),
                            "photo_604": url % (key, 604), "width": 604, "height": 453, "text": "", "date": date}
        if data:
            self.photo_bytes[key] = data
        return key

    # --- messages: m["peer"] is the recipient's user id, or CHAT_PEER + chat id -----------------------
    def chat_of(self, m):
        return m["peer"] - CHAT_PEER if m["peer"] > CHAT_PEER else None

    def participants(self, m):
        chat = self.chat_of(m)
        return self.chats[chat]["members"] if chat else list(dict.fromkeys([m["from"], m["peer"]]))

    def peer_of(self, m, uid):
        """The dialog the message is in, as uid sees it."""
        return m["peer"] if self.chat_of(m) or m["from"] == uid else m["from"]

    def dialog(self, uid, peer):
        return [m for m in self.messages.values() if uid in self.participants(m) and self.peer_of(m, uid) == peer]

    def emit(self, uid, event):
        self.events.setdefault(uid, []).append(event)

    def pts(self, uid):
        return PTS_BASE + len(self.events.get(uid, []))

    def add_message(self, frm, peer, text, photos, date=None, read=False, events=True):
        m = {"id": len(self.messages) + 1, "from": frm, "peer": peer, "date": date or int(time.time()),
             "body": text, "read": read, "photos": photos}
        self.messages[m["id"]] = m
        for uid in self.participants(m) if events else ():
            self.emit(uid, [4, m["id"], 1 | (2 if uid == frm else 0), self.peer_of(m, uid)])
        return m

    def mark_read(self, m):
        if m["read"]:
            return False
        m["read"] = True
        for uid in self.participants(m):
            self.emit(uid, [3, m["id"], 1, self.peer_of(m, uid)])
        return True

    def render_message(self, m, uid):
        chat = self.chat_of(m)
        d = {"id": m["id"], "date": m["date"], "out": int(m["from"] == uid),
             "user_id": m["from"] if chat else self.peer_of(m, uid), "from_id": m["from"],
             "read_state": int(m["read"]), "title": self.chats[chat]["title"] if chat else " ... ", "body": m["body"]}
        if chat:
            members = self.chats[chat]["members"]
            d.update(chat_id=chat, users_count=len(members), admin_id=members[0])
        if m["photos"]:
            d["attachments"] = [{"type": "photo", "photo": self.photos[k]} for k in m["photos"]]
        return d

    def render_users(self, ids, fields, viewer):
        out = []
        for uid in ids:
            u = self.users.get(uid)
            if u is None:
                continue
            d = {"id": uid, "first_name": u["first_name"], "last_name": u["last_name"]}
            for f in fields:
                if re.fullmatch(r"photo_\d+", f):
                    d[f] = self.avatar.format(id=uid, size=f[6:])
                elif f == "online":
                    d[f] = u["online"]
                elif f in ("city", "country") and u[f]:
                    d[f] = u[f]
                elif f == "blacklisted_by_me":
                    d[f] = int(uid in self.bans.get(viewer, ()))
            out.append(d)
        return out

    # --- VK API ----------------------------------------------------------------------------------
    def vk(self, name, p):
        self.calls[name] = self.calls.get(name, 0) + 1
        uid = self.tokens.get(p.get("access_token"))
        if uid is None:
            raise ApiError(5, "User authorization failed")
        method = getattr(self, "m_" + name.replace(".", "_"), None)
        if method is None:
            raise ApiError(3, "Unknown method passed")
        return method(uid, p)

    @staticmethod
    def fields(p):
        return [f.strip() for f in p.get("fields", "").split(",") if f.strip()]

    @staticmethod
    def page(items, p, count):
        offset = int(p.get("offset") or 0)
        return items[offset:offset + int(p.get("count") or count)]

    def peer_param(self, p, uid):
        if p.get("user_id"):
            peer = int(p["user_id"])
        elif p.get("chat_id"):
            peer = CHAT_PEER + int(p["chat_id"])
        elif p.get("peer_id"):
            peer = int(p["peer_id"])
        else:
            raise bad_param("peer_id")
        chat = self.chats.get(peer - CHAT_PEER)
        if peer not in self.users and not (chat and uid in chat["members"]):
            raise bad_param("peer_id")
        return peer

    def m_users_get(self, uid, p):
        return self.render_users(ids_of(p.get("user_ids", "")) or [uid], self.fields(p), uid)

    def m_friends_get(self, uid, p):
        ids = self.friends.get(int(p.get("user_id") or uid), [])
        if p.get("order") == "name":
            ids = sorted(ids, key=lambda i: (self.users[i]["first_name"], self.users[i]["last_name"]))
        items = self.page(ids, p, 5000)
        return {"count": len(ids), "items": self.render_users(items, self.fields(p), uid) if self.fields(p) else items}

    def m_friends_getOnline(self, uid, p):
        return [i for i in self.friends[uid] if self.users[i]["online"]]

    def m_friends_search(self, uid, p):
        def matches(i):  # each word of q starts the first or the last name
            names = (self.users[i]["first_name"].lower(), self.users[i]["last_name"].lower())
            return all(any(n.startswith(w) for n in names) for w in p.get("q", "").lower().split())
        found = [i for i in self.friends[uid] if matches(i)]
        return {"count": len(found), "items": self.render_users(self.page(found, p, 20), self.fields(p), uid)}

    def m_messages_getDialogs(self, uid, p):
        seen, items = set(), []
        for m in reversed(list(self.messages.values())):
            peer = self.peer_of(m, uid)
            if uid not in self.participants(m) or peer in seen:
                continue
            seen.add(peer)
            msg = self.render_message(m, uid)
            if int(p.get("preview_length") or 0):
                msg["body"] = msg["body"][:int(p["preview_length"])]
            item = {"message": msg}
            unread = sum(1 for x in self.dialog(uid, peer) if x["from"] != uid and not x["read"])
            if unread:
                item["unread"] = unread
            items.append(item)
        return {"count": len(items), "items": self.page(items, p, 20),
                "unread_dialogs": sum(1 for i in items if "unread" in i)}

    def m_messages_getHistory(self, uid, p):
        msgs = self.dialog(uid, self.peer_param(p, uid))
        if p.get("rev") != "1":
            msgs.reverse()
        return {"count": len(msgs), "items": [self.render_message(m, uid) for m in self.page(msgs, p, 20)]}

    def m_messages_getById(self, uid, p):
        msgs = [self.messages[i] for i in ids_of(p.get("message_ids", "")) if i in self.messages]
        items = [self.render_message(m, uid) for m in msgs if uid in self.participants(m)]
        return {"count": len(items), "items": items}

    def m_messages_markAsRead(self, uid, p):
        ids, start = ids_of(p.get("message_ids", "")), int(p.get("start_message_id") or 0)
        if p.get("peer_id"):
            peer = self.peer_param(p, uid)
        else:
            m = self.messages.get(start or (ids or [0])[0])
            if m is None or uid not in self.participants(m):
                raise bad_param("message_ids")
            peer = self.peer_of(m, uid)
        marked = []
        for m in self.dialog(uid, peer):
            if m["from"] != uid and (m["id"] <= start if start else m["id"] in ids) and self.mark_read(m):
                marked.append(m["id"])
        self.read_marks.append({"user": uid, "peer": peer, "ids": marked})
        return 1

    def m_messages_send(self, uid, p):
        peer = self.peer_param(p, uid)
        photos = [a[len("photo"):] for a in p.get("attachment", "").split(",") if a]
        if any(k not in self.photos for k in photos):
            raise bad_param("attachment")
        if not p.get("message") and not photos:
            raise bad_param("message")
        return self.add_message(uid, peer, p.get("message", ""), photos)["id"]

    def m_messages_getLongPollServer(self, uid, p):
        return {"key": secrets.token_hex(16), "server": "standin.control/im", "ts": int(time.time()),
                "pts": self.pts(uid)}

    def m_messages_getLongPollHistory(self, uid, p):
        pts = int(p["pts"]) if p.get("pts", "").isdigit() else None
        if pts is None or not PTS_BASE <= pts <= self.pts(uid):
            raise ApiError(907, "Value of ts or pts is too old")
        events = self.events.get(uid, [])[pts - PTS_BASE:][:int(p.get("events_limit") or 1000)]
        ids = list(dict.fromkeys(e[1] for e in events if e[0] == 4))[-int(p.get("msgs_limit") or 200):]
        msgs = [self.render_message(self.messages[i], uid) for i in reversed(ids)]
        people = list(dict.fromkeys(m["user_id"] for m in msgs))
        return {"history": events, "messages": {"count": len(msgs), "items": msgs},
                "profiles": self.render_users(people, self.fields(p) or ["photo_100", "online"], uid),
                "new_pts": pts + len(events)}

    def m_account_setOnline(self, uid, p):
        self.users[uid]["online"] = 1
        return 1

    def m_account_registerDevice(self, uid, p):
        keys = ("token", "device_model", "device_year", "system_version", "settings")
        self.devices.setdefault(uid, {})[p.get("device_id", "")] = {k: p.get(k) for k in keys}
        return 1

    def m_account_unregisterDevice(self, uid, p):
        self.devices.get(uid, {}).pop(p.get("device_id", ""), None)
        return 1

    def m_account_banUser(self, uid, p):
        self.bans.setdefault(uid, set()).add(int(p["user_id"]))
        return 1

    def m_account_unbanUser(self, uid, p):
        self.bans.setdefault(uid, set()).discard(int(p["user_id"]))
        return 1

    def m_account_setSilenceMode(self, uid, p):
        peer, time_ = self.peer_param(p, uid), int(p.get("time") or 0)
        entry = {"chat_id": peer - CHAT_PEER} if peer > CHAT_PEER else {"user_id": peer}
        entry.update(sound=int(p.get("sound", 1)), disabled_until=time_ if time_ <= 0 else int(time.time()) + time_)
        self.silence.setdefault(uid, {})[peer] = entry
        return 1

    def m_account_getPushSettings(self, uid, p):
        items = list(self.silence.get(uid, {}).values())
        return {"disabled": 0, "conversations": {"count": len(items), "items": items}}

    def m_photos_getMessagesUploadServer(self, uid, p):
        return {"upload_url": "%s/upload/messages/%d" % (UPLOAD, uid), "album_id": -3, "user_id": uid}

    def m_photos_getWallUploadServer(self, uid, p):
        return {"upload_url": "%s/upload/wall/%d" % (UPLOAD, uid), "album_id": -14, "user_id": uid}

    def save_photo(self, uid, p, kind):
        n = int(p["photo"]) if p.get("photo", "").isdigit() else len(self.uploads)
        if n >= len(self.uploads):
            raise bad_param("photo")
        up = self.uploads[n]
        if (up["user"], up["kind"], up["hash"]) != (uid, kind, p.get("hash")):
            raise ApiError(121, "Invalid hash")
        return [self.photos[self.add_photo(uid, int(time.time()), up["data"], -14 if kind == "wall" else -3)]]

    def m_photos_saveMessagesPhoto(self, uid, p):
        return self.save_photo(uid, p, "messages")

    def m_photos_saveWallPhoto(self, uid, p):
        return self.save_photo(uid, p, "wall")

    def m_wall_post(self, uid, p):
        post = {"post_id": len(self.wall) + 1, "owner_id": int(p.get("owner_id") or uid), "from_id": uid,
                "message": p.get("message", ""), "attachments": [a for a in p.get("attachments", "").split(",") if a]}
        self.wall.append(post)
        return {"post_id": post["post_id"]}

    def m_groups_join(self, uid, p):
        self.groups.append({"user": uid, "group_id": int(p.get("group_id") or 0)})
        return 1

    def m_stats_trackVisitor(self, uid, p):
        return 1

    def upload(self, kind, uid, files):
        """The upload_url target: keeps the first file sent; photos.save*Photo turns it into a photo."""
        filename, data = next(iter(files.values()))
        digest = hashlib.sha1(data).hexdigest()
        self.uploads.append({"kind": kind, "user": uid, "filename": filename, "size": len(data), "hash": digest,
                             "data": data})
        return {"server": 1, "photo": str(len(self.uploads) - 1), "hash": digest}

    # --- HC service --------------------------------------------------------------------------------
    def hc_api(self, f):
        req = f.get("request")
        if req == "registration":
            vk_id = int(f.get("vk_id") or 0)
            if self.tokens.get(f.get("access_token")) != vk_id:
                return 403, {"error": "access_token does not belong to vk_id"}
            if vk_id not in self.hc_passwords:
                password = secrets.token_hex(8)
                if PROSODY_CFG:
                    subprocess.run(["prosodyctl", "--config", PROSODY_CFG, "register", "vk%d" % vk_id, "localhost",
                                    password], check=True, capture_output=True, timeout=60)
                self.hc_passwords[vk_id] = password
            return 200, {"password": self.hc_passwords[vk_id]}
        if req == "check_friends_reg":
            return 200, {"registered": [str(i) for i in ids_of(f.get("fids", "")) if i in self.hc_passwords]}
        if req == "set_chat":
            self.hc_chats.append({k: f.get(k) for k in ("from", "to", "id", "text")})
            return 200, {"result": "ok"}
        if req == "stat":
            self.hc_stats[f.get("name")] = self.hc_stats.get(f.get("name"), 0) + 1
            return 200, {"result": "ok"}
        return 400, {"error": "unknown request"}

    def hc_file(self, f, files, tls):
        filename, data = next(iter(files.values()))
        url = "http://chat-server.example/dalroVan/files/%d" % len(self.hc_files)
        self.hc_files.append({"action": f.get("action"), "from": f.get("from"), "jid_fileId": f.get("jid_fileId"),
                              "filename": filename, "size": len(data), "url": url, "data": data, "tls": tls})
        return {"result": "ok", "url": url}

    # --- control -----------------------------------------------------------------------------------
    def read_outgoing(self, user, peer):
        """peer reads what user sent it."""
        return [m["id"] for m in self.dialog(user, peer) if m["from"] == user and self.mark_read(m)]

    def view(self):
        def msg(m):
            return {"id": m["id"], "from_id": m["from"], "peer_id": m["peer"], "body": m["body"], "read": m["read"],
                    "date": m["date"], "attachments": ["photo" + k for k in m["photos"]]}
        return {"messages": [msg(m) for m in self.messages.values() if m["id"] > self.seed_last_id],
                "read_marks": self.read_marks, "bans": {u: sorted(b) for u, b in self.bans.items()},
                "devices": self.devices, "push_settings": {u: list(s.values()) for u, s in self.silence.items()},
                "online": [u for u, d in self.users.items() if d["online"]],
                "wall_posts": self.wall, "group_joins": self.groups,
                "uploads": [{k: v for k, v in up.items() if k != "data"} for up in self.uploads],
                "photos": [self.photos[k] for k in self.photo_bytes],
                "hc": {"passwords": self.hc_passwords, "chats": self.hc_chats, "stats": self.hc_stats,
                       "files": [{k: v for k, v in f.items() if k != "data"} for f in self.hc_files]},
                "crash_reports": self.reports, "tokens": self.tokens, "calls": self.calls,
                "pts": {u: self.pts(u) for u in self.events}}


def js(obj, status=200):
    return status, "application/json; charset=utf-8", json.dumps(obj, ensure_ascii=False).encode()


def route(host, method, path, p, files, tls=False):
    global STATE
    st = STATE
    if host == "api.vk.com" and path.startswith("/method/"):
        name = path[len("/method/"):]
        try:
            return js({"response": st.vk(name, p)})
        except ApiError as e:
            params = [{"key": "oauth", "value": "1"}, {"key": "method", "value": name}]
            params += [{"key": k, "value": v} for k, v in p.items() if k not in ("access_token", "sig")]
            return js({"error": {"error_code": e.code, "error_msg": str(e), "request_params": params}})
    if host == "upload.example":
        if method == "POST" and path.startswith("/upload/"):
            _, _, kind, uid = path.split("/")
            return js(st.upload(kind, int(uid), files))
        data = st.photo_bytes.get(path.rsplit("/", 1)[-1].rsplit("_", 1)[0])
        if data:
            return 200, "image/jpeg", data
    if host == "chat-server.example":
        if method == "POST" and path == "/dalroVan/api.php":
            status, obj = st.hc_api(p)
            return js(obj, status)
        if method == "POST" and path == "/dalroVan/file.php":
            return js(st.hc_file(p, files, tls))
        n = path[len("/dalroVan/files/"):]
        if path.startswith("/dalroVan/files/") and n.isdigit() and int(n) < len(st.hc_files):
            return 200, "application/octet-stream", st.hc_files[int(n)]["data"]
    if host == "reports.example" and method == "POST":
        st.reports.append(p)
        return 200, "text/plain", b"OK"
    if host in IMAGE_HOSTS and method == "GET":
        return 200, "image/png", png(host + path)
    if host in CONTROL_HOSTS:
        if method == "GET" and path == "/state":
            return js(st.view())
        if method == "POST" and path == "/message":
            peer = CHAT_PEER + int(p["chat_id"]) if p.get("chat_id") else int(p["to"])
            return js({"id": st.add_message(int(p["from"]), peer, p.get("text", ""), [])["id"]})
        if method == "POST" and path == "/read":
            return js({"read": st.read_outgoing(int(p["user"]), int(p["peer"]))})
        if method == "POST" and path == "/revoke":
            st.tokens.pop(p.get("token"), None)
            return js({"result": "ok"})
        if method == "POST" and path == "/reset":
            STATE = State(SEED)
            return js({"result": "ok"})
    return 404, "text/plain", ("stand-in: nothing at %s %s%s" % (method, host, path)).encode()


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    tunnel_host = None

    def do_CONNECT(self):
        host = self.path.rsplit(":", 1)[0]
        if host not in ("api.vk.com", "chat-server.example") or TLS is None:
            self.close_connection = True
            return self.reply(502, "text/plain", b"stand-in: no tunnel to " + host.encode())
        self.send_response(200, "Connection established")
        self.end_headers()
        try:
            conn = TLS.wrap_socket(self.connection, server_side=True)
        except (ssl.SSLError, OSError) as e:
            self.log_message("TLS handshake failed: %s", e)
            self.close_connection = True
            return
        self.connection, self.tunnel_host = conn, host
        self.rfile, self.wfile = conn.makefile("rb"), conn.makefile("wb")

    def do_GET(self):
        url = urlsplit(self.path)
        host = (url.hostname or self.tunnel_host or self.headers.get("Host", "").split(":")[0]).lower()
        fields, files = parse_form(self.headers.get("Content-Type", ""), self.read_body())
        params = dict(parse_qsl(url.query, keep_blank_values=True), **fields)
        try:
            with LOCK:
                status, ctype, data = route(host, self.command, url.path, params, files, self.tunnel_host is not None)
        except Exception as e:
            self.log_message("error: %r", e)
            status, ctype, data = 500, "text/plain", ("stand-in error: %r" % e).encode()
        self.reply(status, ctype, data)

    do_POST = do_GET

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            body = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return body
                body += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def reply(self, status, ctype, data):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        sys.stderr.write("%s [%s] %s\n" % (time.strftime("%H:%M:%S"), self.tunnel_host or "proxy", fmt % args))


def main():
    global SEED, STATE, TLS, PROSODY_CFG
    ap = argparse.ArgumentParser(description="Local stand-in for the app's servers (HTTP proxy).")
    ap.add_argument("--port", type=int, default=int(os.environ.get("STANDIN_PORT", "8899")))
    ap.add_argument("--cert", help="PEM certificate for api.vk.com and chat-server.example (CONNECT is refused without it)")
    ap.add_argument("--key", help="PEM key of --cert")
    ap.add_argument("--prosody-config", default=os.environ.get("PROSODY_CONFIG"),
                    help="config for 'prosodyctl register' on HC registration")
    ap.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"))
    args = ap.parse_args()
    with open(args.data, encoding="utf-8") as f:
        SEED = json.load(f)
    STATE, PROSODY_CFG = State(SEED), args.prosody_config
    if args.cert:
        TLS = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        TLS.load_cert_chain(args.cert, args.key)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("stand-in listening on 127.0.0.1:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
