/*
 * Shows a menu of actions for the items currently selected in the app registry. onCreate reads the
 * selection, derives two flags from the items and fills actions with MenuOption entries;
 * onCreateDialog then turns each entry into a clickable row. Each option's runnable is given this
 * fragment, and listeners such as DeleteConfirmListener read its selectedItems when the user
 * answers.
 */
package com.telteno.mobile.sync.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.mobile.backend.media.ContentMedia;
import com.telteno.mobile.backend.devicefolder.DeviceFolder;
import com.telteno.mobile.sync.MainActivity;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.database.SyncDatabase;
import com.telteno.mobile.sync.offline.OfflineState;
import com.telteno.mobile.sync.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * Builds its option list once in onCreate(Bundle) from the current selection and renders it in
 * onCreateDialog. Rows appear in the order options are added.
 */
public class MoreOptionsDialogFragment extends DialogFragment {
    private LinearLayout itemsLayout;
    /**
     * Package-visible so the action listeners can read it; it is reloaded from the registry in
     * both onCreate and onCreateDialog.
     */
    Set selectedItems;
    /**
     * Holds MenuOption entries in display order; it is filled only in onCreate and read in
     * onCreateDialog.
     */
    private final ArrayList actions = new ArrayList();
    /**
     * Sent as a broadcast by DeleteConfirmListener when a delete is confirmed.
     */
    public static final String DELETE_SELECTED_ACTION = MoreOptionsDialogFragment.class.getName() + "_FILE_DELETION_SELECTED";
    public static final String OPEN_WITH_SELECTED_ACTION = MoreOptionsDialogFragment.class.getName() + "_OPEN_WITH_SELECTED";

    /**
     * With a MainActivity the runnable is wrapped and queued on it, to run once the actions menu has
     * closed. Otherwise it runs at once, and a null runnable is skipped.
     */
    static void runAction(MoreOptionsDialogFragment fragment, FragmentActivity activity, Runnable runnable) {
        if (activity != null && activity instanceof MainActivity) {
            ((MainActivity) activity).queueAction(new RunnableCallbackAdapter(fragment, runnable), true);
        } else if (runnable != null) {
            runnable.run();
        }
    }

    public static void show(FragmentActivity fragmentactivity) {
        MoreOptionsDialogFragment moreoptionsdialogfragment = new MoreOptionsDialogFragment();
        try {
            // Showing after the activity has saved its state throws IllegalStateException; the
            // exception is logged and the menu is simply not shown.
            moreoptionsdialogfragment.show(fragmentactivity.getSupportFragmentManager(), "MoreOptionsDialogFragment");
        } catch (IllegalStateException e) {
            Logger.log("MoreOptionsDialogFragment", "Tried to display more actions past onSaveInstanceState, ignoring.");
        }
    }

    private Set getSelectedItems() {
        return SyncApplication.getRegistry().getSelectedItems(((SyncApplication)getActivity().getApplication()).getPrimaryDatabase());
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        selectedItems = getSelectedItems();
        // Number of selected items the registry counts as in a collection; it decides which branch
        // of options below applies.
        int itemsInCollectionCount = SyncApplication.getRegistry().getSelectedCollectionCount();
        boolean isOnlyCloudItems = false;
        boolean isVersionOnly = false;
        // Each flag turns true as soon as any one item qualifies and never turns back, so one
        // cloud-folder item or one item with a version time is enough to change the menu.
        for (ContentMedia media : (Set<ContentMedia>) selectedItems) {
            // Items whose folder lookup returns null do not set the cloud flag.
            DeviceFolder devicefolder = SyncDatabase.getDeviceByFolder(media.devicePath);
            if (devicefolder != null && devicefolder.isCloudFolder()) {
                isOnlyCloudItems = true;
            }
            isVersionOnly = media.hasVersionTime() || isVersionOnly;
        }

        // Collection branch: Remove collection is offered only when every selected item is in a
        // collection, e.g. 3 of 3; with 2 of 3 no option is added and the fragment dismisses
        // itself.
        if (itemsInCollectionCount > 0) {
            // collection only options
            if (itemsInCollectionCount == selectedItems.size()) {
                actions.add(new MenuOption(this, getString(R.string.ACTION_REMOVE_COLLECTION_ANDROID), new RemoveCollectionRunnable(this)));
            }
        } else {
            SyncApplication.isFeatureTwoAlwaysOn();
            actions.add(new MenuOption(this, getString(R.string.ACTION_ADD_TO_COLLECTION), new AddToCollectionRunnable(this)));

            if (isVersionOnly) {
                actions.add(new MenuOption(this, getString(R.string.ACTION_REMOVE_FROM_THIS_COLLECTION), new RemoveFromCollectionRunnable(this)));
            }

            // Delete is left out when any item is in a cloud folder or has a version time.
            if (!isOnlyCloudItems && !isVersionOnly) {
                actions.add(new MenuOption(this, getString(R.string.ACTION_DELETE_TITLE_ANDROID), new DeleteConfirmRunnable(this)));
            }

            actions.add(new MenuOption(this, getString(R.string.ACTION_DOWNLOAD_TITLE), false, new DownloadSelectedRunnable(this)));

            // Open with needs exactly one selected item.
            if (selectedItems != null && 1 == selectedItems.size()) {
                actions.add(new MenuOption(this, getString(R.string.OPEN_WITH), true, new OpenWithRunnable(this)));
            }
        }

        // When no option qualifies the list is empty, and dismissAllowingStateLoss() is called.
        if (actions.size() <= 0) {
            dismissAllowingStateLoss();
        }

    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle)  {
        ContextThemeWrapper contextthemewrapper = new ContextThemeWrapper(getActivity(), R.style.DIALOG_THEME);
        View view = LayoutInflater.from(contextthemewrapper).inflate(R.layout.selection_dialog, null);
        // The selection is re-read here, but the options were built from the one read in onCreate,
        // so the rows reflect the earlier selection while the listeners see this later one.
        selectedItems = getSelectedItems();
        itemsLayout = (LinearLayout) view.findViewById(R.id.selectionDialogLayout);
        int i = getResources().getDimensionPixelSize(R.dimen.PADDING_DIM) * 2;
        LayoutInflater layoutinflater = LayoutInflater.from(contextthemewrapper);
        // Tracks the first row so that dividers go only between rows: three options give three
        // rows and two dividers.
        boolean bool = true;
        for (Iterator iterator = actions.iterator(); iterator.hasNext();) {
            MenuOption menuoption = (MenuOption)iterator.next();
            TextView textview = new TextView(contextthemewrapper);
            textview.setLayoutParams(new android.widget.LinearLayout.LayoutParams(-1, -1));
            textview.setText(menuoption.label);
            textview.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_item_background_selector));
            textview.setPadding(i, i, i, i);
            textview.setOnClickListener(new OptionClickListener(this, menuoption));
            // While offline, an option whose closeOnSelect is false is shown disabled; all other
            // options stay clickable.
            if (OfflineState.isOffline() && !menuoption.closeOnSelect) {
                textview.setEnabled(false);
            } else {
                textview.setEnabled(true);
            }
            if (bool) {
                bool = false;
            } else {
                layoutinflater.inflate(R.layout.divider, itemsLayout, true);
            }
            itemsLayout.addView(textview);
        }
        return (new android.app.AlertDialog.Builder(contextthemewrapper)).setView(view).create();
    }

}
