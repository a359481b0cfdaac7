/*
 * Holds per-request string values by position, with index 0 set to the path, plus a session ticket
 * and its expiry in epoch seconds.
 */
package com.telteno.mobile.backend.request;

import com.telteno.mobile.backend.media.ServiceType;

import junit.framework.Assert;

/**
 * 
 * Request arguments that need to be passed throughout the backend service
 *
 */
public class RequestArgs {
	private final String[] values = new String[ServiceType.getCount()];
	private String ticket;
	private long expiresAt = 0;

	public final String getTicket() {
		Assert.assertNotNull(ticket);
		return ticket;
	}
	protected final boolean hasTicket() {
		return (ticket != null) && (ticket.length() > 0);
	}
	
	protected final boolean isTicketExpired() {
		// An expiry of 0 means none is set, so the ticket never counts as expired. For example,
		// expiresAt 1000 at 1,000,000 ms gives 1000 >= 1000, which is expired.
		return (expiresAt != 0) && (System.currentTimeMillis() / 1000 >= expiresAt);
	}

	protected final void clearTicket() {
		// Afterwards hasTicket returns false, because the length check fails.
		ticket = "";
		expiresAt = 0;
	}
	
	public final void setTicket(String ticket, long expiresAt) {
		Assert.assertNotNull(ticket);
		Assert.assertTrue(ticket.length() > 0);
		Assert.assertTrue(expiresAt >= 0);
		this.ticket = ticket;
		this.expiresAt = expiresAt;
	}
	
	/**
	 * The index must be below ServiceType.getCount(), or the array access throws.
	 */
	public final void setValue(int index, String value) {
		values[index] = value;
	}
	
	public final String getValue(int index) {
		return values[index];
	}

	private final String path;

	public RequestArgs(String path) {
		Assert.assertNotNull(path);

		this.path = null;		
		values[0] = path;
	}
	
	/**
	 * 
	 * Returns the value stored at index 0, which the constructor sets to the path.
	 * @return Path
	 */
	public final String getPathValue() {
		return "" + values[0];
	}
}
