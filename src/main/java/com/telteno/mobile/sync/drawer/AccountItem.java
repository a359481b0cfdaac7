/*
 * Shows the signed-in account's email under a link row in the side drawer. It builds the normal
 * link row, then fills the detail text view with the address from SyncSettings and makes that view
 * visible.
 */
package com.telteno.mobile.sync.drawer;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.util.SyncSettings;

final class AccountItem extends LinkItem
{
    final SideDrawerAdapter owner5;

    public AccountItem(SideDrawerAdapter sideDrawer)
    {
        super(sideDrawer, R.drawable.sidebar_user, R.string.SIDEBAR_ACCOUNT_TITLE);
        owner5 = sideDrawer;
    }

    /**
     * The email is read again on every call, so a changed address shows up the next time the
     * adapter rebuilds this row.
     */
    public final View createView(boolean flag)
    {
        View accountItem = super.createView(flag);
        TextView accountText = (TextView)accountItem.findViewById(R.id.side_drawer_item_detail_text);
        Context ctx = owner5.context;
        String accountEmail = SyncSettings.getAccountEmail();
        accountText.setText(accountEmail);
        accountText.setVisibility(0);
        return accountItem;
    }
}
