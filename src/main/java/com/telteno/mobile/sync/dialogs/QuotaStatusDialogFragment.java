/*
 * Fills the status dialog layout with the account's storage quota: total, used, trash and free
 * space, each with a percentage, plus a warning or error line and a button for getting more space.
 * It keeps StatusDialogFragment's window setup and only swaps the layout and the way the views are
 * filled.
 */
package com.telteno.mobile.sync.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.mobile.backend.media.AccountDetails;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.util.StringUtils;
import com.telteno.mobile.sync.util.SyncSettings;

import java.text.DecimalFormat;
import java.util.Formatter;

public class QuotaStatusDialogFragment extends StatusDialogFragment {
    /**
     * Formats sizes with at least one integer digit and exactly two decimals.
     */
    public static final DecimalFormat SIZE_FORMAT = new DecimalFormat("##0.00");
    
    @Override
    protected final int getLayoutResId() {
        return R.layout.quota_status_dialog;
    }

    @Override
    protected final void fillViews(View view) {
        AccountDetails details = SyncSettings.getAccountDetails();

        double quota = details.getQuota();
        double spaceUsed = details.getTotal();
        double spaceOnTrashcan = details.getTrash();
        int usage = details.getUsagePercent();
        // Negative usage becomes 0, but values above 100 are kept so that the over-quota branch
        // below can see them.
        usage = Math.max(0, usage);
        // Free percent is the rest of 100, floored at 0: usage 85 gives 15, and usage 120 gives 0.
        int free = Math.max(0, (int)(100.0 - usage));
        // Trash percent is truncated toward zero: 1.5 of a quota of 10 gives 15. With a zero quota
        // the division gives NaN or infinity, which the cast turns into 0 or Integer.MAX_VALUE.
        int trash = Math.max(0, (int)(spaceOnTrashcan / quota * 100.0));
        
        TextView tv_total_space = (TextView) view.findViewById(R.id.textview_total);
        tv_total_space.setText(StringUtils.formatSize(getActivity(), (long) quota, SIZE_FORMAT));

        TextView tv_available_space = (TextView) view.findViewById(R.id.textview_used);
        Formatter quotaInUse = new Formatter();
        tv_available_space.setText(StringUtils.formatSize(getActivity(), (long) spaceUsed, SIZE_FORMAT) + quotaInUse.format(" (%d%%)", usage));
        quotaInUse.close();

        TextView tv_trashcan_space = (TextView) view.findViewById(R.id.textview_in_trash);
        Formatter quotaInTrash = new Formatter();
        tv_trashcan_space.setText(StringUtils.formatSize(getActivity(), (long) spaceOnTrashcan, SIZE_FORMAT)
                + quotaInTrash.format(" (%d%%)", trash));
        quotaInTrash.close();

        TextView tv_free_space = (TextView) view.findViewById(R.id.textview_free);
        Formatter quotaFree = new Formatter();
        // Free bytes are quota minus used and are not floored, so over quota this size is negative
        // while its percent shows 0.
        tv_free_space.setText(StringUtils.formatSize(getActivity(), (long)(quota - spaceUsed), SIZE_FORMAT)
                + quotaFree.format(" (%d%%)", free));
        quotaFree.close();

        TextView statusText = (TextView) view.findViewById(R.id.status_text);
        // Same view as tv_available_space, so the colour set below applies to the used-space line.
        TextView quotaTextView = (TextView) view.findViewById(R.id.textview_used);
        // Usage from 80 to 100 shows a warning, usage above 100 an error, and usage below 80 hides
        // the status line.
        if (usage >= 80 && usage <= 100) {
            statusText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_warning), null, null, null);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.NOTIFICATION_QUOTA_RUNNING_OUT);
            quotaTextView.setTextColor(getResources().getColor(R.color.C11));
        } else if (usage > 100) {
            statusText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_error), null, null, null);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.ERROR_USING_TOO_MUCH_CLOUD_SPACE);
            quotaTextView.setTextColor(getResources().getColor(R.color.C10));
        } else {
            statusText.setVisibility(View.GONE);
            quotaTextView.setTextColor(getResources().getColor(R.color.White));
        }
        
        String url = getResources().getString(R.string.URL_GET_MORE_SPACE);
        Button getMoreSpaceButton = (Button) view.findViewById(R.id.get_more_space_button);
        // With purchasing enabled, clicks go to QuotaBuyMoreClickListener; otherwise a non-empty
        // URL string is used, and if neither applies the button is hidden.
        if (SyncApplication.isPurchaseEnabled()) {
            getMoreSpaceButton.setOnClickListener(new QuotaBuyMoreClickListener(this));
        } else {
            if (url != null && url.length() > 0) {
                getMoreSpaceButton.setOnClickListener(new QuotaUrlClickListener(this, url));        
            } else {
                getMoreSpaceButton.setVisibility(View.GONE);
            }
        }

    }
}
