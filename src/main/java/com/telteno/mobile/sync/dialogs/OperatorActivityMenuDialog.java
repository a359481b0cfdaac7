/*
 * Shows the operator menu as a dialog list with two entries, refresh and about, titled with the
 * product name. onCreate fills menuItems, and onCreateView wires the list to a MenuItemAdapter and
 * an OperatorMenuClickListener, each given this fragment.
 */
package com.telteno.mobile.sync.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;

public class OperatorActivityMenuDialog extends DialogFragment {
    private ListView menuList;
    private static final String                      TAG           = OperatorActivityMenuDialog.class.getName() + "_ood";
    /**
     * Entry order is fixed: index 0 is the refresh label and index 1 the about label.
     */
    final ArrayList                     menuItems   = new ArrayList();

    public static void show(FragmentActivity fragmentactivity) {
        OperatorActivityMenuDialog operatoractivitymenudialog = new OperatorActivityMenuDialog();
        try {
            // Showing after the activity has saved its state throws IllegalStateException, which
            // is logged with its message and otherwise ignored.
            operatoractivitymenudialog.show(fragmentactivity.getSupportFragmentManager(), TAG);
        } catch (IllegalStateException illegalstateexception) {
            Logger.log("OperatorActivityMenuDialog","Could not display dialog" +illegalstateexception.getMessage());
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // Entries are appended before super.onCreate runs. The list is per instance, so a recreated
        // fragment starts empty and gets both entries again.
        menuItems.add(getString(R.string.REFRESH));
        menuItems.add(getString(R.string.ABOUT_MENU_TITLE));
        super.onCreate(bundle);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View menulayout = inflater.inflate(R.layout.operator_menu, container);
        menuList = (ListView)menulayout.findViewById(R.id.operator_menu_list);
        menuList.setAdapter(new MenuItemAdapter(this));
        menuList.setOnItemClickListener(new OperatorMenuClickListener(this));
        // A touch outside the dialog cancels it.
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().setTitle(getString(R.string.PRODUCT_NAME));
        return menulayout;
    }
    
}
