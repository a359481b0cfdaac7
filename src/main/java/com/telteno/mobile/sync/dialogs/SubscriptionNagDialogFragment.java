/*
 * Builds the subscription reminder dialog from arguments holding the server time and the
 * expiration time in milliseconds. It counts whole calendar days between the two and picks the
 * title and message from that count. Both buttons go to SubscriptionNagClickListener. A static
 * NagDismissListener, set through setDismissListener, is shared by every instance and runs after a
 * button closes the dialog.
 */
package com.telteno.mobile.sync.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telteno.mobile.sync.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import junit.framework.Assert;

public class SubscriptionNagDialogFragment extends DialogFragment {
	
	private static final String CLASS_NAME = SubscriptionNagDialogFragment.class.getName();
	/**
	 * Argument keys carry the class name as a prefix so they do not clash with other extras.
	 */
	public static final String EXTRA_MESSAGE = CLASS_NAME + ".message";
	public static final String EXTRA_SERVER_DATE = CLASS_NAME + ".serverDate";
	public static final String EXTRA_EXPIRATION_DATE = CLASS_NAME + ".expirationDate";
	public static final String EXTRA_NAG_ACTION = CLASS_NAME + ".nagaction";
	public static final String EXTRA_SHOW_NAG = CLASS_NAME + ".shownag";
	/**
	 * Static, so a later setDismissListener call replaces the listener for every instance.
	 */
	static NagDismissListener dismissListener;
	
	public static void setDismissListener(NagDismissListener dl) {
		dismissListener = dl;
	}
	
	@Override
	public final Dialog onCreateDialog(final Bundle savedInstanceState) {
		// Bundle.getLong returns 0 for a missing key, which would make that date the epoch.
		final Bundle args = getArguments();
		final ContextThemeWrapper themedContext = new ContextThemeWrapper(getActivity(), R.style.DIALOG_THEME);
		final LayoutInflater inflater = LayoutInflater.from(themedContext);
	    final View layout = inflater.inflate(R.layout.subscription_status_dialog, null); 
	    final AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
	    // The server's time serves as now, not the device clock.
	    final Date now = new Date(args.getLong(EXTRA_SERVER_DATE));
	    final Date expirationDate = new Date(args.getLong(EXTRA_EXPIRATION_DATE));
	    long days = 0;
		// An expiration already in the past counts as zero days.
		if (expirationDate.before(now)) {
			days = 0;
		} else {
			Assert.assertTrue("Left value time is after right value - would mean negative return value.", expirationDate.after(now));
			final Date dateLeft = startOfDay(expirationDate);
	        final Date dateRight = startOfDay(now);
	        // Both dates are cut to midnight first, so the count is in calendar days. For example,
	        // now at 23:00 on one day and expiry at 01:00 two days later become midnight values
	        // exactly 48 hours apart, giving 2 even though only 26 hours separate them.
	        days = (dateLeft.getTime() - dateRight.getTime()) / (1000L * 60L * 60L * 24L);
		}
		String dialogTitle;
		String dialogMsg;
		// Zero days with the expiry in the past means the subscription has already expired.
		if ((0 == days) && expirationDate.before(now)) {
			dialogTitle = getString(R.string.RENEW_YOUR_SUBSCRIPTION);
			dialogMsg = getString(R.string.SUBSCRIPTION_EXPIRED_NOTIFICATION);
		} else if (1L >= days) {
			dialogTitle = getString(R.string.RENEW_YOUR_SUBSCRIPTION);
			dialogMsg = getString(R.string.SUBSCRIPTION_EXPIRES_TODAY_NOTIFICATION);
		} else {
			dialogTitle = getString(R.string.SUBSCRIPTION_ENDING);
			// The resource must contain a format specifier that accepts a long, since days is
			// passed in.
			dialogMsg = String.format(getString(R.string.SUBSCRIPTION_EXPIRE_NOTIFICATION),days);
		}
		
		final SubscriptionNagClickListener buttonListener = new SubscriptionNagClickListener(this);
	    
	    final TextView textView = (TextView) layout.findViewById(R.id.subcriptionStatusMessage);
	    textView.setText(dialogMsg);
	    
	    // One listener serves both buttons and tells them apart by the which argument.
	    final AlertDialog dialog = builder.setTitle(dialogTitle)
		    .setView(layout)
		    .setPositiveButton(getString(R.string.RENEW_YOUR_SUBSCRIPTION), buttonListener)
		    .setNegativeButton(getString(R.string.ACTION_CLOSE_TITLE), buttonListener).create();
		return dialog;
	 }
	
	// Calculates the start of day of the given date.
    private static Date startOfDay(final Date date) {
        final Calendar calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTime(date);
        // AM_PM set to AM together with the 12-hour HOUR field set to 0 gives midnight. For
        // example, 15:40 becomes 00:00 of the same day in the default time zone.
        calendar.set(Calendar.AM_PM, Calendar.AM);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
	
}
