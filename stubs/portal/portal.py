# Stand-in for the app's portal server (Constants.appfunctions) and for the outside APIs whose
# answers the portal relays: YouTube (video lists), Facebook and Picasa (album photos),
# geocoding (street + city to lat/lng) and Twitter (tweets, kept in the page data).
# It serves the data of a data folder (layout in README.md next to this file) on 127.0.0.1.
#
# Start: python3 stubs/portal/portal.py DATA_DIR [--port N]   (default 8765, 0 = a free port)

import base64
import json
import mimetypes
import os
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, unquote, urlsplit

DEFAULT_PORT = 8765

# Read actions answered with the content of a page, and the page types they serve.
PAGE_ACTIONS = {
	"ACTION_GET_NEWS": ("News",),
	"ACTION_GET_AGENDA": ("Agenda",),
	"ACTION_GET_MENU_ITEMS": ("Menu", "Menu2"),
	"ACTION_GET_RESERVATION": ("Reservation",),
	"ACTION_GET_PICTURE_TIMELINE": ("PictureTimeline",),
	"ACTION_GET_ALBUMS": ("Albums",),
	"ACTION_GET_VOUCHER": ("Voucher",),
	"ACTION_GET_TWITTER_USERNAME": ("Twitter", "Twitter3"),
	"ACTION_GET_TEAMS": ("Teams",),
	"ACTION_GET_VIDEOS": ("Video",),
	"ACTION_GET_YOUTUBE_CHANNEL": ("Ytchannel",),
	"ACTION_GET_MAGAZINE": ("Magazine",),
	"ACTION_GET_MEDIA": ("Media", "Documents"),
	"ACTION_GET_CONTACT_DATA": ("Contact",),
	"ACTION_GET_POLL": ("Poll",),
	"ACTION_GET_SPONSORS": ("Sponsors",),
	"ACTION_GET_ABOUT": ("About",),
	"ACTION_GET_TIME_TABLE": ("TimeTable",),
}
KNOWN_PAGE_TYPES = set(t for types in PAGE_ACTIONS.values() for t in types)

# Actions whose success starts a session (Set-Cookie).
SESSION_ACTIONS = ("ACTION_LOGINTO_SUBAPP", "ACTION_LOGIN")

PICTURE_MAGIC = ((b"\x89PNG\r\n\x1a\n", "image/png"), (b"\xff\xd8\xff", "image/jpeg"), (b"GIF8", "image/gif"))


class PortalError(Exception):
	def __init__(self, status, message):
		Exception.__init__(self, message)
		self.status = status
		self.message = message


def fail(status, message):
	raise PortalError(status, message)


def required(params, name):
	value = params.get(name)
	if value is None or value.strip() == "":
		fail(400, "missing parameter '%s'" % name)
	return value.strip()


def required_int(params, name):
	value = required(params, name)
	try:
		return int(value)
	except ValueError:
		fail(400, "parameter '%s' is not a number: %s" % (name, value))


def picture_type(data):
	"""The picture's mime type by its first bytes, or None when it isn't a picture."""
	for magic, kind in PICTURE_MAGIC:
		if data.startswith(magic):
			return kind
	if data[:4] == b"RIFF" and data[8:12] == b"WEBP":
		return "image/webp"
	return None


def same_id(a, b):
	return str(a) == str(b)


def substitute(value, base):
	"""Replaces {base} in every string of an answer."""
	if isinstance(value, str):
		return value.replace("{base}", base)
	if isinstance(value, list):
		return [substitute(v, base) for v in value]
	if isinstance(value, dict):
		return dict((k, substitute(v, base)) for k, v in value.items())
	return value


