/*
 * Holds a static table indexed by DevicePlatform ordinal that gives 1 for facebook, 2 for dropbox,
 * 3 for google_picasa and 0 for every other platform.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.backend.devicefolder.DevicePlatform;

/** Switch table mapping DevicePlatform constants to case numbers. */
final class ServiceTypeSwitchMap {
	static final int[] $SwitchMap$com$telteno$mobile$backend$media$service$ServiceType = new int[DevicePlatform.values().length];

	static {
		// Each entry has its own try, so a constant missing at run time raises a NoSuchFieldError
		// that is swallowed and leaves only that slot at 0.
		try {
			$SwitchMap$com$telteno$mobile$backend$media$service$ServiceType[DevicePlatform.facebook.ordinal()] = 1;
		}
		catch (final NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$telteno$mobile$backend$media$service$ServiceType[DevicePlatform.dropbox.ordinal()] = 2;
		}
		catch (final NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$telteno$mobile$backend$media$service$ServiceType[DevicePlatform.google_picasa.ordinal()] = 3;
		}
		catch (final NoSuchFieldError ex) {
		}
	}
}
