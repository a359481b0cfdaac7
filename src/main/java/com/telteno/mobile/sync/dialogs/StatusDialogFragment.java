/*
 * Shows a small status popup: either an offline notice with a title and message or, through
 * QuotaStatusDialogFragment, the quota summary. The static show methods dismiss whatever dialog is
 * under the shared tag and then show a new one. onCreateView inflates the layout from
 * getLayoutResId(), lets fillViews populate it, then positions and animates the window and hands
 * taps on the layout to StatusDismissClickListener. Subclasses change the content by overriding
 * those two hooks.
 */
package com.telteno.mobile.sync.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.offline.OfflineState;

public class StatusDialogFragment extends DialogFragment {
    /**
     * Title and text are static, so the private constructor overwrites them for every instance;
     * the last showOfflineStatus call decides what any offline dialog displays, including one
     * recreated through the public constructor.
     */
    private static String title = "?";
    private static String text = "?";
    private static final String STATUS_DIALOG_TAG = "SyncStatusDialog";
    private static StatusDialogFragment currentDialog;

    public StatusDialogFragment() {
    }

    private StatusDialogFragment(String title, String text) {
        this.title = title;
        this.text = text;
    }
    
    @Override
    public final void onCreate(Bundle bundle)  {
        super.onCreate(bundle);
        setStyle(2, 0);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
        View statusLayout = inflater.inflate(getLayoutResId(), container);

        ImageView triangleImage = (ImageView) statusLayout.findViewById(R.id.status_triangle);
        // The triangle is optional, so layouts without it are left alone.
        if (triangleImage != null) {
            triangleImage.setColorFilter(getResources().getColor(R.color.C4));
        }
        // Runs on the freshly inflated layout before the window is set up, so subclasses fill
        // their views here.
        fillViews(statusLayout);

        getDialog().getWindow().setGravity(83);
        statusLayout.startAnimation(AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.status_dialog_anim));
        // A touch outside the dialog cancels it.
        getDialog().setCanceledOnTouchOutside(true);
        statusLayout.setOnClickListener(new StatusDismissClickListener(this));
        return statusLayout;
    }

    /**
     * Both views are optional; the default layout gets the static title and text, while
     * QuotaStatusDialogFragment overrides this method without reading them.
     */
    protected void fillViews(View statusLayout) {
        TextView titleView = ((TextView)statusLayout.findViewById(R.id.status_title));
        if (titleView != null) {
            titleView.setText(title);
        }
        TextView statusText = ((TextView)statusLayout.findViewById(R.id.status_text));
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    protected int getLayoutResId() {
        return R.layout.status_dialog;
    }

    /**
     * Both show methods use STATUS_DIALOG_TAG, and any fragment already under it gets dismiss() before
     * the new one is shown. An IllegalStateException from show after the state is saved is
     * ignored.
     */
    public static void showOfflineStatus(FragmentActivity fragmentActivity) {
        dismissCurrent(fragmentActivity);
        String statusMessage = fragmentActivity.getString(R.string.OFFLINE_NOTIFICATION_MESSAGE);
        String notificationTitle = OfflineState.getNotificationTitle(fragmentActivity.getApplicationContext());
        StatusDialogFragment dialog = new StatusDialogFragment(notificationTitle, statusMessage);
        currentDialog = dialog;
        try {
            dialog.show(fragmentActivity.getSupportFragmentManager(), STATUS_DIALOG_TAG);
        } catch (IllegalStateException e) {
            
        }
    }

    public static void showQuotaStatus(FragmentActivity fragmentActivity) {
        dismissCurrent(fragmentActivity);
        // The quota dialog uses the public constructor, so the static title and text are left as
        // they were.
        QuotaStatusDialogFragment dialog = new QuotaStatusDialogFragment();
        currentDialog = dialog;
        try {
            dialog.show(fragmentActivity.getSupportFragmentManager(), STATUS_DIALOG_TAG);
        } catch (IllegalStateException illegalStateException) {
            
        }
    }
    
    private static void dismissCurrent(FragmentActivity fragmentActivity) {
        // Looks up whatever fragment is under the shared tag, so an offline dialog and a quota
        // dialog replace each other.
        DialogFragment olddialog = (DialogFragment) fragmentActivity.getSupportFragmentManager().findFragmentByTag(STATUS_DIALOG_TAG);
        if (olddialog != null) {
            olddialog.dismiss();
        }
    }
    
}
