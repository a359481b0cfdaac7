/*
 * Delivery modes that decide which format name and URL scheme a stream entry must carry.
 */
package com.telteno.mobile.sync.stream;

public enum DeliveryMethod {
	PROGRESSIVE, LIVE
}
