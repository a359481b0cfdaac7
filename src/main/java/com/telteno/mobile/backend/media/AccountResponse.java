/*
 * Builds an AccountDetails from the account JSON and the server time. As a side effect, it also
 * copies the customer, license, subscription type and account category strings into SyncSettings.
 * Required keys are read with getJSONObject and getLong, which throw JSONException when a key is
 * absent; the optional strings use optString, which yields an empty string for a missing key.
 */
package com.telteno.mobile.backend.media;

import com.telteno.mobile.sync.util.SyncSettings;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountResponse {

	private final AccountDetails info;

	public AccountResponse(final JSONObject json, final long serverTimeMillis) throws ParseException, JSONException {
		info = new AccountDetails();
		final JSONObject usageObj = json.getJSONObject("usage_excluding_history");
		long trash = usageObj.getLong("trash");
		info.setTrash(trash);
		// The stored total also counts trash: for example, trash 100 and total 900 store 1000, and
		// getUsagePercent then compares that sum with the quota.
		info.setTotal(trash + usageObj.getLong("total"));
		info.setVideos(usageObj.getLong("videos"));
		info.setDocuments(usageObj.getLong("documents"));
		info.setImages(usageObj.getLong("images"));
		info.setAudio(usageObj.getLong("audio"));

		final JSONObject subInfoObj = json.getJSONObject("subscription_info");
		info.setQuota(subInfoObj.getLong("quota"));

		final String timeString = subInfoObj.optString("subscription_end_date");
		if (timeString.length() > 0) {
			info.setSubscriptionEnd(DateParser.parseDate(timeString));
		}
		info.setTimestamp(serverTimeMillis);

		String customerId = subInfoObj.optString("customer_id");
		SyncSettings.setCustomerId(customerId);
		info.setCustomerId(customerId);

		String licenseId = subInfoObj.optString("license_id");
		// An empty license_id falls back to the keycode value, and whichever results goes to both
		// SyncSettings and the details.
		if (licenseId.length() == 0) {
			licenseId = subInfoObj.optString("keycode");
		}
		SyncSettings.setLicenseId(licenseId);
		info.setLicenseId(licenseId);
		String subscriptionType = subInfoObj.optString("subscription_type");
		SyncSettings.setSubscriptionType(subscriptionType);
		info.setSubscriptionType(subscriptionType);
		String accountCategory = subInfoObj.optString("account_category");
		SyncSettings.setAccountCategory(accountCategory);
		info.setAccountCategory(accountCategory);
	}

	public final AccountDetails getInfo() {
		return info;
	}

}
