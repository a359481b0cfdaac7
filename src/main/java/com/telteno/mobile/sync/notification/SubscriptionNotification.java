/*
 * Builds a notification warning that a subscription is expired or about to expire. The message is
 * chosen once, at construction, by comparing the two dates. Tapping it opens the subscription
 * dialog, which receives that message and both dates.
 */
package com.telteno.mobile.sync.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.telteno.mobile.sync.DialogActivity;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.dialogs.SubscriptionNagDialogFragment;
import com.telteno.mobile.sync.util.Logger;

import java.util.Date;

/**
 * Notification about subscription possibly running out.
 */
public final class SubscriptionNotification extends BaseNotification
{
    private final Date currentDate;
    private final Date expiryDate;

    public SubscriptionNotification(Date currentDate, Date expiryDate)
    {
        super();
        this.currentDate = currentDate;
        this.expiryDate = expiryDate;
        Context context = SyncApplication.getAppContext();

        // Date.before is strict, so an expiry equal to the current date still counts as running
        // out, not expired.
        if(expiryDate.before(currentDate))
        {
            text = context.getString(R.string.SUBSCRIPTION_EXPIRED_NOTIFICATION);
            Logger.log("TAG", "Subscription has expired at: " + expiryDate.toString());
        }
        else
        {
            text = context.getString(R.string.SUBSCRIPTION_RUNNING_OUT_OF_LABEL);
        }
    }

    @Override
    protected final PendingIntent getContentIntent(Context context)
    {
        Intent intent = DialogActivity.createSubscriptionNagIntent(context);
        intent.putExtra(SubscriptionNagDialogFragment.EXTRA_MESSAGE, getText());
        // Both dates are passed as milliseconds since the epoch; the receiving dialog has to
        // rebuild them from these longs.
        intent.putExtra(SubscriptionNagDialogFragment.EXTRA_SERVER_DATE, currentDate.getTime());
        intent.putExtra(SubscriptionNagDialogFragment.EXTRA_EXPIRATION_DATE, expiryDate.getTime());
        
        return PendingIntent.getActivity(context, 0, intent, 0);
    }
}
