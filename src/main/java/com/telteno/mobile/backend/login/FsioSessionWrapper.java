/*
 * Holds backend requests back until login completes. sendRequest sends config and anonymous
 * requests at once. Other requests are failed asynchronously when no OneID token is stored, go
 * straight to BackendConfig when no login is needed, or wait in pendingRequests while the wrapper
 * starts a login with itself as the observer. The LoginObserver callbacks then drain that queue:
 * on success each pending request is sent, on failure each one is failed. An outside observer
 * passed to login is told of the result first and is cleared after one callback.
 */
package com.telteno.mobile.backend.login;

import android.os.Handler;
import android.os.Looper;

import com.telteno.mobile.backend.request.BackendRequest;
import com.telteno.mobile.backend.request.RequestListener;
import com.telteno.mobile.backend.media.AnonymousRequest;
import com.telteno.mobile.backend.media.BackendConfig;
import com.telteno.mobile.backend.media.CloudConfigRequest;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

import junit.framework.Assert;

/**
 * Sends backend requests, holding them back until login completes. Every method except getBackend
 * asserts that it runs on the main thread.
 */
public final class FsioSessionWrapper implements LoginObserver {
	/**
	 * Caller waiting on the current explicit login, or null when there is none; login asserts that
	 * it is null, so only one caller waits at a time.
	 */
	private LoginObserver observer;
	/**
	 * Requests waiting for login to finish, each mapped to its listener.
	 */
	private final Hashtable pendingRequests = new Hashtable();
	/**
	 * Requests sent while no token was stored; flushTask fails them on a later turn of the message
	 * loop. Package-visible so that PendingFlushTask can reach it.
	 */
	final Hashtable deferredRequests = new Hashtable();
	/**
	 * A Handler created with no arguments binds to the looper of the constructing thread, so the
	 * wrapper must be built on the main thread for flushTask to run there.
	 */
	private final Handler handler = new Handler();
	private final Runnable flushTask = new PendingFlushTask(this);
	protected final BackendConfig backend;
	private final LoginManager loginManager;

	/**
	 * Both dependencies are left null, so getBackend is the only method that can be called on this
	 * instance without failing.
	 */
	public FsioSessionWrapper() {
		backend = null;
		loginManager = null;
	}

	public FsioSessionWrapper(BackendConfig config,
			LoginManager manager) {
		backend = config;
		loginManager = manager;
	}

	public final BackendConfig getBackend() {
		return backend;
	}

	public final void login(LoginObserver loginObserver) {
		Assert.assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
		Assert.assertFalse("Login already ongoing",
				loginManager.isLoginOngoing());
		Assert.assertNotNull(loginObserver);
		Assert.assertNull(observer);
		observer = loginObserver;
		loginManager.login(this);
	}

	@Override
	public final void onLoginSucceeded() {
		Assert.assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
		if (observer != null) {
			observer.onLoginSucceeded();
			observer = null;
		}
		BackendRequest cmd;
		// The loop's update clause runs after the body has logged the key, so each queued request
		// is sent with its own listener. The map is cleared only after the loop, which avoids
		// modifying it during iteration.
		for (Iterator iterator = pendingRequests.keySet().iterator(); iterator.hasNext(); backend
				.send(cmd, (RequestListener) pendingRequests.get(cmd))) {
			cmd = (BackendRequest) iterator.next();
			Logger.debug("FsioBackendSessionWrapper",
					(new StringBuilder("Execute pending request: ")).append(cmd)
							.toString());
		}

		pendingRequests.clear();
	}

	@Override
	public final void onLoginFailed(IOException reason, int httpResponseCode) {
		Logger.info("FsioBackendSessionWrapper", "loginMgrFailed");
		Assert.assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
		if (observer == null) {
			Logger.debug("FsioBackendSessionWrapper",
					"Login failed but there is no observer to notify about it.");
		} else {
			observer.onLoginFailed(reason, httpResponseCode);
			observer = null;
		}
		// The outside observer hears of the failure first, then every queued request is marked
		// failed and its listener is called.
		failRequests(pendingRequests);
	}

