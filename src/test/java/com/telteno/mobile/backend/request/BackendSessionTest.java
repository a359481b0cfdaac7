package com.telteno.mobile.backend.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telteno.mobile.backend.login.FsioSessionWrapper;
import com.telteno.mobile.backend.media.ContentRequest;
import com.telteno.mobile.backend.media.RetrieveAccountCommand;
import com.telteno.mobile.backend.media.TicketContext;
import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.ErrorCode;
import com.telteno.mobile.error.SyncError;
import com.telteno.mobile.sync.AppDriver;
import com.telteno.mobile.sync.AppTestCase;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/**
 * The backend core through the session the app creates ({@code SyncApplication.getApiClient()})
 * against the stub server: requests sent, queued for a login on demand, cancelled and retried;
 * ticket logins and refresh; account fetch; failures broadcast as errors.
 */
public class BackendSessionTest extends AppTestCase {

	/** A file only these tests ask for, so the stub's 503 switch meets no other request. */
	private static final String NOTES = "/notes.txt";
	private static final String NOTES_PATH = "/v2/content/me/files" + NOTES;

	/** The requests answered so far, in order. */
	private final List<BackendRequest> answered = new ArrayList<BackendRequest>();
	private final RequestListener listener = new RequestListener() {
		@Override
		public void onRequestDone(BackendRequest request) {
			answered.add(request);
		}
	};

	private static FsioSessionWrapper session() {
		return ((SyncApplication) AppDriver.app()).getApiClient();
	}

	private static TicketContext ticketContext() {
		return session().getBackend().getClientParams();
	}

	private <T extends BackendRequest> T send(T request) {
		session().sendRequest(request, listener);
		return request;
	}

	/** A plain GET of the notes file's metadata. */
	private ContentRequest notesRequest() {
		return new ContentRequest(AppDriver.app().getString(R.string.HOST_FSIO_CONTENT) + NOTES_PATH);
	}

	/** Runs the app, its clock moving on past retry delays, until the request is answered. */
	private void waitForAnswer(final BackendRequest request) {
		waitFor("answer to request " + request.requestId, () -> {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return answered.contains(request);
		});
	}

	private static String lastTicket() {
		List<String> tickets = server.issuedTickets();
		return tickets.get(tickets.size() - 1);
	}

	@Test
	public void queuedRequestsAreSentAfterLoginOnDemandButNotWhenCancelled() {
		signIn();
		// The ticket is dropped, as after three idle refresh intervals: the next request logs in.
		session().getBackend().invalidate();
		int issued = server.issuedTickets().size();
		RetrieveAccountCommand first = send(new RetrieveAccountCommand());
		RetrieveAccountCommand cancelled = send(new RetrieveAccountCommand());
		RetrieveAccountCommand second = send(new RetrieveAccountCommand());
		assertTrue(session().isLoginOngoing());
		session().cancelRequest(cancelled);

		waitForAnswer(first);
		waitForAnswer(second);
		assertTrue(first.isSuccessful());
		assertTrue(second.isSuccessful());
		assertEquals(issued + 1, server.issuedTickets().size());
		driver.settle(200);
		assertFalse(answered.contains(cancelled));
	}

	@Test
	public void ticketLoginUsesTheStoredOneIdTokenFirstThenThePreSharedKey() {
		signIn();
		// The sign-in's ticket came from the bearer login with the stored OneID token, whose
		// answer told the user's uuid.
		assertEquals(lastTicket(), ticketContext().getTicket());
		assertEquals(account.userId(), ticketContext().getUserUuid());

		// With the uuid known, later logins are signed with the pre-shared key: a revoked OneID
		// token does not stop them.
		server.revokeOneIdToken(SyncSettings.getOneIdToken(null));
		session().getBackend().invalidate();
		RetrieveAccountCommand request = send(new RetrieveAccountCommand());
		waitForAnswer(request);
		assertTrue(request.isSuccessful());
		assertEquals(lastTicket(), ticketContext().getTicket());
	}

