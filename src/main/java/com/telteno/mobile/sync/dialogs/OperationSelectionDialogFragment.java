/*
 * Shows a titled list of operations passed in as fragment arguments, one row per operation id,
 * labelled either by the given strings or by looking each id up as a string resource. onCreate
 * copies the arguments into static fields, and onCreateDialog builds the rows from them and
 * records each row's id in viewOperations. A single OperationClickListener, built in the
 * constructor with this fragment, is attached to every row.
 */
package com.telteno.mobile.sync.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.mobile.sync.R;

import java.util.ArrayList;
import java.util.HashMap;

import junit.framework.Assert;

/**
 * The title, ids, strings and listener are static, so every instance shares them. The latest
 * onCreate(Bundle) or setOperationListener call wins.
 */
public class OperationSelectionDialogFragment extends DialogFragment {
    private static String title;
    /**
     * Replaced from the arguments in each onCreate; onCreateDialog calls size() on it, so the ids
     * argument has to be present.
     */
    private static ArrayList operationIds = new ArrayList();
    public static final String TITLE_ARGUMENT                    = OperationSelectionDialogFragment.class.getName() + ".TITLE_ARGUMENT";
    public static final String OPERATION_STRING_IDS_ARGUMENT     = OperationSelectionDialogFragment.class.getName() + ".OPERATION_STRING_IDS_ARGUMENT";
    public static final String OPERATION_STRINGS_ARGUMENT        = OperationSelectionDialogFragment.class.getName() + ".OPERATION_STRINGS_ARGUMENT";
    /*package*/ static OperationCallback listener = null;

    public static void setOperationListener(OperationCallback listener) {
        OperationSelectionDialogFragment.listener = listener;
    }
    /**
     * Null unless the strings argument was given; in that case labels are taken from it by index
     * instead of from resources.
     */
    private static ArrayList operationStrings = null;
    /**
     * Maps each row's TextView to its operation id; it is also checked so that an id which already
     * has a row is skipped.
     */
    final HashMap viewOperations = new HashMap();
    private final View.OnClickListener clickListener;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setStyle(0, R.style.DIALOG_THEME);
        Bundle bundle1 = getArguments();
        // getArguments() must return a bundle here, so the fragment has to be given arguments
        // before it is shown.
        title = bundle1.getString(TITLE_ARGUMENT);
        operationIds = bundle1.getIntegerArrayList(OPERATION_STRING_IDS_ARGUMENT);
        operationStrings = bundle1.getStringArrayList(OPERATION_STRINGS_ARGUMENT);

        // Labels pair with ids by index, so strings, when given, must match ids in length. Without
        // strings, each label comes from getString(id).
        if (operationStrings != null && operationIds != null)
            Assert.assertTrue(operationIds.size() == operationStrings.size());
    }
    
    public OperationSelectionDialogFragment() {
        super();
        clickListener = new OperationClickListener(this);
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle)  {
        ContextThemeWrapper contextthemewrapper = new ContextThemeWrapper(getActivity(), R.style.DIALOG_THEME);
        View view = LayoutInflater.from(contextthemewrapper).inflate(R.layout.selection_dialog, null);
        int i = getResources().getDimensionPixelSize(R.dimen.PADDING_DIM) * 2;
        LayoutInflater layoutinflater = LayoutInflater.from(contextthemewrapper);
        LinearLayout linearlayout = (LinearLayout)view.findViewById(R.id.selectionDialogLayout);
        boolean bool = true;
        // Ids are walked in order; when an id repeats, only its first occurrence gets a row, e.g.
        // ids 5, 7, 5 give two rows labelled from indexes 0 and 1.
        for(int j = 0; j < operationIds.size(); j++) {

            Integer operationId = (Integer)operationIds.get(j);
            if (viewOperations.containsValue(operationId)) continue;
            TextView textview = new TextView(contextthemewrapper);
            textview.setLayoutParams(new android.view.ViewGroup.LayoutParams(-1, -2));
            if (operationStrings != null) {
                textview.setText((CharSequence)operationStrings.get(j));
            }
            else {
                // Without strings, each id must be a valid string resource id.
                textview.setText(getString(operationId.intValue()));
            }
            textview.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_item_background_selector));
            textview.setPadding(i, i, i, i);
            // Every row shares the one listener instance.
            textview.setOnClickListener(clickListener);
            viewOperations.put(textview, operationId);
            // A divider goes before every row except the first.
            if (bool)
                bool = false;
            else
                layoutinflater.inflate(R.layout.divider, linearlayout, true);
            
            linearlayout.addView(textview);
        }
        // The title is the static value, so it comes from the most recent onCreate of any
        // instance.
        return (new android.app.AlertDialog.Builder(contextthemewrapper)).setTitle(title).setView(view).create();
    }
    
}