	public final boolean isLoginOngoing() {
		Assert.assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
		return loginManager.isLoginOngoing();
	}

	public final void logout() {
		Assert.assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
		// cancelLogin clears the observer first, so a caller still waiting on login is not told
		// about this logout.
		cancelLogin();
		failRequests(pendingRequests);
		loginManager.logout();
	}

	public final void cancelLogin() {
		Assert.assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
		observer = null;
		loginManager.cancelLogin();
	}

	public final void sendRequest(BackendRequest request,
			RequestListener listener) {
		Assert.assertNotNull(request);
		Assert.assertNotNull(listener);
		Assert.assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
		if ((request instanceof CloudConfigRequest)
				|| (request instanceof AnonymousRequest)) {
			backend.send(request, listener);
		} else {
			boolean internetConnection;
			// Only a non-empty stored OneID token lets the request go on to the login check.
			if (SyncSettings.getOneIdToken(
					SyncApplication.getAppContext()).length() > 0)
				internetConnection = true;
			else
				internetConnection = false;
			if (!internetConnection) {
				// Without a token the request cannot be sent; fail it asynchronously.
				deferredRequests.put(request, listener);
				// Posting, rather than failing inline, means the listener is called after
				// sendRequest returns. Each posted run drains whatever is still left in
				// deferredRequests.
				handler.post(flushTask);
			} else if (!loginManager.isLoginNeeded()) {
				Logger.debug("FsioBackendSessionWrapper",
						(new StringBuilder("Execute request ")).append(
								request.toString()).toString());
				backend.send(request, listener);
			} else {
				Logger.debug("FsioBackendSessionWrapper",
						(new StringBuilder("Add request to the queue "))
								.append(request.toString()).toString());
				pendingRequests.put(request, listener);
				// A login is started only if none is already running; a running login flushes this
				// request when it ends, through onLoginSucceeded or onLoginFailed.
				if (!loginManager.isLoginOngoing()) {
					Logger.debug("FsioBackendSessionWrapper", "Also do login");
					// The wrapper passes itself, not the outside observer, so the result comes
					// back here and the queue is drained.
					loginManager.login(this);
				}
			}
		}
	}

	public final void cancelRequest(BackendRequest request) {
		Assert.assertNotNull(request);
		Assert.assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
		Logger.debug("FsioBackendSessionWrapper",
				(new StringBuilder("Cancel ")).append(request).toString());
		// The two local queues are checked first; only a request found in neither is treated as in
		// flight and cancelled on the backend.
		if (pendingRequests.containsKey(request)) {
			Logger.debug("FsioBackendSessionWrapper",
					"Request was in pending queue, remove it");
			pendingRequests.remove(request);
		} else if (deferredRequests.containsKey(request))
			deferredRequests.remove(request);
		else {
			Logger.debug("FsioBackendSessionWrapper",
					(new StringBuilder("Cancel outgoing request ")).append(
							request).toString());
			backend.cancelRequest(request);
		}
	}

	/**
	 * Iterating over a clone's keys lets entries be removed from map inside the loop. Each request
	 * is marked failed by network and removed before its listener runs, so a request that a
	 * listener adds back to map during the loop is not in the clone and stays queued.
	 */
	static void failRequests(Hashtable map) {
		Iterator iterator = ((Hashtable) map.clone()).keySet().iterator();
		do {
			if (!iterator.hasNext())
				break;
			BackendRequest request = (BackendRequest) iterator.next();
			request.failDueToNetwork();
			RequestListener listener = (RequestListener) map.get(request);
			map.remove(request);
			// map.get returns null when an earlier listener's callback has cancelled this request;
			// that request is still marked failed, but no listener is called for it.
			if (listener != null)
				listener.onRequestDone(request);
		} while (true);
	}
}
