/*
 * Lists the backend services with fixed indexes 0 to 4; getCount returns the number of constants,
 * which is 5.
 */
package com.telteno.mobile.backend.media;

public enum ServiceType {
	ADMIN(0),
	CONTENT(1),
	DATA(2),
	TICKET(3),
	NOTIFICATION(4);

	private final int value;

	private ServiceType(int value) {
		this.value = value;
	}

	public final int getValue() {
		return value;
	}

	public static int getCount() {
		return ServiceType.values().length;
	}
}
