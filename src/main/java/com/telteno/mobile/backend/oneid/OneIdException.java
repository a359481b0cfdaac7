/*
 * An IOException carrying a OneIdErrorInfo kind, which toErrorCode maps to the app-wide ErrorCode.
 */
package com.telteno.mobile.backend.oneid;

import com.telteno.mobile.error.ErrorCode;

import java.io.IOException;

/**
 * A failed OneID exchange.
 */
public final class OneIdException extends IOException {
	private static final long serialVersionUID = 1L;

	/**
	 * May be null, since the constructor accepts any value; toErrorCode then yields ERROR_DEFAULT.
	 */
	private final OneIdErrorInfo errorInfo;

	public OneIdException(String message, OneIdErrorInfo errorInfo) {
		super(message);
		this.errorInfo = errorInfo;
	}

	public final OneIdErrorInfo getErrorInfo() {
		return errorInfo;
	}

	/**
	 * Maps the two known kinds to their ErrorCode by identity comparison and falls back to
	 * ERROR_DEFAULT otherwise.
	 */
	public static ErrorCode toErrorCode(OneIdException exception) {
		if (exception.getErrorInfo() == OneIdErrorInfo.NOT_AUTHORIZED) {
			return ErrorCode.ERROR_NOT_AUTHORIZED;
		} else if (exception.getErrorInfo() == OneIdErrorInfo.NO_LOGIN_OPTIONS_FROM_IDP_QUERY) {
			return ErrorCode.ERROR_NO_LOGIN_OPTIONS_FROM_IDP_QUERY;
		}
		return ErrorCode.ERROR_DEFAULT;
	}
}
