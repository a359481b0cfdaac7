/*
 * Settings screen with two checkboxes backed by SyncSettings. The roaming box is inverted: checked
 * means roaming is not allowed, while the Wi-Fi box is checked when only Wi-Fi is allowed. Every
 * change is saved and followed by an offline state update broadcast.
 */
package com.telteno.mobile.sync;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.telteno.mobile.sync.util.SyncSettings;

import junit.framework.Assert;

public class NetworkSettingsActivity extends FragmentActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.network_settings);

        findViewById(R.id.networkSettingsUpButton).setOnClickListener(this);

        CheckBox roamingCheckbox = (CheckBox)findViewById(R.id.networkSettingsRoamingCheckbox);
        // The checked state is set before the listener is attached, so showing the stored values
        // saves nothing and sends no broadcast.
        roamingCheckbox.setChecked(!SyncSettings.isRoamingAllowed());
        roamingCheckbox.setOnCheckedChangeListener(this);

        CheckBox wifiCheckbox = (CheckBox)findViewById(R.id.networkSettingsWifiCheckbox);
        wifiCheckbox.setChecked(SyncSettings.isWifiOnly());
        wifiCheckbox.setOnCheckedChangeListener(this);

        View poweredByLogo = findViewById(R.id.poweredByLogo);
        if(!getResources().getBoolean(R.bool.BOOL_SHOW_POWERED_BY_LOGO)) {
            poweredByLogo.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.networkSettingsUpButton:
            finish();
                break;
            default:
            // Any other view fails the assertion, which throws junit's AssertionFailedError.
            Assert.assertTrue("Unhandled onClick event", false);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.networkSettingsRoamingCheckbox:
                // A checked roaming box stores roaming as not allowed.
                if (isChecked) {
                    SyncSettings.setRoamingAllowed(false);
                } else {
                    SyncSettings.setRoamingAllowed(true);
                }
                break;
            case R.id.networkSettingsWifiCheckbox:
                if (isChecked) {
                    SyncSettings.setWifiOnly(true);
                } else {
                    SyncSettings.setWifiOnly(false);
                }
                break;
            default:
                Assert.assertTrue("Unhandled onCheckedChanged event", false);
                break;
        }
        // Broadcast through the application context after each saved change of either box.
        final Intent stateChangeIntent = new Intent("com.telteno.mobile.sync.offline.OfflineState.OFFLINE_UPDATE_STATE");
        SyncApplication.getAppContext().sendBroadcast(stateChangeIntent);
    }
}
