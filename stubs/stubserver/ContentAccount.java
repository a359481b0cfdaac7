/*
 * REPLACEMENT of the content service's per-user store, which can't be had here (part of the stub
 * server, see StubServer): one user's files and folders with their bytes, devices, collections
 * (lists), shares, contacts, messages, subscription, the journal of every change in order, and
 * the notification state of each content type, all in memory. content() answers the
 * v2/content/... requests, sent alone or as jobs of a batch.
 */
package stubserver;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One user's content. Every method runs under the server's lock.
 */
public final class ContentAccount {
	static final String FILES = "/me/files";
	/** Devices in one page of the device list when the request names no limit. */
	static final int DEVICE_PAGE = 100;
	private static final String[] CONTENT_TYPES = {
		"fsio:account", "fsio:file", "fsio:metadata", "sebe:trigger", "fsio:device", "fsio:list"
	};
	private static final String[][] MIME_TYPES = {
		{ "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" }, { "png", "image/png" }, { "gif", "image/gif" },
		{ "mp4", "video/mp4" }, { "3gp", "video/3gpp" }, { "mov", "video/quicktime" }, { "mp3", "audio/mpeg" },
		{ "m4a", "audio/mp4" }, { "amr", "audio/amr" }, { "txt", "text/plain" }, { "pdf", "application/pdf" },
		{ "doc", "application/msword" }, { "zip", "application/zip" }, { "dcf", "application/vnd.oma.drm.content" }
	};

	private final StubServer server;
	final String userId;
	/** Lets download_url links of this account be fetched without a ticket. */
	final String downloadToken = UUID.randomUUID().toString();
	private final TreeMap<String, Item> items = new TreeMap<String, Item>();
	private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	private final Map<String, Collection> lists = new LinkedHashMap<String, Collection>();
	private final Map<String, Record> records = new LinkedHashMap<String, Record>();
	private final Map<String, List<String>> shares = new HashMap<String, List<String>>();
	private final List<JSONObject> journal = new ArrayList<JSONObject>();
	private final Map<String, Integer> states = new HashMap<String, Integer>();
	private long nextJournalId = 1;
	private long nextVersion = 1;
	private int nextId = 1;
	private long quota = 5L * 1024 * 1024 * 1024;
	/** The bytes of deleted files, which stay in the trash. */
	private long trash;
	private Date subscriptionEnd;
	private boolean workersHeld;
	/** While set, the service takes no upload chunk in: each waits, as over a stalled link. */
	boolean uploadsHeld;
	private final List<String> requests = new ArrayList<String>();
	private String subscriptionType = "";

	ContentAccount(StubServer server, String userId) {
		this.server = server;
		this.userId = userId;
		for (String type : CONTENT_TYPES) {
			states.put(type, Integer.valueOf(1));
		}
	}

	// ---- setup and inspection calls for tests (as another client of the user would) ----

	public String userId() {
		return userId;
	}

	/** Creates a folder (and its parents); path "/Photos" or the key "/me/files/Photos". */
	public String addFolder(String path) {
		synchronized (server) {
			return createFolder(toKey(path)).key;
		}
	}

	/** Stores a file (and creates its folders), a new version when it exists. */
	public String addFile(String path, byte[] data) {
		synchronized (server) {
			return putFile(toKey(path), data).key;
		}
	}

