package com.telteno.mobile.backend.oneid;

/**
 * What went wrong in a OneID exchange.
 */
public enum OneIdErrorInfo {
	NOT_AUTHORIZED,
	NO_LOGIN_OPTIONS_FROM_IDP_QUERY
}
