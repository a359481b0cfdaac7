package com.telteno.mobile.sync.util;

import java.io.IOException;

/**
 * Thrown when a file cannot be written because the storage is full.
 */
public class StorageFullException extends IOException {
	public StorageFullException(String message) {
		super(message);
	}
}