	@Test
	public void ticketIsRefreshedBeforeItExpires() {
		signIn();
		String ticket = ticketContext().getTicket();
		// Tickets are asked for 3600 s; the refresher asks again a minute before the end.
		ShadowLooper.idleMainLooper(3541, TimeUnit.SECONDS);
		waitFor("refreshed ticket", () -> !ticket.equals(ticketContext().getTicket()));
		assertEquals(lastTicket(), ticketContext().getTicket());
		RetrieveAccountCommand request = send(new RetrieveAccountCommand());
		waitForAnswer(request);
		assertTrue(request.isSuccessful());
	}

	@Test
	public void accountFetchIsReportedToTheRefresherListeners() {
		signIn();
		account.addFile(NOTES, new byte[1000]);
		Date end = new Date(System.currentTimeMillis() + 20L * 24 * 3600 * 1000);
		account.setSubscriptionEnd(end);
		account.setQuota(3000000L);
		// The main screen's status cloud asks for the account through a refresher; its listener
		// stores the quota and usage, the refresher the subscription end.
		waitFor("quota", () -> {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			return SyncSettings.getAccountDetails().getQuota() == 3000000L;
		});
		assertEquals(1000L, SyncSettings.getAccountDetails().getTotal());
		assertEquals(end.getTime() / 1000, SyncSettings.getSubscriptionEnd().getTime() / 1000);
	}

	@Test
	public void requestsAreRetriedThreeTimesOn503() {
		signIn();
		account.addFile(NOTES, new byte[10]);
		server.setUnavailable(NOTES_PATH, 3);
		ContentRequest retried = send(notesRequest());
		waitForAnswer(retried);
		assertTrue(retried.isSuccessful());

		server.setUnavailable(NOTES_PATH, 4);
		ContentRequest failed = send(notesRequest());
		waitForAnswer(failed);
		assertTrue(failed.hasFailed());
		assertEquals(503, failed.getResponseCode());

		// Other failures are not retried: answered with the clock standing, no retry delay.
		ContentRequest missing = send(new ContentRequest(AppDriver.app().getString(R.string.HOST_FSIO_CONTENT)
				+ "/v2/content/me/files/missing.txt"));
		waitFor("404 answered", () -> answered.contains(missing));
		assertEquals(404, missing.getResponseCode());
	}

	@Test
	public void requestCancelledWhileWaitingToRetryIsNotRetried() {
		signIn();
		account.addFile(NOTES, new byte[10]);
		server.setUnavailable(NOTES_PATH, 1);
		ContentRequest request = send(notesRequest());
		waitFor("503 answered", () -> request.state == RequestState.RETRYWAIT);
		session().cancelRequest(request);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		driver.settle(300);
		assertTrue(request.isCancelled());
		assertFalse(answered.contains(request));
	}

	@Test
	public void revokedTokenAtTheFirstTicketLoginIsBroadcastAsLoginError() {
		// A returning user's stored OneID token, revoked since: the run's first (bearer) login is
		// refused.
		String token = server.signIn(newUserName());
		server.revokeOneIdToken(token);
		SyncSettings.setOneIdToken(token);
		driver = new AppDriver();
		RetrieveAccountCommand request = send(new RetrieveAccountCommand());
		waitForAnswer(request);
		assertTrue(request.hasFailed());

		Intent broadcast = null;
		for (Intent intent : shadowOf(AppDriver.app()).getBroadcastIntents()) {
			if ("com.telteno.mobile.sync.ERROR_BROADCAST".equals(intent.getAction())) {
				broadcast = intent;
			}
		}
		SyncError error = new SyncError(broadcast);
		assertSame(ErrorClass.ERROR_CLASS_LOGIN_FAILED, error.getErrorClass());
		assertSame(ErrorCode.ERROR_TOKEN_REVOKED, error.getErrorCode());
	}
}
