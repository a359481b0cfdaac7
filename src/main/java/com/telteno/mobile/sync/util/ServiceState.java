package com.telteno.mobile.sync.util;

/**
 * The state a service broadcasts in the extra "state_extra", by name.
 */
public enum ServiceState {
	START
}
