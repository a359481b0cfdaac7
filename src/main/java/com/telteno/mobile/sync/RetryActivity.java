/*
 * Shows a retry screen chosen by the launching intent's action. The connectivity-check action
 * reflects the current network policy (mobile data blocked, roaming blocked, or else the plain
 * retry view) and keeps a connectivity receiver registered. The plain retry action shows the
 * intent's title and description. Every view posts a RetryRunnable 1.5 seconds later, with at most
 * one pending at a time through retryTask. enableMobileData and enableRoaming change the network
 * settings and redraw.
 */
package com.telteno.mobile.sync;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class RetryActivity extends FragmentActivity
{

    private TextView titleView;
    private TextView descriptionView;
    private Button firstButton;
    private Button secondButton;
    /**
     * RetryReceivers keyed by broadcast action, at most one per action. All are unregistered in
     * onDestroy.
     */
    private final LinkedHashMap receivers = new LinkedHashMap();
    private final Handler handler = new Handler();
    private final android.view.View.OnClickListener retryClickListener = new RetryCancelListener(this);
    /**
     * Pending delayed runnable, or null. isActionEnabled is true only while it is null.
     */
    Runnable retryTask;

    public RetryActivity()
    {
    }

    final void handleReceivedIntent(Intent intent)
    {
        // Only a connectivity change arriving at a connectivity-check screen redraws; other
        // combinations are ignored.
        String s = getIntent().getAction();
        String s1 = intent.getAction();
        if(s.equals("com.telteno.mobile.sync.RetryActivity.RETRY_WITH_CONNECTIVITY_CHECK_ACTION") && s1.equals("android.net.conn.CONNECTIVITY_CHANGE"))
            showConnectionState();
    }

    final boolean isActionEnabled()
    {
        return retryTask == null;
    }

    final void enableMobileData()
    {
        SyncSettings.setWifiOnly(false);
        showConnectionState();
    }

    final void enableRoaming()
    {
        SyncSettings.setRoamingAllowed(true);
        showConnectionState();
    }

    final void retryConnection()
    {
        // Clearing the reference makes isActionEnabled true again.
        retryTask = null;
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.retry);
        titleView = (TextView)findViewById(R.id.retry_title);
        descriptionView = (TextView)findViewById(R.id.retry_description);
        firstButton = (Button)findViewById(R.id.retry_first_button);
        secondButton = (Button)findViewById(R.id.retry_second_button);
        View view = findViewById(R.id.poweredByLogo);
        if(!getResources().getBoolean(R.bool.BOOL_SHOW_POWERED_BY_LOGO))
            view.setVisibility(4);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        String s = getIntent().getAction();
        if(s.equals("com.telteno.mobile.sync.RetryActivity.RETRY_WITH_CONNECTIVITY_CHECK_ACTION"))
        {
            showConnectionState();
            // onResume runs again after each pause, so the map check stops a second receiver from
            // being registered for the same action.
            if(!receivers.containsKey("android.net.conn.CONNECTIVITY_CHANGE"))
            {
                RetryReceiver retryreceiver = new RetryReceiver(this, "android.net.conn.CONNECTIVITY_CHANGE");
                retryreceiver.register();
                receivers.put("android.net.conn.CONNECTIVITY_CHANGE", retryreceiver);
            }
        } else
        if(s.equals("com.telteno.mobile.sync.RetryActivity.RETRY_ACTION"))
            showRetryView();
        else
            Logger.error("RetryActivity", (new StringBuilder("Invalid action: ")).append(s).toString());
    }

    @Override
    protected void onDestroy()
    {
        // The pending retry is removed from the handler before the receivers are unregistered.
        cancelScheduledRetry();
        if(!receivers.isEmpty())
        {
            for(Map.Entry entry : (Set<Map.Entry>)receivers.entrySet())
                ((RetryReceiver)entry.getValue()).unregister();

            receivers.clear();
        }
        super.onDestroy();
    }

    final void showConnectionState()
    {
        SyncAvailability networkpolicy = SyncApplication.getNetworkPolicy();
        // Both blocked states fall back to the NEED_CONNECTION text when the intent has no
        // description. Each gives its second button the shared retryClickListener.
        if(networkpolicy.equals(SyncAvailability.RADIO_DISABLED))
        {
            String s1 = getIntent().getStringExtra("com.telteno.mobile.sync.RetryActivity.RETRY_DESCRIPTION");
            if(s1 == null)
                s1 = getString(R.string.NEED_CONNECTION);
            titleView.setText(R.string.CONNECTION_BLOCKED_MOBILE_DATA);
            descriptionView.setText(s1);
            firstButton.setText(R.string.CONNECTION_BLOCKED_ENABLE_MOBILE_DATA);
            firstButton.setOnClickListener(new RetryMobileDataListener(this));
            secondButton.setOnClickListener(retryClickListener);
            scheduleRetry();
        } else
        if(networkpolicy.equals(SyncAvailability.ROAMING_DISABLED))
        {
            String s = getIntent().getStringExtra("com.telteno.mobile.sync.RetryActivity.RETRY_DESCRIPTION");
            if(s == null)
                s = getString(R.string.NEED_CONNECTION);
            titleView.setText(R.string.CONNECTION_BLOCKED_ROAMING);
            descriptionView.setText(s);
            firstButton.setText(R.string.CONNECTION_BLOCKED_ENABLE_ROAMING);
            firstButton.setOnClickListener(new RetryRoamingListener(this));
            secondButton.setOnClickListener(retryClickListener);
            scheduleRetry();
        } else
        {
            // Any other policy, including a connection that has come back, shows the plain retry
            // view.
            showRetryView();
        }
    }

    private void showRetryView()
    {
        Intent intent = getIntent();
        String s = intent.getStringExtra("com.telteno.mobile.sync.RetryActivity.RETRY_TITLE");
        String s1 = intent.getStringExtra("com.telteno.mobile.sync.RetryActivity.RETRY_DESCRIPTION");
        if(s != null)
            titleView.setText(s);
        else
            titleView.setText(R.string.ACTION_RETRY_TITLE);
        if(s1 != null)
            descriptionView.setText(s1);
        else
            descriptionView.setText("");
        firstButton.setText(R.string.ACTION_RETRY_TITLE);
        firstButton.setOnClickListener(new RetryConfirmListener(this));
        secondButton.setOnClickListener(retryClickListener);
        scheduleRetry();
    }

    private void scheduleRetry()
    {
        // cancelScheduledRetry sets retryTask to null, so this runs at most once and removes the
        // earlier post before the new one.
        while(retryTask != null) 
            cancelScheduledRetry();
        retryTask = new RetryRunnable(this);
        handler.postDelayed(retryTask, 1500L);
    }

    private void cancelScheduledRetry()
    {
        if(retryTask != null)
        {
            handler.removeCallbacks(retryTask);
            retryTask = null;
        }
    }
}
