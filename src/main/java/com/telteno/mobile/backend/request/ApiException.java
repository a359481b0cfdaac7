package com.telteno.mobile.backend.request;

import java.io.IOException;

/**
 * A response that arrived but could not be understood.
 */
public class ApiException extends IOException {
	private static final long serialVersionUID = 1L;

	public ApiException(String message) {
		super(message);
	}
}
