package com.telteno.mobile.backend.request;

/**
 * HTTP verbs of the requests; the constant's name is sent as the verb.
 */
public enum HttpMethod {
	GET,
	POST,
	PUT,
	DELETE
}
