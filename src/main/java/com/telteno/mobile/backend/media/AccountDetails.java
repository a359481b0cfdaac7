/*
 * Holds an account's storage usage and subscription data, filled through setters by the account
 * response parser and read back for quota display. Every byte counter starts at -1, so an unset
 * value can be told apart from a real zero, and getUsagePercent depends on that marker for the
 * quota.
 */
package com.telteno.mobile.backend.media;

import java.util.Date;

public final class AccountDetails {

	/**
	 * Starts at -1 to mark it as not yet set; the account parser stores usage plus trash here.
	 */
	private long total = -1;
	private long quota = -1;
	private long trash = -1;
	private long reserved1 = -1;
	private long images = -1;
	private long reserved2 = -1;
	private long videos = -1;
	private long reserved3 = -1;
	private long audio = -1;
	private long reserved4 = -1;
	private long documents = -1;
	private long reserved5 = -1;
	private long reserved6 = -1;
	private long reserved7 = -1;
	private long timestamp;
	private Date subscriptionEnd = null;
	private String customerId;
	private String licenseId;
	private String subscriptionType;
	private String accountCategory;

	/**
	 * Rounds total/quota as a percentage: for example, a total of 250 and a quota of 1000 give 25.
	 * It returns 0 while the quota is still the -1 unset marker, and a total above the quota
	 * yields more than 100.
	 */
	public int getUsagePercent() {
		return quota != -1 ? Math.round(((float)total / (float)quota) * 100) : 0;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public long getQuota() {
		return quota;
	}

	public void setQuota(long quota) {
		this.quota = quota;
	}

	public long getTrash() {
		return trash;
	}

	public void setTrash(long trash) {
		this.trash = trash;
	}

	public void setImages(long images) {
		this.images = images;
	}

	public void setVideos(long videos) {
		this.videos = videos;
	}

	public Date getSubscriptionEnd() {
		return subscriptionEnd;
	}

	public void setSubscriptionEnd(Date subscriptionEnd) {
		this.subscriptionEnd = subscriptionEnd;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getSubscriptionType() {
		return subscriptionType;
	}

	public void setSubscriptionType(String subscriptionType) {
		this.subscriptionType = subscriptionType;
	}

	public void setAudio(long audio) {
		this.audio = audio;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setDocuments(long documents) {
		this.documents = documents;
	}

	public void setLicenseId(String licenseId) {
		this.licenseId = licenseId;
	}

	public void setAccountCategory(String accountCategory) {
		this.accountCategory = accountCategory;
	}

}
