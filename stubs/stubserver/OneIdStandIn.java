/*
 * STAND-IN for the OneID sign-in service (the app's HOST_ONE_ID, http://localhost:18480/oneid),
 * which can't be had here. Plain: any non-empty user name signs in, with no password. It serves
 * the identity-provider list (one provider with a "proxy" method), the proxy login page that sets
 * the authenticationToken cookie and redirects to the redirect_url it was given, the users query
 * and token info (renewal) for a token it issued, and the account page. It is not OneID's code.
 */
package stubserver;

import com.sun.net.httpserver.Headers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OneID users (made on first sign-in) and the tokens issued to them, each good for a day.
 */
final class OneIdStandIn {
	private static final long TOKEN_LIFETIME_SECONDS = 24 * 3600;

	private final StubServer server;
	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, Token> tokens = new HashMap<String, Token>();

	OneIdStandIn(StubServer server) {
		this.server = server;
	}

	StubServer.Reply handle(String method, String path, Map<String, String> query, Headers headers)
			throws JSONException {
		if (!method.equals("GET")) {
			return StubServer.Reply.error(405, 405, "method not allowed");
		}
		if (path.equals("/api/idps")) {
			String operator = query.get("operator_key");
			if (query.get("app_id") == null || operator == null) {
				return StubServer.Reply.error(400, 400, "app_id and operator_key needed");
			}
			JSONObject method1 = new JSONObject().put("id", operator).put("type", "proxy")
					.put("url", StubServer.BASE_URL + "/oneid/login");
			JSONObject provider = new JSONObject().put("name", "OneID stand-in").put("methods", new JSONArray().put(method1));
			return StubServer.Reply.json(200, new JSONObject().put("identity_providers", new JSONArray().put(provider)));
		} else if (path.equals("/api/users/me") || path.equals("/api/tokeninfo")) {
			String authorization = headers.getFirst("Authorization");
			User user = authorization == null ? null : userOf(authorization.replaceFirst("^Bearer ", ""));
			if (user == null) {
				return StubServer.Reply.json(401, new JSONObject().put("error", "invalid_token"));
			}
			if (path.equals("/api/tokeninfo")) {
				return StubServer.Reply.json(200, new JSONObject().put("token", issueToken(user.name))
						.put("expires_in", TOKEN_LIFETIME_SECONDS));
			}
			return StubServer.Reply.json(200, new JSONObject().put("user_id", user.id).put("creation_time", user.created)
					.put("email", user.name + "@example.com").put("first_name", user.name).put("last_name", "Stand-in"));
		} else if (path.equals("/login")) {
			return login(query);
		} else if (path.equals("/OneID/portal/ui/account/edit") || path.equals("/account")) {
			Matcher cookie = Pattern.compile("authenticationToken=([^;]*)").matcher(String.valueOf(headers.getFirst("Cookie")));
			User user = cookie.find() ? userOf(cookie.group(1)) : null;
			if (user == null) {
				return StubServer.Reply.text(401, "text/html", "<html><body>Not signed in.</body></html>");
			}
			String back = query.get("redirect_uri");
			return StubServer.Reply.text(200, "text/html", "<html><body><h1>Your account</h1><p>User: " + escape(user.name)
					+ "</p><p>E-mail: " + escape(user.name) + "@example.com</p>"
					+ (back == null ? "" : "<p><a href=\"" + escape(back) + "\">Done</a></p>") + "</body></html>");
		}
		return StubServer.Reply.error(404, 404, "no such page: " + path);
	}

	/**
	 * The proxy login page: without a user name a form asking for one; with one (the form sent)
	 * the authenticationToken cookie and a redirect to redirect_url; an empty name is redirected
	 * with an error code.
	 */
	private StubServer.Reply login(Map<String, String> query) {
		String redirect = query.get("redirect_url");
		if (redirect == null) {
			return StubServer.Reply.error(400, 400, "redirect_url needed");
		}
		String name = query.get("user");
		if (name == null) {
			StringBuilder form = new StringBuilder("<html><body><h1>Sign in</h1><form method=\"get\" action=\"login\">");
			for (Map.Entry<String, String> parameter : query.entrySet()) {
				form.append("<input type=\"hidden\" name=\"").append(escape(parameter.getKey())).append("\" value=\"")
						.append(escape(parameter.getValue())).append("\">");
			}
			form.append("User name <input type=\"text\" name=\"user\" value=\"").append(StubServer.DEFAULT_USER)
					.append("\"> <input type=\"submit\" value=\"Sign in\"></form></body></html>");
			return StubServer.Reply.text(200, "text/html", form.toString());
		}
		StubServer.Reply reply = new StubServer.Reply(302, null, null);
		if (name.trim().length() == 0) {
			reply.headers.put("Location", redirect + (redirect.contains("?") ? "&" : "?") + "error_code=BT40040");
		} else {
			reply.headers.put("Set-Cookie", "authenticationToken=" + issueToken(name.trim()) + "; Path=/");
			reply.headers.put("Location", redirect);
		}
		return reply;
	}

	User user(String name) {
		synchronized (server) {
			User user = users.get(name);
			if (user == null) {
				user = new User(UUID.randomUUID().toString(), name, StubServer.now());
				users.put(name, user);
			}
			return user;
		}
	}

	String issueToken(String name) {
		synchronized (server) {
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, new Token(user(name), StubServer.now() + TOKEN_LIFETIME_SECONDS * 1000));
			return token;
		}
	}

	/** @return the user of a token issued here, not revoked and not expired; else null */
	User userOf(String token) {
		synchronized (server) {
			Token t = tokens.get(token);
			return t == null || t.revoked || t.expires < StubServer.now() ? null : t.user;
		}
	}

	boolean isRevoked(String token) {
		synchronized (server) {
			Token t = tokens.get(token);
			return t != null && t.revoked;
		}
	}

	void revoke(String token) {
		synchronized (server) {
			Token t = tokens.get(token);
			if (t != null) {
				t.revoked = true;
			}
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A OneID user; the id is also the user's uuid at the content service. */
	static final class User {
		final String id;
		final String name;
		final long created;

		User(String id, String name, long created) {
			this.id = id;
			this.name = name;
			this.created = created;
		}
	}

	private static final class Token {
		final User user;
		final long expires;
		boolean revoked;

		Token(User user, long expires) {
			this.user = user;
			this.expires = expires;
		}
	}
}