	/** Renames a file or folder (with what it holds) as another client would; journaled as a rename. */
	public String rename(String path, String newPath) {
		synchronized (server) {
			String from = toKey(path);
			String to = toKey(newPath);
			if (!items.containsKey(from) || items.containsKey(to)) {
				throw new IllegalArgumentException("cannot rename " + from + " to " + to);
			}
			createFolder(parent(to));
			for (Item item : new ArrayList<Item>(items.values())) {
				if (item.key.equals(from) || item.key.startsWith(from + "/")) {
					items.remove(item.key);
					String key = to + item.key.substring(from.length());
					for (Collection list : lists.values()) {
						for (Map.Entry<String, String> entry : list.items.entrySet()) {
							if (entry.getValue().equals(item.key)) {
								entry.setValue(key);
							}
						}
					}
					item.key = key;
					item.version = nextVersion++;
					item.modified = StubServer.now();
					items.put(key, item);
				}
			}
			record("rename", items.get(to).folder ? "folder" : "file", to, json(items.get(to)));
			try {
				journal.get(journal.size() - 1).put("old_key", from);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			return to;
		}
	}

	/**
	 * While held, the service's workers (file type, metadata, thumbnails, transcoding) leave the
	 * files stored meanwhile pending, without previews. Releasing them finishes that work: the
	 * files count as modified and fsio:metadata changes, with no journal entry (as for any
	 * worker's result).
	 */
	public void holdWorkers(boolean held) {
		synchronized (server) {
			workersHeld = held;
			if (!held) {
				boolean finished = false;
				for (Item item : items.values()) {
					if (item.pending) {
						item.pending = false;
						item.modified = StubServer.now();
						finished = true;
					}
				}
				if (finished) {
					changed("fsio:metadata");
				}
			}
		}
	}

	/**
	 * While held, upload chunks reach the service (and are logged) but wait there unanswered, as
	 * over a stalled link; releasing lets them go on.
	 */
	public void holdUploads(boolean held) {
		synchronized (server) {
			uploadsHeld = held;
			server.notifyAll();
		}
	}

	/** Registers a device with its data folder "devices/&lt;name&gt;"; returns its key. */
	public String addDevice(String name, String type, String platform) {
		synchronized (server) {
			try {
				return createDevice(UUID.randomUUID().toString(), name, type, null,
						new JSONObject().put("platform", platform).put("category", "mobile"), true).key;
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Creates a collection holding the given items; returns its key. */
	public String addCollection(String name, String... itemKeys) {
		synchronized (server) {
			Collection list = createList(name);
			addToList(list, Arrays.asList(itemKeys));
			return list.key;
		}
	}

	/** Stores a contact backed up by a device (given by key or id); returns the contact's key. */
	public String addContact(String device, JSONObject contact) {
		return addRecord("contacts", device, contact);
	}

	/** Stores a text message backed up by a device (given by key or id); returns its key. */
	public String addMessage(String device, JSONObject message) {
		return addRecord("messages", device, message);
	}

	private String addRecord(String kind, String device, JSONObject json) {
		synchronized (server) {
			try {
				return createRecord(kind, device(device), new JSONObject(json.toString())).optString("key");
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Deletes a file, folder, collection, collection item, device, contact or message. */
	public void delete(String key) {
		synchronized (server) {
			deleteKey(key.startsWith("/me/") ? key : toKey(key));
		}
	}

	/** The bytes stored for a file, or null when there is no such file. */
	public byte[] fileBytes(String path) {
		synchronized (server) {
			Item item = file(toKey(path));
			return item == null ? null : item.data.clone();
		}
	}

	/**
	 * An item's metadata as the service sends it (with the streams of audio and video), or null
	 * when there is no such item.
	 */
	public JSONObject metadata(String path) {
		synchronized (server) {
			Item item = items.get(toKey(path));
			try {
				return item == null ? null : itemJson(item, "streams");
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * The content requests served so far, oldest first: "GET /me/files/?offset=100&amp;..." (the
	 * query as sent), each job of a batch after a line "BATCH &lt;jobs&gt;"; upload chunks as
	 * "PUT &lt;key&gt; bytes s-e/total" and offset queries as "GET upload_partial &lt;bytes held&gt;";
	 * downloads as "GET data &lt;key&gt;[ preview=WxH.ext]"; notification polls as
	 * "POST notifications keep_alive_threshold=&lt;s&gt;".
	 */
	public List<String> requests() {
		synchronized (server) {
			return new ArrayList<String>(requests);
		}
	}

	void logRequest(String line) {
		synchronized (server) {
			requests.add(line);
		}
	}

	/** Every journal entry so far, in order. */
	public List<JSONObject> journal() {
		synchronized (server) {
			return copies(journal);
		}
	}

	public List<JSONObject> devices() {
		synchronized (server) {
			List<JSONObject> result = new ArrayList<JSONObject>();
			for (Device device : devices.values()) {
				result.add(json(device));
			}
			return result;
		}
	}

	public List<JSONObject> collections() {
		synchronized (server) {
			List<JSONObject> result = new ArrayList<JSONObject>();
			for (Collection list : lists.values()) {
				result.add(json(list));
			}
			return result;
		}
	}

	public List<JSONObject> contacts() {
		return records("contacts");
	}

	public List<JSONObject> messages() {
		return records("messages");
	}

	private List<JSONObject> records(String kind) {
		synchronized (server) {
			List<JSONObject> result = new ArrayList<JSONObject>();
			for (Record record : records.values()) {
				if (record.kind.equals(kind)) {
					result.add(record.json);
				}
			}
			return copies(result);
		}
	}

	/** The subscription's quota in bytes (5 GiB until set). */
	public void setQuota(long bytes) {
		synchronized (server) {
			quota = bytes;
			changed("fsio:account");
		}
	}

	/** The subscription's end date; null: none. */
	public void setSubscriptionEnd(Date end) {
		synchronized (server) {
			subscriptionEnd = end;
			changed("fsio:account");
		}
	}

	/** Sets a file's user metadata, as another client's update does, e.g. {"starred":"true"}. */
	public void setUserMetadata(String path, JSONObject metadata) {
		synchronized (server) {
			Item item = items.get(toKey(path));
			item.userMetadata = metadata;
			touch(item);
		}
	}

	/** Shares files as another client does; returns the share code. */
	public String shareFiles(String... paths) {
		synchronized (server) {
			try {
				JSONArray keys = new JSONArray();
				for (String path : paths) {
					keys.put(toKey(path));
				}
				return share(new JSONObject().put("items", keys));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** A verified purchase of a product: its quota, type and length in days from now. */
	void subscribe(long productQuota, String type, int days) {
		quota = productQuota;
		subscriptionType = type;
		subscriptionEnd = new Date(StubServer.now() + days * 24L * 3600 * 1000);
		changed("fsio:account");
	}

	// ---- the v2/content requests ----

	/**
	 * Answers a request on v2/content.
	 *
	 * @param rawPath the percent-encoded path after "/v2/content", e.g. "/me/files/a%20b"
	 */
	StubServer.Reply content(String method, String rawPath, Map<String, String> query, String body)
			throws JSONException {
		String[] raw = rawPath.split("/");
		String[] seg = new String[raw.length];
		for (int i = 0; i < raw.length; i++) {
			seg[i] = StubServer.decode(raw[i]);
		}
		synchronized (server) {
			StringBuilder line = new StringBuilder(method).append(' ').append(rawPath);
			for (Map.Entry<String, String> parameter : query.entrySet()) {
				line.append(line.indexOf("?") < 0 ? '?' : '&').append(parameter.getKey()).append('=')
						.append(parameter.getValue());
			}
			requests.add(line.toString());
			try {
				if (seg.length < 3 || !seg[1].equals("me")) {
					throw new Refusal(404, 115, "not found: " + rawPath);
				}
				JSONObject json = body == null || body.trim().length() == 0 ? new JSONObject() : new JSONObject(body);
				String kind = seg[2];
				if (kind.equals("account") && method.equals("GET")) {
					return StubServer.Reply.json(200, accountJson());
				} else if (kind.equals("journal") && method.equals("GET")) {
					return StubServer.Reply.json(200, journalPage(query));
				} else if (kind.equals("devices")) {
					return devices(method, seg, query, json);
				} else if (kind.equals("files") && method.equals("GET") && query.containsKey("server_modified_after")) {
					return StubServer.Reply.json(200, search(query));
				} else if (kind.equals("files")) {
					return files(method, join(seg, seg.length), query, json);
				} else if (kind.equals("lists")) {
					return lists(method, seg, json);
				} else if (kind.equals("shares") && method.equals("POST")) {
					return StubServer.Reply.json(200, new JSONObject().put("share_code", share(json)));
				} else if ((kind.equals("contacts") || kind.equals("messages")) && seg.length == 4) {
					return recordRequest(method, join(seg, 4), json);
				}
				throw new Refusal(404, 115, "not found: " + method + " " + rawPath);
			} catch (Refusal refusal) {
				return refusal.reply;
			}
		}
	}

	/** GET / POST (create_folder, update) / DELETE on a key under /me/files. */
	private StubServer.Reply files(String method, String key, Map<String, String> query, JSONObject body)
			throws JSONException {
		String fields = query.get("fields");
		if (method.equals("GET")) {
			Item item = items.get(key);
			if (item == null && !key.equals(FILES)) {
				throw new Refusal(404, 115, "not found: " + key);
			}
			JSONObject answer = new JSONObject();
			if (item != null && !item.folder) {
				return StubServer.Reply.json(200, answer.put("items", new JSONArray().put(itemJson(item, fields))));
			}
			if (item != null) {
				answer.put("folder_info", itemJson(item, fields));
			}
			JSONArray children = new JSONArray();
			if (!"true".equalsIgnoreCase(query.get("exclude_contents"))) {
				for (Item child : items.values()) {
					if (parent(child.key).equals(key)) {
						children.put(itemJson(child, fields));
					}
				}
			}
			return StubServer.Reply.json(200, answer.put("items", children));
		} else if (method.equals("POST")) {
			String operation = body.optString("operation");
			if (operation.equals("create_folder")) {
				if (items.containsKey(key)) {
					throw new Refusal(409, 111, "already exists: " + key);
				}
				return StubServer.Reply.json(200, itemJson(createFolder(key), fields));
			} else if (operation.equals("update")) {
				Item item = items.get(key);
				if (item == null) {
					throw new Refusal(404, 115, "not found: " + key);
				}
				JSONObject metadata = body.optJSONObject("user_metadata");
				item.userMetadata = metadata != null ? metadata : new JSONObject();
				touch(item);
				return StubServer.Reply.json(200, itemJson(item, fields));
			}
			throw new Refusal(400, 400, "unknown operation: " + operation);
		} else if (method.equals("DELETE")) {
			deleteKey(key);
			return new StubServer.Reply(204, null, null);
		}
		throw new Refusal(405, 400, "method not allowed");
	}

	/** GET / POST v2/content/me/devices, and PUT / POST / GET / contacts / messages of one device. */
	private StubServer.Reply devices(String method, String[] seg, Map<String, String> query, JSONObject body)
			throws JSONException {
		if (seg.length == 3 && method.equals("GET")) {
			List<Device> all = new ArrayList<Device>(devices.values());
			int offset = Math.min(all.size(), intOr(query.get("offset"), 0));
			int end = Math.min(all.size(), offset + intOr(query.get("limit"), DEVICE_PAGE));
			JSONArray page = new JSONArray();
			for (Device device : all.subList(offset, end)) {
				page.put(deviceJson(device));
			}
			return StubServer.Reply.json(200, new JSONObject().put("count", page.length()).put("total", all.size())
					.put("items", page));
		} else if (seg.length == 3 && method.equals("POST")) {
			String id = body.optString("id", UUID.randomUUID().toString());
			Device device = createDevice(id, body.getString("name"), body.optString("type", "physical"),
					body.optString("data_folder", null), body.optJSONObject("metadata"),
					"true".equalsIgnoreCase(query.get("create_dir")));
			return StubServer.Reply.json(200, deviceJson(device));
		} else if (seg.length < 4) {
			throw new Refusal(405, 400, "method not allowed");
		}
		Device device = device(seg[3]);
		if (seg.length == 4 && method.equals("GET")) {
			return StubServer.Reply.json(200, deviceJson(device));
		} else if (seg.length == 4 && method.equals("PUT")) {
			JSONObject metadata = body.optJSONObject("metadata");
			for (Iterator<String> keys = metadata == null ? null : metadata.keys(); keys != null && keys.hasNext();) {
				String name = keys.next();
				device.metadata.put(name, metadata.get(name));
			}
			device.lastSeen = StubServer.now();
			record("update", "device", device.key, deviceJson(device));
			return StubServer.Reply.json(200, deviceJson(device));
		} else if (seg.length == 4 && method.equals("POST")) {
			if (!body.optString("operation").equals("resynchronize_data")) {
				throw new Refusal(400, 400, "unknown operation: " + body.optString("operation"));
			}
			// Nothing outside feeds this stand-in's cloud folders: the resync is only noted.
			device.lastSync = StubServer.now();
			record("update", "device", device.key, deviceJson(device));
			return StubServer.Reply.json(200, new JSONObject().put("key", device.key));
		} else if (seg.length == 5 && (seg[4].equals("contacts") || seg[4].equals("messages"))) {
			if (method.equals("POST")) {
				return StubServer.Reply.json(200, createRecord(seg[4], device, body));
			} else if (method.equals("DELETE")) {
				for (Record record : new ArrayList<Record>(records.values())) {
					if (record.kind.equals(seg[4]) && record.device == device) {
						deleteKey(record.key());
					}
				}
				return new StubServer.Reply(204, null, null);
			}
		}
		throw new Refusal(405, 400, "method not allowed");
	}

	/** POST v2/content/me/lists, GET / DELETE a list, POST its items, DELETE one item. */
	private StubServer.Reply lists(String method, String[] seg, JSONObject body) throws JSONException {
		if (seg.length == 3 && method.equals("POST")) {
			String name = body.optString("name");
			if (name.length() == 0) {
				throw new Refusal(400, 400, "name missing");
			}
			return StubServer.Reply.json(200, listJson(createList(name)));
		} else if (seg.length == 3 && method.equals("GET")) {
			JSONArray all = new JSONArray();
			for (Collection list : lists.values()) {
				all.put(listJson(list));
			}
			return StubServer.Reply.json(200, new JSONObject().put("count", all.length()).put("items", all));
		}
		Collection list = seg.length >= 4 ? lists.get(join(seg, 4)) : null;
		if (list == null) {
			throw new Refusal(method.equals("DELETE") ? 400 : 404, 115, "no such collection");
		}
		if (seg.length == 4 && method.equals("GET")) {
			return StubServer.Reply.json(200, listJson(list));
		} else if (seg.length == 4 && method.equals("DELETE")) {
			deleteKey(list.key);
			return new StubServer.Reply(204, null, null);
		} else if (seg.length == 5 && seg[4].equals("items") && method.equals("POST")) {
			JSONArray keys = body.getJSONArray("items");
			List<String> fileKeys = new ArrayList<String>();
			for (int i = 0; i < keys.length(); i++) {
				fileKeys.add(keys.getString(i));
			}
			JSONArray added = new JSONArray();
			for (String itemKey : addToList(list, fileKeys)) {
				added.put(new JSONObject().put("key", itemKey).put("item_key", list.items.get(itemKey)));
			}
			return StubServer.Reply.json(200, new JSONObject().put("items", added));
		} else if (seg.length == 6 && seg[4].equals("items") && method.equals("DELETE")) {
			deleteKey(join(seg, 6));
			return new StubServer.Reply(204, null, null);
		}
		throw new Refusal(405, 400, "method not allowed");
	}

	/** GET / PUT / DELETE v2/content/me/contacts/&lt;n&gt; or messages/&lt;n&gt;. */
	private StubServer.Reply recordRequest(String method, String key, JSONObject body) throws JSONException {
		Record record = records.get(key);
		if (record == null) {
			// Contact and message deletes take 151 (already gone) as done.
			throw new Refusal(method.equals("DELETE") ? 400 : 404, method.equals("DELETE") ? 151 : 115,
					"not found: " + key);
		}
		if (method.equals("GET")) {
			return StubServer.Reply.json(200, record.json);
		} else if (method.equals("PUT")) {
			record.json = body.put("key", key);
			record("update", record.type(), key, record.json);
			return StubServer.Reply.json(200, record.json);
		} else if (method.equals("DELETE")) {
			deleteKey(key);
			return new StubServer.Reply(204, null, null);
		}
		throw new Refusal(405, 400, "method not allowed");
	}

	// ---- answers ----

	private JSONObject accountJson() throws JSONException {
		long images = 0, videos = 0, audio = 0, documents = 0;
		for (Item item : items.values()) {
			if (item.folder) {
				continue;
			}
			String type = item.objectType();
			if (type.equals("image")) {
				images += item.data.length;
			} else if (type.equals("video")) {
				videos += item.data.length;
			} else if (type.equals("audio")) {
				audio += item.data.length;
			} else {
				documents += item.data.length;
			}
		}
		JSONObject subscription = new JSONObject().put("quota", quota).put("customer_id", userId)
				.put("license_id", "").put("subscription_type", subscriptionType).put("account_category", "");
		if (subscriptionEnd != null) {
			subscription.put("subscription_end_date", StubServer.isoDate(subscriptionEnd.getTime()));
		}
		return new JSONObject().put("usage_excluding_history", new JSONObject().put("trash", trash)
				.put("total", usage()).put("videos", videos).put("documents", documents).put("images", images)
				.put("audio", audio)).put("subscription_info", subscription);
	}

	/**
	 * The journal from journal_id_gt to journal_id_lt (both exclusive), of the given types, at
	 * most limit entries; with initial_sync the current objects instead, each as a "create" under
	 * the id of its last change. journal_max is the id the next change will get.
	 */
	private JSONObject journalPage(Map<String, String> query) throws JSONException {
		Set<String> types = query.get("types") == null ? null
				: new LinkedHashSet<String>(Arrays.asList(query.get("types").split(",")));
		Set<String> related = query.get("related_objects") == null ? Collections.<String> emptySet()
				: new LinkedHashSet<String>(Arrays.asList(query.get("related_objects").split(",")));
		long gt = query.get("journal_id_gt") == null ? Long.MIN_VALUE : Long.parseLong(query.get("journal_id_gt"));
		long lt = query.get("journal_id_lt") == null ? Long.MAX_VALUE : Long.parseLong(query.get("journal_id_lt"));
		int limit = intOr(query.get("limit"), 200);
		List<JSONObject> entries = new ArrayList<JSONObject>();
		if ("true".equalsIgnoreCase(query.get("initial_sync"))) {
			Map<String, JSONObject> last = new LinkedHashMap<String, JSONObject>();
			for (JSONObject entry : journal) {
				last.remove(entry.getString("key"));
				last.put(entry.getString("key"), entry);
			}
			for (JSONObject entry : last.values()) {
				JSONObject current = currentJson(entry.getString("type"), entry.getString("key"));
				if (current != null && (types == null || types.contains(entry.getString("type")))) {
					entries.add(entry(entry.getLong("journal_id"), "create", entry.getString("type"),
							entry.getString("key"), current));
				}
			}
			Collections.sort(entries, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					return Long.compare(a.optLong("journal_id"), b.optLong("journal_id"));
				}
			});
		} else {
			for (JSONObject entry : journal) {
				if (types == null || types.contains(entry.getString("type"))) {
					entries.add(entry);
				}
			}
		}
		JSONArray page = new JSONArray();
		for (JSONObject entry : entries) {
			long id = entry.getLong("journal_id");
			if (id > gt && id < lt && page.length() < limit) {
				JSONObject copy = new JSONObject(entry.toString());
				if (!related.contains(entry.getString("type"))) {
					copy.remove(relatedName(entry.getString("type")));
				}
				page.put(copy);
			}
		}
		return new JSONObject().put("total", entries.size()).put("journal_max", nextJournalId)
				.put("count", page.length()).put("items", page);
	}

	/** The items under /me/files modified at or after server_modified_after, newest first, paged. */
	private JSONObject search(Map<String, String> query) throws JSONException {
		long after;
		try {
			after = StubServer.parseDate(query.get("server_modified_after"));
		} catch (java.text.ParseException e) {
			throw new Refusal(400, 400, e.getMessage());
		}
		List<Item> found = new ArrayList<Item>();
		for (Item item : items.values()) {
			if (item.modified >= after) {
				found.add(item);
			}
		}
		Collections.sort(found, new Comparator<Item>() {
			@Override
			public int compare(Item a, Item b) {
				return Long.compare(b.modified, a.modified);
			}
		});
		int offset = Math.min(found.size(), intOr(query.get("offset"), 0));
		int end = Math.min(found.size(), offset + intOr(query.get("limit"), 100));
		JSONArray page = new JSONArray();
		for (Item item : found.subList(offset, end)) {
			page.put(new JSONObject().put("key", item.key).put("server_modified_date", StubServer.isoDate(item.modified)));
		}
		return new JSONObject().put("count", page.length()).put("total", found.size()).put("items", page);
	}

	/**
	 * An item as the services describe it; download_url and streams only when the fields ask for
	 * them.
	 */
	private JSONObject itemJson(Item item, String fields) throws JSONException {
		JSONObject json = new JSONObject().put("key", item.key).put("name", item.name())
				.put("object_category", item.folder ? "folder" : "file").put("object_type", item.objectType())
				.put("server_created_date", StubServer.isoDate(item.created))
				.put("server_modified_date", StubServer.isoDate(item.modified))
				.put("client_created_date", StubServer.isoDate(item.created))
				.put("client_modified_date", StubServer.isoDate(item.modified))
				.put("user_metadata", item.userMetadata).put("shared", item.shared).put("appearance", "normal")
				.put("version_id", item.version);
		if (!item.folder) {
			String status = item.pending ? "pending" : "done";
			json.put("size", item.data.length).put("mime_type", item.mime)
					.put("worker_statuses", new JSONObject().put("file_type_status", status)
							.put("metadata_status", status).put("thumbnail_status", status)
							.put("transcoding_video_status", status).put("transcoding_audio_status", status)
							.put("av_result", "clean"));
			if (item.mime.startsWith("application/vnd.oma.drm")) {
				// The metadata worker finds the content's DRM wrapping.
				json.put("metadata", new JSONObject().put("drm", true));
			}
			if (item.mime.startsWith("image/") && !item.pending) {
				JSONArray previews = new JSONArray();
				int[] sizes = { 160, 480, 1024, 2048 };
				for (int size : sizes) {
					previews.put(new JSONObject().put("format", "jpg").put("width", size).put("height", size)
							.put("method", "scale"));
				}
				json.put("previews", previews);
			}
			if (fields != null && fields.contains("download_url")) {
				json.put("download_url", StubServer.BASE_URL + "/v2/data" + StubServer.encodePath(item.key)
						+ "?version_id=" + item.version + "&download_token=" + downloadToken);
			}
			if (fields != null && fields.contains("streams") && !item.pending
					&& (item.mime.startsWith("audio/") || item.mime.startsWith("video/"))) {
				// The transcoders' progressive streams; each is served as the stored data.
				String url = StubServer.BASE_URL + "/v2/data" + StubServer.encodePath(item.key) + "?version_id="
						+ item.version + "&download_token=" + downloadToken + "&stream=";
				JSONArray streams = new JSONArray();
				if (item.mime.startsWith("audio/")) {
					streams.put(new JSONObject().put("format", "progressive").put("url", url + "64k").put("bitrate", 64000));
					streams.put(new JSONObject().put("format", "progressive").put("url", url + "128k").put("bitrate", 128000));
				} else {
					streams.put(new JSONObject().put("format", "progressive").put("url", url + "360p").put("width", 640).put("height", 360));
					streams.put(new JSONObject().put("format", "progressive").put("url", url + "720p").put("width", 1280).put("height", 720));
				}
				json.put("streams", streams);
			}
		}
		JSONArray relations = new JSONArray();
		for (Collection list : lists.values()) {
			JSONArray keys = new JSONArray();
			JSONArray ranks = new JSONArray();
			for (Map.Entry<String, String> entry : list.items.entrySet()) {
				if (entry.getValue().equals(item.key)) {
					keys.put(entry.getKey());
					ranks.put(Long.parseLong(entry.getKey().substring(entry.getKey().lastIndexOf('/') + 1)));
				}
			}
			if (keys.length() > 0) {
				relations.put(new JSONObject().put("key", list.key).put("item_keys", keys).put("ranks", ranks));
			}
		}
		if (relations.length() > 0) {
			json.put("list_relations", relations);
		}
		return json;
	}

	private JSONObject deviceJson(Device device) throws JSONException {
		String folder = FILES + "/" + device.dataFolder;
		int files = 0;
		long usage = 0;
		long lastSync = device.lastSync;
		for (Item item : items.values()) {
			if (!item.folder && item.key.startsWith(folder + "/")) {
				files++;
				usage += item.data.length;
				lastSync = Math.max(lastSync, item.modified);
			}
		}
		int contacts = 0;
		int messages = 0;
		for (Record record : records.values()) {
			if (record.device == device) {
				if (record.kind.equals("contacts")) {
					contacts++;
				} else {
					messages++;
				}
			}
		}
		return new JSONObject().put("key", device.key).put("name", device.name).put("type", device.type)
				.put("data_folder", device.dataFolder).put("metadata", new JSONObject(device.metadata.toString()))
				.put("last_seen", StubServer.isoDate(device.lastSeen))
				.put("files", new JSONObject().put("visible_count", files).put("usage", usage)
						.put("last_sync", lastSync == 0 ? "" : StubServer.isoDate(lastSync)))
				.put("contacts", new JSONObject().put("visible_count", contacts))
				.put("messages", new JSONObject().put("visible_count", messages));
	}

	private JSONObject listJson(Collection list) throws JSONException {
		Set<String> types = new LinkedHashSet<String>();
		for (String fileKey : list.items.values()) {
			types.add(items.get(fileKey).objectType());
		}
		return new JSONObject().put("key", list.key).put("name", list.name).put("description", "")
				.put("server_created_date", StubServer.isoDate(list.created)).put("item_types", new JSONArray(types));
	}

	/** The current JSON of a live object of a journal type, or null when it is gone. */
	private JSONObject currentJson(String type, String key) throws JSONException {
		if (type.equals("file") || type.equals("folder")) {
			return items.containsKey(key) ? itemJson(items.get(key), null) : null;
		} else if (type.equals("device")) {
			return devices.containsKey(key) ? deviceJson(devices.get(key)) : null;
		} else if (type.equals("list")) {
			return lists.containsKey(key) ? listJson(lists.get(key)) : null;
		}
		return records.containsKey(key) ? new JSONObject(records.get(key).json.toString()) : null;
	}

	// ---- changes (each one journaled) ----

	Item file(String key) {
		Item item = items.get(key);
		return item == null || item.folder ? null : item;
	}

	long usage() {
		long total = 0;
		for (Item item : items.values()) {
			total += item.folder ? 0 : item.data.length;
		}
		return total;
	}

	long quota() {
		return quota;
	}

	long sizeOf(String key) {
		Item item = file(key);
		return item == null ? 0 : item.data.length;
	}

	/** Stored bytes whose MD5 (lowercase hex) is the given one, or null. */
	byte[] contentWithMd5(String md5) {
		for (Item item : items.values()) {
			if (!item.folder && StubServer.hex(StubServer.digest("MD5", item.data)).equalsIgnoreCase(md5)) {
				return item.data;
			}
		}
		return null;
	}

	Item sharedFile(String code, String title) {
		List<String> keys = shares.get(code);
		for (int i = 0; keys != null && i < keys.size(); i++) {
			for (Item item : items.values()) {
				if (!item.folder && item.name().equals(title)
						&& (item.key.equals(keys.get(i)) || item.key.startsWith(keys.get(i) + "/"))) {
					return item;
				}
			}
		}
		return null;
	}

	private Item createFolder(String key) {
		Item item = items.get(key);
		if (item != null || key.equals(FILES)) {
			if (item != null && !item.folder) {
				throw new Refusal(409, 111, "a file is in the way: " + key);
			}
			return item;
		}
		if (!key.startsWith(FILES + "/")) {
			throw new Refusal(400, 400, "not a files key: " + key);
		}
		createFolder(parent(key));
		item = new Item(key, null, nextVersion++);
		items.put(key, item);
		record("create", "folder", key, json(item));
		return item;
	}

	Item putFile(String key, byte[] data) {
		if (!key.startsWith(FILES + "/")) {
			throw new Refusal(400, 400, "not a files key: " + key);
		}
		Item item = items.get(key);
		if (item != null && item.folder) {
			throw new Refusal(409, 111, "a folder is in the way: " + key);
		}
		createFolder(parent(key));
		if (item == null) {
			item = new Item(key, data.clone(), nextVersion++);
			item.pending = workersHeld;
			items.put(key, item);
			record("create", "file", key, json(item));
		} else {
			item.data = data.clone();
			item.pending = workersHeld;
			item.version = nextVersion++;
			item.modified = StubServer.now();
			record("update", "file", key, json(item));
		}
		changed("fsio:account");
		return item;
	}

	/** A metadata change of an item: a new version, journaled as an update. */
	private void touch(Item item) {
		item.version = nextVersion++;
		item.modified = StubServer.now();
		record("update", item.folder ? "folder" : "file", item.key, json(item));
		changed("fsio:metadata");
	}

	private void deleteKey(String key) {
		if (items.containsKey(key)) {
			Item top = items.get(key);
			for (Iterator<Item> i = items.values().iterator(); i.hasNext();) {
				Item item = i.next();
				if (item.key.equals(key) || item.key.startsWith(key + "/")) {
					i.remove();
					trash += item.folder ? 0 : item.data.length;
					for (Collection list : lists.values()) {
						if (list.items.values().removeAll(Collections.singleton(item.key))) {
							record("update", "list", list.key, json(list));
						}
					}
				}
			}
			record("delete", top.folder ? "folder" : "file", key, null);
			changed("fsio:account");
		} else if (lists.containsKey(key)) {
			Collection list = lists.remove(key);
			record("delete", "list", key, null);
			for (String fileKey : list.items.values()) {
				touch(items.get(fileKey));
			}
		} else if (key.matches("/me/lists/[^/]+/items/\\d+") && lists.containsKey(key.replaceFirst("/items/\\d+$", ""))) {
			Collection list = lists.get(key.replaceFirst("/items/\\d+$", ""));
			String fileKey = list.items.remove(key);
			if (fileKey == null) {
				throw new Refusal(400, 115, "not found: " + key);
			}
			record("update", "list", list.key, json(list));
			touch(items.get(fileKey));
		} else if (devices.containsKey(key)) {
			devices.remove(key);
			record("delete", "device", key, null);
		} else if (records.containsKey(key)) {
			Record record = records.remove(key);
			record("delete", record.type(), key, null);
		} else {
			throw new Refusal(400, 115, "not found: " + key);
		}
	}

	private Device createDevice(String id, String name, String type, String dataFolder, JSONObject metadata,
			boolean createDir) {
		String key = "/me/devices/" + id;
		String folder = dataFolder != null && dataFolder.length() > 0 ? dataFolder : "devices/" + name;
		for (Device device : devices.values()) {
			if (device.key.equals(key) || device.dataFolder.equals(folder)) {
				throw new Refusal(409, 111, "device exists: " + device.key);
			}
		}
		Device device = new Device(key, name, type, folder, metadata != null ? metadata : new JSONObject());
		devices.put(key, device);
		if (createDir) {
			Item item = createFolder(FILES + "/" + folder);
			try {
				item.userMetadata.put("device_platform", device.metadata.optString("platform"));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			touch(item);
		}
		record("create", "device", key, json(device));
		return device;
	}

	boolean hasDevice(String idOrKey) {
		try {
			return device(idOrKey) != null;
		} catch (Refusal refusal) {
			return false;
		}
	}

	/** A device by id or key (the app sends either, percent-encoded once or twice). */
	private Device device(String idOrKey) {
		String id = idOrKey;
		while (id.contains("%")) {
			id = StubServer.decode(id);
		}
		Device device = devices.get(id.startsWith("/me/devices/") ? id : "/me/devices/" + id);
		if (device == null) {
			throw new Refusal(404, 115, "no such device: " + idOrKey);
		}
		return device;
	}

	private Collection createList(String name) {
		Collection list = new Collection("/me/lists/" + nextId++, name);
		lists.put(list.key, list);
		record("create", "list", list.key, json(list));
		return list;
	}

	/** @return the keys of the list items made */
	private List<String> addToList(Collection list, List<String> fileKeys) {
		List<String> made = new ArrayList<String>();
		for (String fileKey : fileKeys) {
			Item item = items.get(fileKey);
			if (item == null) {
				throw new Refusal(400, 115, "not found: " + fileKey);
			}
			if (!list.items.containsValue(fileKey)) {
				String itemKey = list.key + "/items/" + list.nextItem++;
				list.items.put(itemKey, fileKey);
				made.add(itemKey);
				touch(item);
			}
		}
		if (!made.isEmpty()) {
			record("update", "list", list.key, json(list));
		}
		return made;
	}

	private String share(JSONObject body) throws JSONException {
		JSONArray keys = body.getJSONArray("items");
		List<String> shared = new ArrayList<String>();
		for (int i = 0; i < keys.length(); i++) {
			if (!items.containsKey(keys.getString(i))) {
				throw new Refusal(400, 115, "not found: " + keys.getString(i));
			}
			shared.add(keys.getString(i));
		}
		for (String key : shared) {
			Item item = items.get(key);
			item.shared = true;
			touch(item);
		}
		String code = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
		shares.put(code, shared);
		return code;
	}

	private JSONObject createRecord(String kind, Device device, JSONObject json) throws JSONException {
		String key = "/me/" + kind + "/" + nextId++;
		Record record = new Record(kind, device, json.put("key", key));
		records.put(key, record);
		record("create", record.type(), key, record.json);
		return record.json;
	}

	/** Adds a journal entry; the related object is a snapshot of the object after the change. */
	private void record(String operation, String type, String key, JSONObject related) {
		try {
			journal.add(entry(nextJournalId++, operation, type, key, related));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		if (type.equals("file") || type.equals("folder")) {
			changed("fsio:file");
		} else if (type.equals("device")) {
			changed("fsio:device");
		} else if (type.equals("list")) {
			changed("fsio:list");
		}
	}

	private static JSONObject entry(long id, String operation, String type, String key, JSONObject related)
			throws JSONException {
		JSONObject entry = new JSONObject().put("journal_id", id).put("operation", operation).put("type", type)
				.put("key", key);
		if (related != null) {
			entry.put(relatedName(type), related);
			if (related.has("version_id")) {
				entry.put("version_id", related.getLong("version_id"));
			}
			if (related.has("mime_type")) {
				entry.put("mime_type", related.getString("mime_type"));
			}
		}
		return entry;
	}

	private static String relatedName(String type) {
		return type.equals("message.text") ? "related_message" : "related_" + type;
	}

	/** A new state of a content type: held notification polls answer. */
	private void changed(String contentType) {
		states.put(contentType, Integer.valueOf(states.get(contentType).intValue() + 1));
		server.notifyAll();
	}

	String state(String contentType) {
		synchronized (server) {
			Integer state = states.get(contentType);
			return state == null ? null : state.toString();
		}
	}

	private JSONObject json(Object object) {
		try {
			if (object instanceof Item) {
				return itemJson((Item) object, null);
			} else if (object instanceof Device) {
				return deviceJson((Device) object);
			}
			return listJson((Collection) object);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toKey(String path) {
		String key = path.startsWith("/me/") || path.equals(FILES) ? path : FILES + (path.startsWith("/") ? "" : "/") + path;
		return key.endsWith("/") ? key.substring(0, key.length() - 1) : key;
	}

	private static String parent(String key) {
		return key.substring(0, key.lastIndexOf('/'));
	}

	/** "/" + the segments 1 to end-1 joined, e.g. "/me/files/a b". */
	private static String join(String[] seg, int end) {
		StringBuilder key = new StringBuilder();
		for (int i = 1; i < end; i++) {
			key.append('/').append(seg[i]);
		}
		return key.toString();
	}

	private static int intOr(String value, int otherwise) {
		return value == null || value.length() == 0 ? otherwise : Integer.parseInt(value);
	}

	private static List<JSONObject> copies(List<JSONObject> list) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		for (JSONObject json : list) {
			try {
				result.add(new JSONObject(json.toString()));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return result;
	}

	/** A file (with its bytes) or a folder under /me/files. */
	static final class Item {
		String key;
		final boolean folder;
		final long created = StubServer.now();
		byte[] data;
		final String mime;
		long version;
		long modified = created;
		JSONObject userMetadata = new JSONObject();
		boolean shared;
		/** The workers have not processed this version yet. */
		boolean pending;

		Item(String key, byte[] data, long version) {
			this.key = key;
			this.folder = data == null;
			this.data = data;
			this.version = version;
			this.mime = folder ? "" : mimeType(name());
		}

		String name() {
			return key.substring(key.lastIndexOf('/') + 1);
		}

		String objectType() {
			if (folder) {
				return "folder";
			}
			String top = mime.substring(0, mime.indexOf('/'));
			if (top.equals("image") || top.equals("video") || top.equals("audio")) {
				return top;
			}
			return mime.equals("application/octet-stream") ? "file" : "document";
		}

		private static String mimeType(String name) {
			String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
			for (String[] type : MIME_TYPES) {
				if (type[0].equals(extension)) {
					return type[1];
				}
			}
			String guess = URLConnection.guessContentTypeFromName(name);
			return guess != null ? guess : "application/octet-stream";
		}
	}

	/** A device of the user, with its data folder under /me/files. */
	private static final class Device {
		final String key;
		final String name;
		final String type;
		final String dataFolder;
		JSONObject metadata;
		long lastSeen = StubServer.now();
		long lastSync;

		Device(String key, String name, String type, String dataFolder, JSONObject metadata) {
			this.key = key;
			this.name = name;
			this.type = type;
			this.dataFolder = dataFolder;
			this.metadata = metadata;
		}
	}

	/** A collection: list item key ("&lt;list key&gt;/items/&lt;n&gt;") to the key of the file. */
	private static final class Collection {
		final String key;
		final String name;
		final long created = StubServer.now();
		final Map<String, String> items = new LinkedHashMap<String, String>();
		int nextItem = 1;

		Collection(String key, String name) {
			this.key = key;
			this.name = name;
		}
	}

	/** A contact or text message a device backed up, as the app sent it, with its key. */
	private static final class Record {
		final String kind;
		final Device device;
		JSONObject json;

		Record(String kind, Device device, JSONObject json) {
			this.kind = kind;
			this.device = device;
			this.json = json;
		}

		String key() {
			return json.optString("key");
		}

		String type() {
			return kind.equals("contacts") ? "contact" : "message.text";
		}
	}

	/** A request the service refuses, with its error answer. */
	static final class Refusal extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final StubServer.Reply reply;

		Refusal(int status, int code, String message) {
			super(message);
			reply = StubServer.Reply.error(status, code, message);
		}
	}
}
