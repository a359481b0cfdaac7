/*
 * STAND-IN for the purchase verification server (the app's HOST_IAPS,
 * http://localhost:18480/iaps), which can't be had here. Plain: it lists the storage products of
 * its own catalogue and answers a purchase verification "not verified" (unpaid), unless a test's
 * own call StubServer.setPurchasesVerified(true) lets it verify; a verified purchase gives the
 * buyer's account the product's quota. It is not the real server's code.
 */
package stubserver;


import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET &lt;base&gt;/&lt;app id&gt;/product/ and POST &lt;base&gt;/&lt;app id&gt;/purchase/.
 */
final class PurchaseServerStandIn {
	/** sku: subscription length in days, quota in bytes, type. */
	private static final String[][] PRODUCTS = {
		{ "storage_50gb", "30", "53687091200", "continuous" },
		{ "storage_200gb", "30", "214748364800", "continuous" },
		{ "storage_1tb_year", "365", "1099511627776", "fixed" }
	};

	private final StubServer server;
	private boolean verified;

	PurchaseServerStandIn(StubServer server) {
		this.server = server;
	}

	void setVerified(boolean verified) {
		synchronized (server) {
			this.verified = verified;
		}
	}

	StubServer.Reply handle(String method, String path, String body) throws JSONException {
		if (path.matches("/inapp/v1/app/[^/]+/product/?") && method.equals("GET")) {
			JSONObject list = new JSONObject();
			for (String[] product : PRODUCTS) {
				list.put(product[0], new JSONObject().put("subscription_length", product[1])
						.put("subscription_quota", product[2]).put("subscription_type", product[3]));
			}
			return StubServer.Reply.json(200, new JSONObject().put("product_list", list));
		}
		if (path.matches("/inapp/v1/app/[^/]+/purchase/?") && method.equals("POST")) {
			JSONObject request = new JSONObject(body);
			String[] product = product(request.optString("product_id"));
			if (product == null) {
				return StubServer.Reply.json(404, new JSONObject().put("error", "unknown product"));
			}
			synchronized (server) {
				if (!verified) {
					return StubServer.Reply.json(402, new JSONObject().put("verified", false)
							.put("error", "purchase not verified"));
				}
				ContentAccount account = buyer(request.optJSONObject("identification"));
				if (account == null) {
					return StubServer.Reply.json(404, new JSONObject().put("error", "unknown buyer"));
				}
				account.subscribe(Long.parseLong(product[2]), product[3], Integer.parseInt(product[1]));
			}
			return StubServer.Reply.json(200, new JSONObject().put("verified", true));
		}
		return StubServer.Reply.json(404, new JSONObject().put("error", "no such endpoint"));
	}

	private static String[] product(String sku) {
		for (String[] product : PRODUCTS) {
			if (product[0].equals(sku)) {
				return product;
			}
		}
		return null;
	}

	/** The account the identification names: by OneID token, user id or one of its devices. */
	private ContentAccount buyer(JSONObject identification) {
		if (identification == null) {
			return null;
		}
		String id = identification.optString("authentication_token", identification.optString("license_key"));
		OneIdStandIn.User user = server.oneId.userOf(id);
		if (user != null) {
			return server.accountOf(user);
		}
		for (ContentAccount account : server.accounts()) {
			if (account.userId.equals(id) || account.hasDevice(id)) {
				return account;
			}
		}
		return null;
	}
}
