package com.telteno.mobile.backend.media.request;

import com.telteno.mobile.backend.media.BackendErrorInfo;
import com.telteno.mobile.backend.media.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer to one job of a batch: its HTTP status and body, the error the body holds when the
 * job failed, and the item parsed from it.
 */
public final class BatchResult {
	private final int status;
	private final String body;
	private final BackendErrorInfo errorInfo;
	private Object item;

	BatchResult(int status, String body) {
		this.status = status;
		this.body = body;
		BackendErrorInfo info = null;
		if (!isSuccessful() && body != null && body.trim().startsWith("{")) {
			try {
				info = BaseRequest.parseErrorInfo(new JSONObject(body));
			} catch (JSONException e) {
				info = null;
			}
		}
		errorInfo = info;
	}

	public final boolean isSuccessful() {
		return status >= 200 && status < 300;
	}

	/**
	 * @return the service's error code of a failed job (e.g. 115 not found), 0 when it gave none
	 */
	public final int getCode() {
		return errorInfo == null ? 0 : errorInfo.getCode();
	}

	/**
	 * @return the error message of a failed job, or null
	 */
	public final String getMessage() {
		return errorInfo == null ? null : errorInfo.getDescription();
	}

	public final BackendErrorInfo getErrorInfo() {
		return errorInfo;
	}

	/**
	 * @return the job's response body, or null
	 */
	public final String getBody() {
		return body;
	}

	public final Object getItem() {
		return item;
	}

	public final void setItem(Object item) {
		this.item = item;
	}
}
