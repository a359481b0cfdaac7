package com.telteno.mobile.backend.media;

import com.telteno.mobile.error.ErrorCode;

import java.io.IOException;

/**
 * A request the content services refused with an error body.
 */
public final class BackendException extends IOException {
	private static final long serialVersionUID = 1L;

	private final BackendErrorInfo errorInfo;

	/**
	 * The message is the server's description (e.g. "Token has been revoked ..."), or the code
	 * when there is none.
	 */
	public BackendException(BackendErrorInfo errorInfo) {
		super(errorInfo.getDescription() != null ? errorInfo.getDescription() : "FSIO error " + errorInfo.getCode());
		this.errorInfo = errorInfo;
	}

	public final BackendErrorInfo getErrorInfo() {
		return errorInfo;
	}

	public static ErrorCode toErrorCode(BackendException exception) {
		BackendErrorInfo info = exception.getErrorInfo();
		if ("oneid_token_revoked".equals(info.getErrorId())) {
			return ErrorCode.ERROR_TOKEN_REVOKED;
		}
		switch (info.getCode()) {
		case 104:
			return ErrorCode.ERROR_TOKEN_AND_TICKET_NOT_MATCHING;
		case 110:
		case 128:
			return ErrorCode.ERROR_ACCESS_DENIED;
		default:
			return ErrorCode.ERROR_DEFAULT;
		}
	}
}
