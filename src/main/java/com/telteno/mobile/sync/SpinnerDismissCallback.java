/*
 * A Refreshable whose refresh does nothing. UserLogoutHelper passes it to the logout spinner.
 */
package com.telteno.mobile.sync;

final class SpinnerDismissCallback implements Refreshable {
	@Override
	public final void refresh() {

	}
}