class Portal(object):
	"""The portal's work on a data folder, plus what posts keep in memory."""

	def __init__(self, data_dir):
		self.data_dir = os.path.abspath(data_dir)
		self.files_dir = os.path.join(self.data_dir, "files")
		self.base = ""
		self.lock = threading.Lock()
		self.sessions = set()
		self.pictures = {}       # (code, pageid) -> posted timeline items, newest first
		self.uploads = {}        # "uploads/N.ext" under files/ -> (posted picture's bytes, mime type)
		self.reservations = []   # posted reservations
		self.poll_votes = {}     # (code, pollid) -> {answer: count}
		self.devices = {}        # code -> registered device ids

	# ---- data ----

	def read_json(self, relpath, default):
		path = os.path.join(self.data_dir, relpath)
		if not os.path.isfile(path):
			return default
		try:
			with open(path, encoding="utf-8") as f:
				return json.load(f)
		except ValueError as e:
			fail(500, "bad data file %s: %s" % (relpath, e))

	def subapp_codes(self):
		folder = os.path.join(self.data_dir, "subapps")
		if not os.path.isdir(folder):
			return []
		return sorted(n[:-5] for n in os.listdir(folder) if n.endswith(".json"))

	def subapp(self, params):
		"""The sub-app named by the 'code' parameter (exact, else case-insensitive)."""
		code = required(params, "code")
		codes = self.subapp_codes()
		if code not in codes:
			matches = [c for c in codes if c.lower() == code.lower()]
			if not matches:
				fail(404, "unknown code: %s" % code)
			code = matches[0]
		return code, self.read_json(os.path.join("subapps", code + ".json"), {})

	def page(self, app, code, params):
		pageid = required_int(params, "pageid")
		for page in app.get("pages", []):
			if same_id(page.get("pageid"), pageid):
				return page
		fail(404, "sub-app %s has no page %d" % (code, pageid))

	def typed_page(self, app, code, params, types):
		page = self.page(app, code, params)
		if page.get("type") not in types:
			fail(400, "page %s of %s is a %s page, not %s" % (page.get("pageid"), code, page.get("type"), " or ".join(types)))
		return page

	# ---- actions ----

	def answer(self, action, params):
		if action in PAGE_ACTIONS:
			return self.page_content(action, params)
		handler = getattr(self, "do_" + action, None) if action.startswith("ACTION_") else None
		if handler is None:
			fail(400, "unknown action: %s" % action)
		return handler(params)

	def page_content(self, action, params):
		code, app = self.subapp(params)
		page = self.page(app, code, params)
		types = PAGE_ACTIONS[action]
		if page.get("type") in KNOWN_PAGE_TYPES and page.get("type") not in types:
			fail(400, "page %s of %s is a %s page, not %s" % (page.get("pageid"), code, page.get("type"), " or ".join(types)))
		content = page.get("content", {})
		if action == "ACTION_GET_PICTURE_TIMELINE":
			with self.lock:
				posted = list(self.pictures.get((code, page.get("pageid")), []))
			content = dict(content)
			content["items"] = posted + list(content.get("items", []))
		elif action == "ACTION_GET_TEAMS":
			items = []
			for team in app.get("teams", []):
				item = {"id": team.get("id"), "name": team.get("name"), "thumbnail": team.get("thumbnail", "")}
				if "description" in team:
					item["description"] = team["description"]
				items.append(item)
			content = {"items": items}
		elif action == "ACTION_GET_POLL":
			content = self.poll_answer(self.find_poll(app, code, content.get("pollid")))
		return content

	def do_ACTION_LOGINTO_SUBAPP(self, params):
		code, app = self.subapp(params)
		pages = [{"pageid": p.get("pageid"), "type": p.get("type"), "title": p.get("title", "")}
				for p in app.get("pages", [])]
		return {"code": code, "name": app.get("name", code), "logo": app.get("logo", ""),
				"style": app.get("style", ""), "colors": app.get("colors", {}), "pages": pages}

	def do_ACTION_LOGIN(self, params):
		username = required(params, "username")
		password = params.get("password", "")
		for account in self.read_json("accounts.json", []):
			if account.get("username") == username and account.get("password") == password:
				return {"name": account.get("name", username)}
		fail(401, "wrong username or password")

	def do_ACTION_GET_SUGGESTIONS(self, params):
		q = required(params, "q").lower()
		found = []
		for code in self.subapp_codes():
			app = self.read_json(os.path.join("subapps", code + ".json"), {})
			name = app.get("name", code)
			if q in name.lower():
				found.append({"code": code, "name": name})
		found.sort(key=lambda s: s["name"].lower())
		return {"suggestions": found}

	def do_ACTION_REGISTER_DEVICE(self, params):
		code, app = self.subapp(params)
		regid = required(params, "regid")
		with self.lock:
			self.devices.setdefault(code, set()).add(regid)
		return {"status": "ok"}

	def do_ACTION_POST_RESERVATION(self, params):
		code, app = self.subapp(params)
		page = self.typed_page(app, code, params, ("Reservation",))
		reservation = {"code": code, "pageid": page.get("pageid")}
		for name in ("date", "time", "persons", "phone", "email"):
			reservation[name] = required(params, name)
		try:
			if int(reservation["persons"]) < 1:
				raise ValueError()
		except ValueError:
			fail(400, "persons is not a positive number: %s" % reservation["persons"])
		if "@" not in reservation["email"]:
			fail(400, "not an email address: %s" % reservation["email"])
		with self.lock:
			self.reservations.append(reservation)
		return {"status": "ok"}

	def do_ACTION_POST_PICTURE(self, params):
		code, app = self.subapp(params)
		page = self.typed_page(app, code, params, ("PictureTimeline",))
		try:
			picture = base64.b64decode(required(params, "image"))
		except ValueError:
			picture = b""
		kind = picture_type(picture)
		if kind is None:
			fail(400, "image is not a picture (Base64 of a PNG, JPEG, GIF or WebP file)")
		key = (code, page.get("pageid"))
		with self.lock:
			posted = self.pictures.setdefault(key, [])
			ids = [int(i.get("id", 0)) for i in posted + list(page.get("content", {}).get("items", []))]
			name = "uploads/%d.%s" % (len(self.uploads) + 1, kind.split("/")[1])
			self.uploads[name] = (picture, kind)
			item = {"id": max(ids + [0]) + 1, "images": ["{base}files/" + name], "description": params.get("description", ""),
					"user": params.get("user", ""), "date": time.strftime("%Y-%m-%d %H:%M:%S")}
			posted.insert(0, item)
		return {"status": "ok"}

	def find_poll(self, app, code, pollid):
		for poll in app.get("polls", []):
			if same_id(poll.get("pollid"), pollid):
				return poll
		fail(404, "sub-app %s has no poll %s" % (code, pollid))

	def poll_answer(self, poll):
		answer = {"type": poll.get("type", "mc"), "question": poll.get("question", ""), "pollid": poll.get("pollid")}
		if answer["type"] == "mc":
			answer["answers"] = [{"answerid": a.get("answerid"), "answer": a.get("answer", "")} for a in poll.get("answers", [])]
		return answer

	def do_ACTION_POST_POLL_ANSWER(self, params):
		code, app = self.subapp(params)
		poll = self.find_poll(app, code, required_int(params, "pollid"))
		answer = required(params, "answer")
		if poll.get("type", "mc") == "mc":
			if not any(same_id(a.get("answerid"), answer) for a in poll.get("answers", [])):
				fail(400, "poll %s has no answer %s" % (poll.get("pollid"), answer))
		with self.lock:
			votes = self.poll_votes.setdefault((code, poll.get("pollid")), {})
			votes[answer] = votes.get(answer, 0) + 1
		return {"status": "ok"}

	def do_ACTION_GET_TEAM_INFO(self, params):
		code, app = self.subapp(params)
		teamid = required_int(params, "teamid")
		for team in app.get("teams", []):
			if same_id(team.get("id"), teamid):
				info = {}
				for name in ("image", "description", "players", "program", "results", "rankings"):
					if name in team:
						info[name] = team[name]
				return info
		fail(404, "sub-app %s has no team %d" % (code, teamid))

	def message_out(self, message):
		return {"id": message.get("id"), "title": message.get("title", ""),
				"content": message.get("content", ""), "date": message.get("date", "")}

	def do_ACTION_GET_MESSAGE_CATS(self, params):
		code, app = self.subapp(params)
		messages = app.get("messages", [])
		categories = []
		for cat in app.get("categories", []):
			ids = [m.get("id") for m in messages if same_id(m.get("categoryid"), cat.get("id"))]
			categories.append({"id": cat.get("id"), "title": cat.get("title", ""), "messageids": ids})
		return {"categories": categories}

	def do_ACTION_GET_MESSAGES(self, params):
		code, app = self.subapp(params)
		messages = app.get("messages", [])
		categoryid = params.get("categoryid", "").strip()
		if categoryid == "":
			return {"items": [self.message_out(m) for m in messages]}
		categoryid = required_int(params, "categoryid")
		if not any(same_id(c.get("id"), categoryid) for c in app.get("categories", [])):
			fail(404, "sub-app %s has no message category %d" % (code, categoryid))
		return {"messages": [self.message_out(m) for m in messages if same_id(m.get("categoryid"), categoryid)]}

	def do_ACTION_GET_MESSAGE(self, params):
		code, app = self.subapp(params)
		messageid = required_int(params, "messageid")
		for message in app.get("messages", []):
			if same_id(message.get("id"), messageid):
				return {"message": {"title": message.get("title", ""), "content": message.get("content", "")}}
		fail(404, "sub-app %s has no message %d" % (code, messageid))

	# ---- relayed outside APIs ----

	def do_ACTION_GET_YOUTUBE_VIDEOS(self, params):
		table = self.read_json("youtube.json", {})
		videos = table.get("videos", [])
		by_id = dict((v.get("id"), v) for v in videos)
		if params.get("user", "").strip():
			user = params["user"].strip().lower()
			chosen = [v for v in videos if v.get("user", "").lower() == user]
			if not chosen:
				fail(404, "unknown YouTube channel: %s" % params["user"])
		elif params.get("listid", "").strip():
			listid = params["listid"].strip()
			if listid not in table.get("playlists", {}):
				fail(404, "unknown YouTube playlist: %s" % listid)
			chosen = [by_id[i] for i in table["playlists"][listid] if i in by_id]
		elif params.get("ids", "").strip():
			chosen = [by_id[i.strip()] for i in params["ids"].split(",") if i.strip() in by_id]
		else:
			fail(400, "missing parameter 'user', 'listid' or 'ids'")
		items = [{"id": v.get("id"), "title": v.get("title", ""), "description": v.get("description", ""),
				"thumbnail": {"sqDefault": v.get("thumbnail", "")}} for v in chosen]
		return {"data": {"totalItems": len(items), "items": items}}

	def do_ACTION_GET_ALBUM_PHOTOS(self, params):
		kind = required(params, "type")
		if kind not in ("facebook", "picasa"):
			fail(400, "unknown album type: %s" % kind)
		albumid = required(params, "albumid")
		username = required(params, "username") if kind == "picasa" else None
		for album in self.read_json("albums.json", []):
			if album.get("type") != kind or not same_id(album.get("albumid"), albumid):
				continue
			if username is not None and album.get("username", "").lower() != username.lower():
				continue
			photos = album.get("photos", [])
			if kind == "facebook":
				return {"data": [{"picture": p.get("thumbnail", ""), "source": p.get("image", "")} for p in photos]}
			return {"feed": {"entry": [{"media$group": {"media$thumbnail": [{"url": p.get("thumbnail", "")}],
					"media$content": [{"url": p.get("image", "")}]}} for p in photos]}}
		if username is not None:
			fail(404, "unknown picasa album: %s of %s" % (albumid, username))
		fail(404, "unknown facebook album: %s" % albumid)

	def do_ACTION_GET_LATLON(self, params):
		if "street" not in params and "city" not in params:
			fail(400, "missing parameter 'street' or 'city'")

		def norm(s):
			return " ".join(s.lower().split())
		street, city = norm(params.get("street", "")), norm(params.get("city", ""))
		results = []
		if street or city:
			for place in self.read_json("geocode.json", []):
				if norm(place.get("street", "")) == street and norm(place.get("city", "")) == city:
					results.append({"geometry": {"location": {"lat": place.get("lat"), "lng": place.get("lng")}}})
		return {"results": results}

	# ---- sessions and files ----

	def new_session(self):
		token = secrets.token_hex(16)
		with self.lock:
			self.sessions.add(token)
		return token

	def valid_session(self, token):
		with self.lock:
			return token in self.sessions

	def file_path(self, relpath):
		"""The file under DATA_DIR/files/ for relpath, or None when outside or missing."""
		path = os.path.realpath(os.path.join(self.files_dir, relpath))
		root = os.path.realpath(self.files_dir)
		if not path.startswith(root + os.sep) or not os.path.isfile(path):
			return None
		return path


