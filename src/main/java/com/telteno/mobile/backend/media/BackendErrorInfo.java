package com.telteno.mobile.backend.media;

/**
 * The error a content service answered with: its numeric code (e.g. 115 not found, 125 quota
 * exceeded) and the optional description, id and type.
 */
public final class BackendErrorInfo {
	private final int code;
	private final String description;
	private final String errorId;
	private final String errorType;

	public BackendErrorInfo(int code, String description, String errorId, String errorType) {
		this.code = code;
		this.description = description;
		this.errorId = errorId;
		this.errorType = errorType;
	}

	public final int getCode() {
		return code;
	}

	/**
	 * @return the error message, or null
	 */
	public final String getDescription() {
		return description;
	}

	/**
	 * @return an id such as "oneid_token_revoked", or "" when there is none
	 */
	public final String getErrorId() {
		return errorId == null ? "" : errorId;
	}

	/**
	 * @return the error type, or null
	 */
	public final String getErrorType() {
		return errorType;
	}

	@Override
	public final String toString() {
		return code + (description != null ? " " + description : "");
	}
}
