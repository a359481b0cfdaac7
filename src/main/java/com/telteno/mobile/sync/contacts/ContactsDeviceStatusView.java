/*
 * Shows one device's row: its name with a contact or message count, and then either an updating
 * label or the localized time of its last backup. setDevice copies these values from a device
 * folder and setUpdating switches the updating label. Both then redraw through updateViews. Name,
 * count and backup time are kept across view state saving in a Bundle that also wraps the
 * superclass state.
 */
package com.telteno.mobile.sync.contacts;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.mobile.backend.media.DateParser;
import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.util.ViewTint;

import java.text.DateFormat;
import java.util.Date;

public class ContactsDeviceStatusView extends LinearLayout {

	/**
	 * Keys are prefixed with the class name so that these entries stay distinct inside the saved
	 * Bundle.
	 */
	private static final String SUPER_STATE_KEY = ContactsDeviceStatusView.class.getName() + "SUPER_STATE";
	private static final String DEVICE_NAME_KEY = ContactsDeviceStatusView.class.getName() + "DEVICE_NAME";
	private static final String CONTACT_COUNT_KEY = ContactsDeviceStatusView.class.getName() + "CONTACT_COUNT";
	private static final String BACKUP_TIME_KEY = ContactsDeviceStatusView.class.getName() + "BACKUP_TIME";

	private String deviceName;
	private int contactCount;
	private Date backupTime;
	/**
	 * While true, updateViews shows the updating label in place of the backup time.
	 */
	private boolean updating;
	/**
	 * Set for the messages screen, which shows its devices with this view.
	 */
	private boolean messages;

	public ContactsDeviceStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.contacts_device, this, true);
		setOrientation(VERTICAL);
		ViewTint.tintViewDrawables((ImageView) findViewById(R.id.contactsDeviceImage), getResources());
		// Draws the initial state: with no name, no time and no update running, both text lines
		// are blank.
		updateViews();
	}
	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable(SUPER_STATE_KEY, super.onSaveInstanceState());
		// Save inner state
		bundle.putString(DEVICE_NAME_KEY, deviceName);
		// A null time is left out, so on restore the key is missing and reads as 0.
		if (backupTime != null) {
			bundle.putLong(BACKUP_TIME_KEY, backupTime.getTime());
		}
		bundle.putInt(CONTACT_COUNT_KEY, contactCount);

		return bundle;
	}
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state != null && state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			deviceName = bundle.getString(DEVICE_NAME_KEY);
			Long millis = bundle.getLong(BACKUP_TIME_KEY);
			// Bundle.getLong returns 0 for a missing key, so only a saved positive time replaces
			// backupTime.
			if (millis > 0) {
				backupTime = new Date(millis);
			}
			contactCount = bundle.getInt(CONTACT_COUNT_KEY);
			Parcelable superState = bundle.getParcelable(SUPER_STATE_KEY);
			super.onRestoreInstanceState(superState);
		} else {
			super.onRestoreInstanceState(state);
		}
	}
	/**
	 * Makes setDevice show the device's backed-up messages instead of its contacts.
	 */
	public final void showMessages() {
		messages = true;
	}
	public final void setDevice(DeviceFolder device) {
		this.deviceName = device.getName();
		// In messages mode the count and the sync time come from the message fields, so
		// showMessages must be called before setDevice.
		this.contactCount = messages ? device.getVisibleMessageCount() : device.getVisibleContactCount();
		String lastSyncContacts = messages ? device.getLastSyncMessages() : device.getLastSyncContacts();
		// A null or empty sync string leaves backupTime as it was.
		if (lastSyncContacts != null && lastSyncContacts.length() > 0) {
			this.backupTime = DateParser.parse(lastSyncContacts);
		}
		updateViews();
	}
	public final void updateViews() {
		TextView deviceNameView = (TextView) findViewById(R.id.contactsDeviceName);
		if (this.deviceName != null) {
			// For example, a device named Tablet with 12 contacts shows as "Tablet (12)".
			deviceNameView.setText(String.format("%s (%d)", deviceName, contactCount));
		} else {
			deviceNameView.setText("");
		}
		String status;
		if (updating) {
			status = getResources().getString(R.string.AUTO_BACKUP_UPDATING_LABEL);
		} else {
			if (backupTime == null) {
				status = "";
			} else {
				Date date = backupTime;
				long time = date.getTime();
				// Medium date with short time in the default locale, inserted into the
				// updated-label format string.
				java.text.DateFormat df = DateFormat.getDateTimeInstance(
						DateFormat.MEDIUM,
						DateFormat.SHORT);
				String timeString = df.format(time);
				status = String.format(getResources().getString(R.string.AUTO_BACKUP_UPDATED_LABEL), timeString);
			}
		}
		TextView statusView = (TextView) findViewById(R.id.contactsDeviceStatus);
		statusView.setText(status);
	}
	public final void setUpdating(boolean updating) {
		this.updating = updating;
		updateViews();
	}
}
