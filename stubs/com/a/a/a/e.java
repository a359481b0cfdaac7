/*
 * Stand-in for an outside analytics SDK (the measurement object that AnalyticsWrapper drives),
 * which is not available to this build. It sends nothing: it only keeps the configuration and
 * variables it is given and records each track call in memory, with just the members the app
 * calls.
 */
package com.a.a.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public final class e {
	private static e instance;

	public String reportSuite;
	public String trackingServer;
	public boolean offlineTracking;
	public boolean ssl;
	public String pageName;
	public String channel;
	public String linkName;
	public String events;
	public String contextString;
	public final Map<Integer, String> props = new HashMap<Integer, String>();
	public final Map<Integer, String> eVars = new HashMap<Integer, String>();
	/** One entry per track call: the context data, or the variables of a plain track. */
	public final List<Map<String, Object>> tracked = new ArrayList<Map<String, Object>>();

	private e() {
	}

	/** The shared measurement object. */
	public static synchronized e a(Context context) {
		if (instance == null) {
			instance = new e();
		}
		return instance;
	}

	/** Starts a session; there is nothing to start here. */
	public static void m() {
	}

	/** Offline tracking on or off. */
	public void a(boolean enabled) {
		offlineTracking = enabled;
	}

	/** SSL on or off. */
	public void b(boolean enabled) {
		ssl = enabled;
	}

	/** Report suite and tracking server. */
	public void a(String suite, String server) {
		reportSuite = suite;
		trackingServer = server;
	}

	/** Clears the variables of the last hit. */
	public synchronized void k() {
		pageName = null;
		channel = null;
		linkName = null;
		events = null;
		contextString = null;
		props.clear();
		eVars.clear();
	}

	/** The code version of the SDK. */
	public String l() {
		return "stand-in";
	}

	public String n() {
		return events;
	}

	public void f(String value) {
		events = value;
	}

	public String j() {
		return contextString;
	}

	public void c(String value) {
		contextString = value;
	}

	public void d(String value) {
		pageName = value;
	}

	public void e(String value) {
		channel = value;
	}

	public void b(String value) {
		linkName = value;
	}

	/** Sets a property. */
	public void a(int index, String value) {
		props.put(Integer.valueOf(index), value);
	}

	/** Sets a conversion variable. */
	public void b(int index, String value) {
		eVars.put(Integer.valueOf(index), value);
	}

	/** The conversion variable of that index. */
	public String a(int index) {
		return eVars.get(Integer.valueOf(index));
	}

	/** Records a track with context data. */
	public synchronized void a(Hashtable contextData) {
		tracked.add(new HashMap<String, Object>(contextData));
	}

	/** Records a plain track of the variables set. */
	public synchronized void i() {
		Map<String, Object> hit = new HashMap<String, Object>();
		hit.put("pageName", pageName);
		hit.put("events", events);
		hit.put("props", new HashMap<Integer, String>(props));
		hit.put("eVars", new HashMap<Integer, String>(eVars));
		tracked.add(hit);
	}
}