class Handler(BaseHTTPRequestHandler):
	server_version = "portal-stub"
	portal = None

	def do_GET(self):
		self.handle_request()

	def do_POST(self):
		self.handle_request()

	def handle_request(self):
		url = urlsplit(self.path)
		self.label = url.path
		if url.path.startswith("/files/"):
			self.serve_file(unquote(url.path[len("/files/"):]))
			return
		if url.path not in ("", "/"):
			self.send_text(404, "no such path: %s" % url.path)
			return
		params = dict(parse_qsl(url.query, keep_blank_values=True))
		length = int(self.headers.get("Content-Length") or 0)
		if length > 0:
			body = self.rfile.read(length).decode("utf-8", "replace")
			params.update(parse_qsl(body, keep_blank_values=True))
		action = params.get("action", "").strip()
		self.label = action or "(no action)"
		headers = []
		try:
			if not action:
				fail(400, "missing parameter 'action'")
			result = self.portal.answer(action, params)
			if action in SESSION_ACTIONS:
				headers.append(("Set-Cookie", "session=%s; Path=/" % self.portal.new_session()))
			self.send_json(200, substitute(result, self.portal.base), headers)
		except PortalError as e:
			self.send_text(e.status, e.message)

	def serve_file(self, relpath):
		if not self.portal.valid_session(self.session_cookie()):
			self.send_text(403, "files need a session cookie")
			return
		with self.portal.lock:
			data, kind = self.portal.uploads.get(relpath, (None, None))
		if data is None:
			path = self.portal.file_path(relpath)
			if path is None:
				self.send_text(404, "no such file: %s" % relpath)
				return
			with open(path, "rb") as f:
				data = f.read()
			kind = mimetypes.guess_type(path)[0] or "application/octet-stream"
		self.send_body(200, data, kind)

	def session_cookie(self):
		for part in (self.headers.get("Cookie") or "").split(";"):
			name, _, value = part.strip().partition("=")
			if name == "session":
				return value
		return None

	def send_json(self, status, obj, headers=()):
		self.send_body(status, json.dumps(obj).encode("utf-8"), "application/json; charset=utf-8", headers)

	def send_text(self, status, message):
		"""An error: its message as plain text, which the app shows as it is."""
		self.send_body(status, message.encode("utf-8"), "text/plain; charset=utf-8")

	def send_body(self, status, data, content_type, headers=()):
		self.send_response(status)
		self.send_header("Content-Type", content_type)
		self.send_header("Content-Length", str(len(data)))
		for name, value in headers:
			self.send_header(name, value)
		self.end_headers()
		self.wfile.write(data)

	def log_request(self, code="-", size="-"):
		sys.stderr.write("%s %s %s\n" % (self.command, getattr(self, "label", self.path), code))

	def log_message(self, format, *args):
		sys.stderr.write((format % args) + "\n")


def main(argv):
	args = argv[1:]
	port = DEFAULT_PORT
	if "--port" in args:
		i = args.index("--port")
		try:
			port = int(args[i + 1])
		except (IndexError, ValueError):
			sys.exit("usage: portal.py DATA_DIR [--port N]")
		del args[i:i + 2]
	if len(args) != 1 or not os.path.isdir(args[0]):
		sys.exit("usage: portal.py DATA_DIR [--port N]  (DATA_DIR must be a folder)")
	portal = Portal(args[0])
	Handler.portal = portal
	server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
	server.daemon_threads = True
	portal.base = "http://127.0.0.1:%d/" % server.server_address[1]
	sys.stdout.write("portal listening on %s\n" % portal.base)
	sys.stdout.flush()
	try:
		server.serve_forever()
	except KeyboardInterrupt:
		pass
	finally:
		server.server_close()


if __name__ == "__main__":
	main(sys.argv)
