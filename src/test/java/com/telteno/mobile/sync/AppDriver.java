package com.telteno.mobile.sync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the part of Android for the app under Robolectric: starts the activities and services the
 * app asks for, keeps the back stack, hands results back to the caller, and runs the main looper
 * while the app's background threads talk to the stub server.
 */
public final class AppDriver {

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<Activity, IntentForResult> forResult = new HashMap<Activity, IntentForResult>();
	private final Map<Activity, Activity> callers = new HashMap<Activity, Activity>();
	private final List<IntentForResult> pendingForResult = new ArrayList<IntentForResult>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	/** Every activity started so far, in order, for the runner and the tests. */
	public final List<Activity> history = new ArrayList<Activity>();

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the launcher activity, as a tap on the app's icon does. */
	public AppDriver launch() {
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		if (intent == null) {
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName(app(), StartupActivity.class.getName());
		}
		start(intent);
		return this;
	}

	/** The activity on top, or null when the stack is empty. */
	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T current(Class<T> type) {
		Activity top = current();
		return type.isInstance(top) ? (T) top : null;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type.getName());
		return controller == null ? null : (T) controller.get();
	}

	/** Runs the app until the condition holds, failing after the timeout. */
	public void waitFor(String what, Callable<Boolean> condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		try {
			while (true) {
				pump();
				browse();
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("Timed out waiting for " + what + "; on top: " + current());
				}
				Thread.sleep(15);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void waitFor(String what, Callable<Boolean> condition) {
		waitFor(what, condition, 10000);
	}

	/** Runs the app until the given activity is on top. */
	public <T extends Activity> T waitForActivity(final Class<T> type) {
		waitFor(type.getSimpleName(), new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return type.isInstance(current());
			}
		});
		return current(type);
	}

	/** Runs the app for a while of real time, with everything it posts and starts. */
	public void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			pump();
			browse();
			try {
				Thread.sleep(15);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		pump();
	}

	/** The app binds to its own services as on Android: they are created and bound for real. */
	static {
		System.setProperty("robolectric.bindRealServices", "true");
	}

	/** The app's service connections seen so far. */
	private final Set<ServiceConnection> bindings = new HashSet<ServiceConnection>();

	/** Real time at the last pump, so the looper's clock keeps step with it. */
	private long lastPump = System.currentTimeMillis();

	/**
	 * One round: the main looper's clock moves on by the real time since the last round and what
	 * fell due runs (delayed posts, animations), then the activities and services the app asked for.
	 */
	public void pump() {
		long now = System.currentTimeMillis();
		ShadowLooper.idleMainLooper(Math.max(0, now - lastPump), TimeUnit.MILLISECONDS);
		lastPump = now;
		ShadowApplication shadowApp = shadowOf(app());
		boolean changed = true;
		while (changed) {
			changed = false;
			IntentForResult ifr;
			while ((ifr = shadowApp.getNextStartedActivityForResult()) != null) {
				pendingForResult.add(ifr);
			}
			int newBindings = 0;
			for (ServiceConnection connection : shadowApp.getBoundServiceConnections()) {
				newBindings += bindings.add(connection) ? 1 : 0;
			}
			changed |= dropStoppedServices();
			Intent intent;
			while ((intent = shadowApp.getNextStartedService()) != null) {
				// Robolectric lists the intent of a binding among the started services: the
				// binding is made (robolectric.bindRealServices), the service is not started.
				if (newBindings > 0 && (intent.getComponent() == null || intent.getAction() == null)) {
					newBindings--;
					continue;
				}
				startService(intent);
				changed = true;
			}
			if ((intent = shadowApp.getNextStartedActivity()) != null) {
				start(intent);
				changed = true;
			}
			changed |= dropFinished();
			ShadowLooper.idleMainLooper();
		}
	}

	/** Destroys the services that stopped themselves, as Android does: the next start makes a new one. */
	private boolean dropStoppedServices() {
		boolean changed = false;
		for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext();) {
			ServiceController<? extends Service> controller = it.next();
			if (shadowOf(controller.get()).isStoppedBySelf()) {
				it.remove();
				controller.destroy();
				changed = true;
			}
		}
		return changed;
	}

	private void startService(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			return;
		}
		ServiceController<? extends Service> controller = services.get(component.getClassName());
		try {
			if (controller == null) {
				@SuppressWarnings("unchecked")
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
				controller = Robolectric.buildService(type, intent).create();
				services.put(component.getClassName(), controller);
			}
			controller.withIntent(intent).startCommand(0, services.size());
		} catch (ClassNotFoundException e) {
			throw new AssertionError("No service " + component.getClassName());
		}
	}

	private void start(Intent intent) {
		ComponentName component = intent.resolveActivity(app().getPackageManager());
		if (component == null || !component.getPackageName().equals(app().getPackageName())) {
			// Another app's screen (browser, mail, picker): recorded only.
			otherApps.add(intent);
			return;
		}
		Activity caller = current();
		if (caller != null && (caller.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0) {
			// An activity started without history is finished as soon as another comes on top.
			close(stack.get(stack.size() - 1));
			caller = current();
		}
		IntentForResult result = null;
		for (IntentForResult candidate : pendingForResult) {
			if (candidate.intent == intent || candidate.intent.filterEquals(intent)) {
				result = candidate;
				break;
			}
		}
		pendingForResult.remove(result);
		if (result != null && result.requestCode < 0) {
			result = null;
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().getClass().getName().equals(component.getClassName())) {
					while (stack.size() > i) {
						close(stack.get(stack.size() - 1));
					}
					break;
				}
			}
		}
		if (caller != null && !caller.isFinishing() && caller == current() && caller != inBackground) {
			stack.get(stack.size() - 1).pause().stop();
		}
		inBackground = null;
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
			intent.setComponent(component);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
			stack.add(controller);
			history.add(controller.get());
			if (result != null && caller != null) {
				forResult.put(controller.get(), result);
				callers.put(controller.get(), caller);
			}
			controller.setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError("No activity " + component.getClassName());
		}
	}

	/** Intents for other apps' screens (share chooser, browser, mail), in order. */
	public final List<Intent> otherApps = new ArrayList<Intent>();

	private boolean dropFinished() {
		boolean changed = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = stack.get(i);
			Activity activity = controller.get();
			if (activity.isFinishing() || activity.isDestroyed()) {
				boolean wasTop = i == stack.size() - 1;
				close(controller);
				IntentForResult request = forResult.remove(activity);
				Activity caller = callers.remove(activity);
				if (request != null && caller != null && !caller.isDestroyed()) {
					shadowOf(caller).receiveResult(request.intent, shadowOf(activity).getResultCode(),
							shadowOf(activity).getResultIntent());
				}
				if (wasTop && !stack.isEmpty()) {
					Activity below = current();
					if (!below.isFinishing()) {
						stack.get(stack.size() - 1).restart().resume();
					}
				}
				changed = true;
			}
		}
		return changed;
	}

	private void close(ActivityController<? extends Activity> controller) {
		stack.remove(controller);
		Activity activity = controller.get();
		if (!activity.isDestroyed()) {
			try {
				controller.pause().stop().destroy();
			} catch (IllegalStateException e) {
				controller.destroy();
			}
		}
	}

	/**
	 * Does what a browser engine does for the web views of the screen on top: fetches the page last
	 * asked for over HTTP, follows redirects through the client's shouldOverrideUrlLoading, keeps
	 * the cookies the server sets, and reports the page as started and finished, or failed.
	 */
	public void browse() {
		Activity top = current();
		if (top == null) {
			return;
		}
		for (WebView view : webViews(top.getWindow().getDecorView(), new ArrayList<WebView>())) {
			String url = shadowOf(view).getLastLoadedUrl();
			if (url == null) {
				continue;
			}
			taken(view);
			WebViewClient client = shadowOf(view).getWebViewClient();
			for (int hop = 0; hop < 10 && url != null; hop++) {
				if (hop > 0 && client.shouldOverrideUrlLoading(view, url)) {
					break;
				}
				client.onPageStarted(view, url, null);
				pump();
				if (top.isFinishing()) {
					break;
				}
				client.onLoadResource(view, url);
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setInstanceFollowRedirects(false);
					String cookies = CookieManager.getInstance().getCookie(url);
					if (cookies != null) {
						connection.setRequestProperty("Cookie", cookies);
					}
					int code = connection.getResponseCode();
					for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
						if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
							for (String cookie : header.getValue()) {
								CookieManager.getInstance().setCookie(url, cookie);
							}
						}
					}
					String location = connection.getHeaderField("Location");
					connection.disconnect();
					if (code / 100 == 3 && location != null) {
						url = new URL(new URL(url), location).toString();
						view.loadUrl(url);
						taken(view);
						continue;
					}
					if (code == 200) {
						client.onPageFinished(view, url);
					} else {
						client.onReceivedError(view, WebViewClient.ERROR_FILE_NOT_FOUND, "HTTP " + code, url);
						client.onPageFinished(view, url);
					}
				} catch (IOException e) {
					client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
					client.onPageFinished(view, url);
				}
				url = null;
			}
			pump();
		}
	}

	/** Marks the view's last load as done, so that a load of the same URL again (a reload) is seen. */
	private static void taken(WebView view) {
		ReflectionHelpers.setField(shadowOf(view), "lastUrl", null);
	}

	private static List<WebView> webViews(View view, List<WebView> out) {
		if (view instanceof WebView) {
			out.add((WebView) view);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				webViews(group.getChildAt(i), out);
			}
		}
		return out;
	}

	/** The activity on top while the Home key has sent the app to the background, or null. */
	private Activity inBackground;

	/**
	 * Presses the Home key: the activity on top is paused and stopped; the app comes back with the
	 * next activity it starts (from a notification, say).
	 */
	public void home() {
		inBackground = current();
		stack.get(stack.size() - 1).pause().stop();
		pump();
	}

	/** Presses the back key on the activity on top. */
	public void back() {
		current().onBackPressed();
		pump();
	}

	/** The visible texts of the screen on top, for the runner's printout. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				out.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
