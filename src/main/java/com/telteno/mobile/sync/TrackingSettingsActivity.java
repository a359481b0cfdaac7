/*
 * Screen for switching tracking on or off. The checkbox starts from the stored SyncSettings flag,
 * and each change stores the new flag and then calls applyTrackingSetting. The up button closes
 * the screen, and a boolean resource decides whether the powered-by logo is hidden.
 */
package com.telteno.mobile.sync;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.telteno.mobile.sync.util.SyncSettings;

import junit.framework.Assert;

public class TrackingSettingsActivity extends FragmentActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.tracking_settings);

		final View upButton = this
				.findViewById(R.id.trackingSettingsUpButton);
		upButton.setOnClickListener(this);

		final CheckBox enableTracking = (CheckBox) this.findViewById(R.id.trackingSettingsEnableCheckbox);
		enableTracking.setChecked(SyncSettings.isTrackingEnabled());
		// The listener is attached after setChecked, so loading the saved value does not trigger a
		// store and apply.
		enableTracking.setOnCheckedChangeListener(this);

		View poweredBy = this.findViewById(R.id.poweredByLogo);
		if (!getResources().getBoolean(R.bool.BOOL_SHOW_POWERED_BY_LOGO)) {
			// INVISIBLE keeps the logo's layout space, so the rest of the layout does not shift
			// when it is hidden.
			poweredBy.setVisibility(View.INVISIBLE);
		}

		return;
	}

	// region View.OnClickListener

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.trackingSettingsUpButton: {
			this.finish();
			break;
		}

		default:
			// Any other view id fails a JUnit assertion, which throws, so a new clickable view
			// needs its own case.
			Assert.assertTrue("Unhandled onClick event", false);
			break;

		}// switch
	}

	// endregion View.OnClickListener

	// region CompoundButton.OnCheckedChangeListener

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.trackingSettingsEnableCheckbox:

			// Both branches store the flag before calling applyTrackingSetting, so the apply step
			// runs after the new value is set.
			if (isChecked) {
				SyncSettings.setTrackingEnabled(true);
				SyncSettings.applyTrackingSetting();
			} else {
				SyncSettings.setTrackingEnabled(false);
				SyncSettings.applyTrackingSetting();
			}
			break;

		default:
			Assert.assertTrue("Unhandled onCheckedChanged event", false);
			break;
		}
	}
	// endregion CompoundButton.OnCheckedChangeListener
}
