package com.telteno.mobile.backend.media;

import com.telteno.mobile.backend.request.RequestArgs;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.SyncSettings;

/**
 * Request arguments of the content services together with what a ticket login needs: the
 * operator, the user's uuid once a login has told it, and the client's pre-shared key.
 */
public final class TicketContext extends RequestArgs {
	private final String preSharedKey;
	private String operatorId;
	private String userUuid;

	public TicketContext(String path, String preSharedKey) {
		super(path);
		this.preSharedKey = preSharedKey;
		// No ticket yet: an empty one, so getTicket can be asked before the first login.
		clearTicket();
	}

	public final String getOperatorId() {
		return operatorId;
	}

	public final void setOperatorId(String operatorId) {
		this.operatorId = operatorId;
	}

	/**
	 * Forgets the operator and the user.
	 */
	public final void reset() {
		operatorId = null;
		userUuid = null;
	}

	/**
	 * @return false: this client logs in as a user, never as an administrator
	 */
	public final boolean isAdmin() {
		return false;
	}

	/**
	 * @return true when a signed login can be made: the key and the user's uuid are both known
	 */
	public final boolean hasPreSharedKey() {
		return preSharedKey != null && preSharedKey.length() > 0 && userUuid != null && userUuid.length() > 0;
	}

	public final String getPreSharedKey() {
		return preSharedKey;
	}

	public final String getUserUuid() {
		return userUuid;
	}

	public final void setUserUuid(String userUuid) {
		this.userUuid = userUuid;
	}

	/**
	 * @return true when the ticket is to be got with the pre-shared key rather than the OneID
	 *         token (once the user is known)
	 */
	public final boolean usePasswordLogin() {
		return hasPreSharedKey();
	}

	/**
	 * @return true when a OneID token, an OAuth bearer token, is stored
	 */
	public final boolean hasOAuthToken() {
		return SyncSettings.getOneIdToken(SyncApplication.getAppContext()).length() > 0;
	}

	final boolean hasSessionTicket() {
		return hasTicket();
	}
}
