/*
 * REPLACEMENT of the outside servers the app talks to, which can't be had here: a small working
 * content service (the HOST_FSIO_CONTENT, _DATA, _TICKET and _NOTIFICATION hosts: tickets,
 * account, devices, files and folders, batch jobs, journal, chunked uploads, downloads and
 * previews, notifications long poll, cloud configuration, version check, EULA page), with the
 * stand-ins for the OneID sign-in service (OneIdStandIn) and the purchase verification server
 * (PurchaseServerStandIn) on the same port. It is not the real service: every endpoint is written
 * from the app's requests, and it keeps its state in memory (see ContentAccount).
 *
 * All the app's hosts point at http://localhost:18480 (res/values/strings.xml). Tests call
 * StubServer.start() in-process; "java stubserver.StubServer" runs it on its own.
 */
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server: HTTP plumbing, routing, tickets, the data and notification services and the
 * anonymous pages. State changes and long polls synchronize on the server instance. Times come
 * from {@link #now()}, the machine's clock (not a test's fake one).
 */
public final class StubServer {
	/** The loopback port; the app's host strings name the same one (STUBS_PORT lets parallel runs use others). */
	public static final int PORT = Integer.parseInt(System.getenv().getOrDefault("STUBS_PORT", "18480"));
	public static final String BASE_URL = "http://localhost:" + PORT;
	/** The header the app's request base sends its ticket in. */
	static final String TICKET_HEADER = "x-ticket";
	/** The app's pre-shared key for signed ticket logins (R.string.ANDROID_FSIO_DAC). */
	static final String PRE_SHARED_KEY = "sync-android-dac";
	static final String CONFIG_FILE = "files/can_config_1.json";
	/** The user OneID signs in when the login form is sent as it comes, and {@link #account()}. */
	public static final String DEFAULT_USER = "tester";
	private static final String RUNNING_PROPERTY = "stubserver.running";

	private static StubServer running;

	private final HttpServer http;
	private final ExecutorService executor;
	private final Runnable stopper = new Runnable() {
		@Override
		public void run() {
			stop();
		}
	};
	final OneIdStandIn oneId = new OneIdStandIn(this);
	final PurchaseServerStandIn purchases = new PurchaseServerStandIn(this);
	private final Map<String, ContentAccount> accounts = new LinkedHashMap<String, ContentAccount>();
	private final Map<String, Ticket> tickets = new LinkedHashMap<String, Ticket>();
	private final Map<String, Upload> uploads = new HashMap<String, Upload>();
	private final List<JSONObject> usageReports = new ArrayList<JSONObject>();
	private final Map<String, Integer> unavailable = new HashMap<String, Integer>();
	private String latestAppVersion;
	private byte[] cloudConfiguration;
	private int keepAliveLimit = 3600;
	private boolean stopped;

	private StubServer() throws IOException {
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "stubserver");
				thread.setDaemon(true);
				return thread;
			}
		});
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 50);
		http.setExecutor(executor);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		http.start();
	}

	/**
	 * Starts the server, or returns the one running. A server left running by another class
	 * loader (another Robolectric sandbox) is stopped first, so the port is free.
	 */
	public static synchronized StubServer start() {
		if (running != null && !running.stopped) {
			return running;
		}
		Object other = System.getProperties().get(RUNNING_PROPERTY);
		if (other instanceof Runnable) {
			((Runnable) other).run();
		}
		try {
			running = new StubServer();
		} catch (IOException e) {
			throw new IllegalStateException("port " + PORT + " not free", e);
		}
		System.getProperties().put(RUNNING_PROPERTY, running.stopper);
		return running;
	}

	/**
	 * Ends every open exchange (long polls answer at once) and closes the port.
	 */
	public void stop() {
		synchronized (this) {
			if (stopped) {
				return;
			}
			stopped = true;
			notifyAll();
		}
		http.stop(1);
		executor.shutdownNow();
		synchronized (StubServer.class) {
			if (running == this) {
				running = null;
			}
			if (System.getProperties().get(RUNNING_PROPERTY) == stopper) {
				System.getProperties().remove(RUNNING_PROPERTY);
			}
		}
	}

	public static void main(String[] args) {
		start();
		System.out.println("stub server listening on " + BASE_URL + " (Ctrl-C ends it)");
	}

	// ---- setup and inspection calls for tests ----

	/** The content account of {@link #DEFAULT_USER}. */
	public ContentAccount account() {
		return account(DEFAULT_USER);
	}

	/** The content account of a OneID user (made on first use, as signing in makes it). */
	public ContentAccount account(String userName) {
		return accountOf(oneId.user(userName));
	}

	/** Signs a user in at OneID as the login page does, and returns the OneID token. */
	public String signIn(String userName) {
		return oneId.issueToken(userName);
	}

	/** Revokes a OneID token: ticket logins with it are then refused as revoked. */
	public void revokeOneIdToken(String token) {
		oneId.revoke(token);
	}

	/** The tickets issued so far, oldest first. */
	public synchronized List<String> issuedTickets() {
		return new ArrayList<String>(tickets.keySet());
	}

	/** Makes every ticket issued so far invalid, as on a server-side session end. */
	public synchronized void invalidateTickets() {
		tickets.clear();
	}

	/** Answers the next {@code times} requests for a path (e.g. "/v2/content/me/account") with 503, as in maintenance. */
	public synchronized void setUnavailable(String path, int times) {
		unavailable.put(path, times);
	}

	/** The app version the version check reports as the latest; null: none newer than asked. */
	public synchronized void setLatestAppVersion(String version) {
		latestAppVersion = version;
	}

	/** The cloud configuration file served from now on; null: the shipped one. */
	public synchronized void setCloudConfiguration(String json) {
		cloudConfiguration = json == null ? null : json.getBytes(StandardCharsets.UTF_8);
	}

	/** The longest a notifications poll is held, in seconds (the app asks for 600 and more). */
	public synchronized void setKeepAliveLimit(int seconds) {
		keepAliveLimit = seconds;
	}

	/** Whether the purchase verification server verifies purchases (it does not by default). */
	public void setPurchasesVerified(boolean verified) {
		purchases.setVerified(verified);
	}

	/** The usage-statistics reports posted to the URL the cloud configuration names. */
	public synchronized List<JSONObject> usageReports() {
		return new ArrayList<JSONObject>(usageReports);
	}

	// ---- state shared by the services ----

	synchronized ContentAccount accountOf(OneIdStandIn.User user) {
		ContentAccount account = accounts.get(user.id);
		if (account == null) {
			account = new ContentAccount(this, user.id);
			accounts.put(user.id, account);
		}
		return account;
	}

	synchronized ContentAccount accountById(String userId) {
		return accounts.get(userId);
	}

	synchronized List<ContentAccount> accounts() {
		return new ArrayList<ContentAccount>(accounts.values());
	}

	private synchronized ContentAccount accountOfTicket(String ticket) {
		Ticket t = ticket == null ? null : tickets.get(ticket);
		if (t == null || t.expires < now()) {
			return null;
		}
		return t.account;
	}

	private synchronized ContentAccount accountOfDownloadToken(String token) {
		for (ContentAccount account : accounts.values()) {
			if (account.downloadToken.equals(token)) {
				return account;
			}
		}
		return null;
	}

	// ---- HTTP ----

	private void serve(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			String query = exchange.getRequestURI().getRawQuery();
			reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(), parseQuery(query),
					exchange.getRequestHeaders(), readAll(exchange.getRequestBody()));
		} catch (ContentAccount.Refusal refusal) {
			reply = refusal.reply;
		} catch (JSONException e) {
			reply = Reply.error(400, 400, "malformed JSON: " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			reply = Reply.error(500, 500, String.valueOf(e));
		}
		try {
			Headers headers = exchange.getResponseHeaders();
			for (Map.Entry<String, String> header : reply.headers.entrySet()) {
				headers.add(header.getKey(), header.getValue());
			}
			if (reply.body == null) {
				exchange.sendResponseHeaders(reply.status, -1);
			} else {
				headers.set("Content-Type", reply.type);
				exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply.body);
				out.close();
			}
		} finally {
			exchange.close();
		}
	}

	private Reply route(String method, String path, Map<String, String> query, Headers headers, byte[] body)
			throws Exception {
		String text = new String(body, "UTF-8");
		synchronized (this) {
			Integer left = unavailable.get(path);
			if (left != null && left > 0) {
				unavailable.put(path, left - 1);
				return Reply.error(503, 503, "service unavailable");
			}
		}
		if (path.startsWith("/oneid/")) {
			return oneId.handle(method, path.substring("/oneid".length()), query, headers);
		}
		if (path.startsWith("/iaps/")) {
			return purchases.handle(method, path.substring("/iaps".length()), text);
		}
		if (path.equals("/eula.html")) {
			return Reply.bytes(200, "text/html; charset=utf-8", dataFile("eula.html"));
		}
		if (path.equals("/usage") && method.equals("POST")) {
			synchronized (this) {
				usageReports.add(new JSONObject(text));
			}
			return Reply.json(200, new JSONObject());
		}
		if (path.startsWith("/v2/token/") && method.equals("POST")) {
			return ticket(path.substring("/v2/token/".length()), query, headers, text);
		}
		if (path.startsWith("/v2/config/") && method.equals("GET")) {
			return configuration(path, headers);
		}
		if (path.startsWith("/v2/version/") && method.equals("GET")) {
			return version(query.get("version"));
		}
		if (path.startsWith("/v2/data/share:") && method.equals("GET")) {
			return sharedFile(path.substring("/v2/data/share:".length()), query);
		}
		if (path.startsWith("/v2/data/me/") && method.equals("GET") && query.containsKey("download_token")) {
			ContentAccount account = accountOfDownloadToken(query.get("download_token"));
			return account == null ? Reply.error(403, 110, "access denied") : download(account, path, query);
		}
		ContentAccount account = accountOfTicket(headers.getFirst(TICKET_HEADER));
		if (account == null) {
			return Reply.error(401, 104, "ticket missing, expired or not issued here");
		}
		if (path.startsWith("/v2/content/")) {
			return account.content(method, path.substring("/v2/content".length()), query, text);
		}
		if (path.matches("/v2/batch/jobs/?") && method.equals("POST")) {
			return batch(account, new JSONObject(text));
		}
		if (path.matches("/v2/data//?upload_partial/[^/]+") && method.equals("GET")) {
			return uploadOffset(account, decode(path.substring(path.lastIndexOf('/') + 1)));
		}
		if (path.startsWith("/v2/data/me/files/") && method.equals("PUT")) {
			return upload(account, path, headers, body);
		}
		if (path.startsWith("/v2/data/me/") && method.equals("GET")) {
			return download(account, path, query);
		}
		if (path.matches("/v2/notification/[^/]+/notifications") && method.equals("POST")) {
			return poll(account, decode(path.split("/")[3]), new JSONObject(text));
		}
		return Reply.error(404, 115, "no such endpoint: " + method + " " + path);
	}

	// ---- tickets: v2/token/oauth/bearer and v2/token/psk1/user ----

	private Reply ticket(String kind, Map<String, String> query, Headers headers, String body) throws JSONException {
		if (kind.equals("oauth/bearer")) {
			String authorization = headers.getFirst("Authorization");
			if (authorization == null || !authorization.startsWith("Bearer ")) {
				return Reply.error(401, 103, "bearer token missing");
			}
			if (query.get("operator_id") == null || query.get("operator_id").length() == 0) {
				return Reply.error(400, 400, "operator_id missing");
			}
			return ticketFor(authorization.substring("Bearer ".length()).trim(), query);
		} else if (kind.equals("psk1/user")) {
			String authentication = headers.getFirst("x-authentication");
			if (authentication == null) {
				JSONObject json = new JSONObject(body);
				return ticketFor(json.optString("AuthenticationToken"), query);
			}
			// "Uid <uuid>:<hex HMAC-SHA256 of '<uuid>:POST:<x-date>:v2/token'>"
			String[] parts = authentication.replaceFirst("^Uid ", "").split(":", 2);
			String date = headers.getFirst("x-date");
			if (parts.length != 2 || date == null
					|| !parts[1].equals(hmac(PRE_SHARED_KEY, parts[0] + ":POST:" + date + ":v2/token"))) {
				return Reply.error(401, 103, "signature not valid");
			}
			ContentAccount account = accountById(parts[0]);
			if (account == null) {
				return Reply.error(401, 103, "unknown user");
			}
			return issueTicket(account, query);
		}
		return Reply.error(403, 110, "login kind not allowed: " + kind);
	}

	private Reply ticketFor(String oneIdToken, Map<String, String> query) throws JSONException {
		if (oneId.isRevoked(oneIdToken)) {
			return Reply.error(401, 103, "oneid_token_revoked", "Token has been revoked");
		}
		OneIdStandIn.User user = oneId.userOf(oneIdToken);
		if (user == null) {
			return Reply.error(401, 103, "authentication token not valid");
		}
		return issueTicket(accountOf(user), query);
	}

	private synchronized Reply issueTicket(ContentAccount account, Map<String, String> query) throws JSONException {
		int ttl = 3600;
		if (query.get("ttl") != null) {
			ttl = Integer.parseInt(query.get("ttl"));
		}
		String ticket = UUID.randomUUID().toString();
		tickets.put(ticket, new Ticket(account, now() + ttl * 1000L));
		return Reply.json(200, new JSONObject().put("ttl", ttl).put("token", ticket).put("u_uuid", account.userId));
	}

	// ---- anonymous: cloud configuration, version check ----

	private Reply configuration(String path, Headers headers) throws IOException {
		// v2/config/<operator>/files/can_config_1.json
		String[] parts = path.split("/", 5);
		if (parts.length < 5 || !parts[4].equals(CONFIG_FILE)) {
			return Reply.error(404, 115, "no such configuration file");
		}
		byte[] data;
		synchronized (this) {
			data = cloudConfiguration;
		}
		if (data == null) {
			data = dataFile("can_config_1.json");
		}
		String etag = '"' + hex(digest("SHA-256", data)).substring(0, 16) + '"';
		if (etag.equals(headers.getFirst("If-None-Match"))) {
			Reply reply = new Reply(304, null, null);
			reply.headers.put("ETag", etag);
			return reply;
		}
		Reply reply = Reply.bytes(200, "application/json", data);
		reply.headers.put("ETag", etag);
		return reply;
	}

	private synchronized Reply version(String asked) throws JSONException {
		if (asked == null) {
			return Reply.error(400, 400, "version missing");
		}
		String latest = latestAppVersion == null ? asked : latestAppVersion;
		return Reply.json(200, new JSONObject().put("latest_version", latest)
				.put("upgrade_available", compareVersions(asked, latest) < 0));
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? leadingNumber(x[i]) : 0;
			int q = i < y.length ? leadingNumber(y[i]) : 0;
			if (p != q) {
				return p < q ? -1 : 1;
			}
		}
		return 0;
	}

	private static int leadingNumber(String s) {
		String digits = s.replaceFirst("^(\\d*).*$", "$1");
		return digits.length() == 0 ? 0 : Integer.parseInt(digits);
	}

	// ---- batch: v2/batch/jobs ----

	private Reply batch(ContentAccount account, JSONObject request) throws Exception {
		JSONArray jobs = request.getJSONArray("jobs");
		account.logRequest("BATCH " + jobs.length());
		JSONArray results = new JSONArray();
		for (int i = 0; i < jobs.length(); i++) {
			JSONObject job = jobs.getJSONObject(i);
			String url = job.getString("url");
			int q = url.indexOf('?');
			String path = q < 0 ? url : url.substring(0, q);
			Reply reply;
			if (!path.startsWith("/v2/content/")) {
				reply = Reply.error(400, 400, "jobs run on the content service only");
			} else {
				reply = account.content(job.getString("method"), path.substring("/v2/content".length()),
						parseQuery(q < 0 ? null : url.substring(q + 1)), job.optString("body", ""));
			}
			results.put(new JSONObject().put("status", reply.status)
					.put("body", reply.body == null ? JSONObject.NULL : new String(reply.body, "UTF-8")));
		}
		return Reply.json(200, new JSONObject().put("results", results));
	}

	// ---- data: uploads ----

	/** The anti-virus test signature: the malware scan refuses a file that holds it. */
	public static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

	/**
	 * PUT v2/data/me/files&lt;path&gt;: one inclusive byte range ("content-range: bytes s-e/total");
	 * 204 with x-upload-id while bytes are missing, 200 with the stored file at the end. A range
	 * from 0 without an upload id restarts the path's partial upload under the same id. An empty
	 * first range with x-digest (the file's MD5) is answered 200 at once when the service holds
	 * that content already; any other range whose body is shorter than it is refused (400). A
	 * complete file that the malware scan finds malicious is refused (127) and not stored; its
	 * partial upload is kept, empty.
	 */
	private Reply upload(ContentAccount account, String path, Headers headers, byte[] body) throws Exception {
		String key = "/me" + decode(path.substring("/v2/data/me".length()));
		long start = 0;
		long end = 0;
		long total = body.length;
		String range = headers.getFirst("content-range");
		if (range != null) {
			String[] r = range.replaceFirst("^bytes ", "").split("[-/]");
			start = Long.parseLong(r[0]);
			end = Long.parseLong(r[1]);
			total = Long.parseLong(r[2]);
		}
		String id = headers.getFirst("x-upload-id");
		account.logRequest("PUT " + key + " " + range);
		synchronized (this) {
			while (account.uploadsHeld && !stopped) {
				wait();
			}
			if (end > 0 && body.length < end - start + 1) {
				return Reply.error(400, 400, "fewer bytes than the content-range");
			}
			Upload upload;
			if (id != null) {
				upload = uploads.get(id);
				if (upload == null || !upload.key.equals(key) || upload.account != account) {
					return Reply.error(404, 115, "no such upload: " + id);
				}
			} else if (start == 0) {
				upload = uploads.get(account.userId + key);
				if (upload == null) {
					upload = new Upload(account, key, UUID.randomUUID().toString());
					uploads.put(upload.id, upload);
					uploads.put(account.userId + key, upload);
				}
				upload.data.reset();
				if (account.usage() - account.sizeOf(key) + total > account.quota()) {
					return Reply.error(403, 125, "quota exceeded");
				}
				String digest = headers.getFirst("x-digest");
				byte[] known = digest == null || body.length > 0 ? null : account.contentWithMd5(digest);
				if (known != null && known.length == total) {
					return uploaded(upload, known);
				}
			} else {
				return Reply.error(400, 400, "a range after 0 needs its x-upload-id");
			}
			if (start != upload.data.size()) {
				return Reply.error(409, 149, "range starts at " + start + ", service holds " + upload.data.size());
			}
			upload.data.write(body);
			if (upload.data.size() > total) {
				upload.data.reset();
				return Reply.error(400, 400, "more bytes than the content-range total");
			}
			if (upload.data.size() == total && new String(upload.data.toByteArray(), "ISO-8859-1").contains(EICAR)) {
				upload.data.reset();
				return Reply.error(403, 127, "malicious file");
			}
			if (upload.data.size() == total) {
				return uploaded(upload, upload.data.toByteArray());
			}
			Reply reply = new Reply(204, null, null);
			reply.headers.put("x-upload-id", upload.id);
			return reply;
		}
	}

	private Reply uploaded(Upload upload, byte[] data) throws JSONException {
		uploads.remove(upload.id);
		uploads.remove(upload.account.userId + upload.key);
		ContentAccount.Item item = upload.account.putFile(upload.key, data);
		return Reply.json(200, new JSONObject().put("sha256", hex(digest("SHA-256", data))).put("key", item.key)
				.put("object_type", item.objectType()).put("version_id", item.version));
	}

	private synchronized Reply uploadOffset(ContentAccount account, String id) throws JSONException {
		Upload upload = uploads.get(id);
		account.logRequest("GET upload_partial " + (upload == null ? "unknown" : upload.data.size()));
		if (upload == null) {
			return Reply.error(404, 115, "no such upload: " + id);
		}
		return Reply.json(200, new JSONObject().put("bytes", upload.data.size()));
	}

	// ---- data: downloads and previews ----

	/**
	 * GET v2/data&lt;key&gt;[?version_id=n][&amp;preview=WxH.ext]: the stored bytes, or a preview
	 * of stored image data (the stored bytes where no preview can be made).
	 */
	private Reply download(ContentAccount account, String path, Map<String, String> query) throws IOException {
		String key = "/me" + decode(path.substring("/v2/data/me".length()));
		ContentAccount.Item item = account.file(key);
		account.logRequest("GET data " + key + (query.containsKey("preview") ? " preview=" + query.get("preview") : ""));
		if (item == null) {
			return Reply.error(404, 115, "not found: " + key);
		}
		return fileReply(item, query.get("preview"));
	}

	private Reply sharedFile(String rest, Map<String, String> query) throws IOException {
		// share:<code>/files/<title>
		int slash = rest.indexOf("/files/");
		if (slash < 0) {
			return Reply.error(404, 115, "not found");
		}
		String code = rest.substring(0, slash);
		String title = decode(rest.substring(slash + "/files/".length()));
		for (ContentAccount account : accounts()) {
			ContentAccount.Item item = account.sharedFile(code, title);
			if (item != null) {
				return fileReply(item, query.get("preview"));
			}
		}
		return Reply.error(404, 115, "not found");
	}

	private static Reply fileReply(ContentAccount.Item item, String preview) throws IOException {
		byte[] data = item.data;
		if (preview != null && item.mime.startsWith("image/")) {
			byte[] scaled = preview(data, preview);
			if (scaled != null) {
				return Reply.bytes(200, preview.endsWith(".png") ? "image/png" : "image/jpeg", scaled);
			}
		}
		return Reply.bytes(200, item.mime, data);
	}

	/**
	 * @param size "WxH.ext", the box the image is scaled into (never up)
	 * @return the scaled image, or null when the data is no image ImageIO reads
	 */
	private static byte[] preview(byte[] data, String size) throws IOException {
		String[] parts = size.split("[x.]");
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
		if (image == null || parts.length != 3) {
			return null;
		}
		double scale = Math.min(1.0, Math.min(Double.parseDouble(parts[0]) / image.getWidth(),
				Double.parseDouble(parts[1]) / image.getHeight()));
		int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
		int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(scaled, parts[2].equals("png") ? "png" : "jpg", out);
		return out.toByteArray();
	}

	// ---- notifications long poll ----

	/**
	 * POST v2/notification/uid:&lt;uuid&gt;/notifications: held until one of the included content
	 * types has a state other than the one last seen, or the keep-alive passes (then an empty
	 * list), or the server stops.
	 */
	private Reply poll(ContentAccount account, String uid, JSONObject request) throws JSONException {
		if (!uid.equals("uid:" + account.userId)) {
			return Reply.error(403, 110, "notifications of another user");
		}
		account.logRequest("POST notifications keep_alive_threshold=" + request.optInt("keep_alive_threshold"));
		Map<String, String> lastSeen = new HashMap<String, String>();
		JSONArray seen = request.optJSONArray("last_seen_notifications");
		for (int i = 0; seen != null && i < seen.length(); i++) {
			lastSeen.put(seen.getJSONObject(i).getString("content_type"), seen.getJSONObject(i).optString("state_id"));
		}
		JSONArray types = request.getJSONArray("include_content_types");
		JSONArray changed = new JSONArray();
		synchronized (this) {
			long end = now() + 1000L * Math.min(request.getInt("keep_alive_threshold"), keepAliveLimit);
			while (true) {
				for (int i = 0; i < types.length(); i++) {
					String type = types.getString(i);
					String state = account.state(type);
					if (state != null && !state.equals(lastSeen.get(type))) {
						changed.put(new JSONObject().put("content_type", type).put("state_id", state));
					}
				}
				long left = end - now();
				if (changed.length() > 0 || stopped || left <= 0) {
					break;
				}
				try {
					wait(left);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		return Reply.json(200, new JSONObject().put("notifications", changed));
	}

	// ---- helpers ----

	/** The machine's time in ms (not a test's fake clock). */
	static long now() {
		return new Date().getTime();
	}

	/** A date as the services write them: ISO 8601 UTC with milliseconds. */
	static String isoDate(long time) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time));
	}

	/** Reads an ISO 8601 date (as {@link #isoDate} writes, or without fractions) or an HTTP date. */
	static long parseDate(String text) throws ParseException {
		String[] patterns = { "yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "EEE, dd MMM yyyy HH:mm:ss zzz" };
		for (String pattern : patterns) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				return format.parse(text).getTime();
			} catch (ParseException e) {
				// next pattern
			}
		}
		throw new ParseException("unparseable date: " + text, 0);
	}

	/** Percent-decodes a path ('+' stays '+'). */
	static String decode(String raw) {
		try {
			return URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Percent-encodes each segment of a path, keeping the slashes. */
	static String encodePath(String path) {
		StringBuilder encoded = new StringBuilder();
		for (String segment : path.split("/", -1)) {
			try {
				encoded.append(encoded.length() > 0 || segment.length() > 0 ? "/" : "")
						.append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return encoded.toString();
	}

	static Map<String, String> parseQuery(String raw) throws IOException {
		Map<String, String> query = new LinkedHashMap<String, String>();
		if (raw != null && raw.length() > 0) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return query;
	}

	static byte[] digest(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String hmac(String key, String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
			return hex(mac.doFinal(text.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes) {
			s.append(String.format("%02x", b & 0xff));
		}
		return s.toString();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) >= 0) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	/**
	 * A data file shipped beside this class in stubs/stubserver/ (found from the working
	 * directory, the property "stubserver.dir", or the compiled classes' place in the project).
	 */
	static byte[] dataFile(String name) throws IOException {
		List<File> dirs = new ArrayList<File>();
		if (System.getProperty("stubserver.dir") != null) {
			dirs.add(new File(System.getProperty("stubserver.dir")));
		}
		dirs.add(new File("stubs/stubserver"));
		try {
			File classes = new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			dirs.add(new File(classes.getParentFile().getParentFile(), "stubs/stubserver"));
		} catch (Exception e) {
			// no code source: the other places only
		}
		for (File dir : dirs) {
			File file = new File(dir, name);
			if (file.isFile()) {
				return Files.readAllBytes(file.toPath());
			}
		}
		throw new IOException("data file not found: stubs/stubserver/" + name);
	}

	/** A ticket the service issued: whose it is and until when it is good. */
	private static final class Ticket {
		final ContentAccount account;
		final long expires;

		Ticket(ContentAccount account, long expires) {
			this.account = account;
			this.expires = expires;
		}
	}

	/** A partial upload: the bytes received so far for one path. */
	private static final class Upload {
		final ContentAccount account;
		final String key;
		final String id;
		final ByteArrayOutputStream data = new ByteArrayOutputStream();

		Upload(ContentAccount account, String key, String id) {
			this.account = account;
			this.key = key;
			this.id = id;
		}
	}

	/** An answer: status, body (null for none), its type, and extra headers. */
	static final class Reply {
		final int status;
		final byte[] body;
		final String type;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		Reply(int status, byte[] body, String type) {
			this.status = status;
			this.body = body;
			this.type = type;
		}

		static Reply bytes(int status, String type, byte[] body) {
			return new Reply(status, body, type);
		}

		static Reply text(int status, String type, String body) {
			try {
				return new Reply(status, body.getBytes("UTF-8"), type + "; charset=utf-8");
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		static Reply json(int status, Object json) {
			return text(status, "application/json", json.toString());
		}

		/** The services' error body: {"error":{"error_code":N,"error_message":"..."}}. */
		static Reply error(int status, int code, String message) {
			return error(status, code, null, message);
		}

		static Reply error(int status, int code, String id, String message) {
			try {
				JSONObject error = new JSONObject().put("error_code", code).put("error_message", message);
				if (id != null) {
					error.put("error_id", id);
				}
				return json(status, new JSONObject().put("error", error));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
