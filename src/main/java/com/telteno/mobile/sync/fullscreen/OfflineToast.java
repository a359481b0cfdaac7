/*
 * Shows a long, vertically centred toast with a custom layout that says whether the host
 * connection is lost or restored. The wording and icon come from OfflineState.isOffline() at the
 * moment show runs, not from the broadcast that triggered it.
 */
package com.telteno.mobile.sync.fullscreen;

import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.offline.OfflineState;

/**
 * The class is abstract and has only a static method, so callers use it without creating an
 * instance.
 */
public abstract class OfflineToast {

    public static void show(FragmentActivity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.offline_toast_layout, (ViewGroup) activity.findViewById(R.id.offline_toast_root));

        // set text and icon
        TextView text = (TextView) layout.findViewById(R.id.offline_toast_text);
        ImageView icon = (ImageView) layout.findViewById(R.id.offline_toast_icon);
        // The offline check picks the icon and text as a pair, so the two always match.
        if (OfflineState.isOffline()) {
            icon.setImageResource(R.drawable.quota_offline);
            text.setText(activity.getString(R.string.HOST_CONNECTION_LOST));
        } else {
            icon.setImageResource(R.drawable.quota1);
            text.setText(activity.getString(R.string.NETWORK_CONNECTION_RESTORED_TITLE_ANDROID));
        }

        // show the toast
        Toast toast = new Toast(activity.getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
}
