package com.telteno.mobile.sync.dialogs;

import android.support.v4.app.FragmentActivity;

import com.telteno.mobile.sync.addto.AddCompletionCallback;

final class AddToCallbackAdapter implements AddCompletionCallback {
    final AddToCollectionRunnable parent;
	AddToCallbackAdapter(final AddToCollectionRunnable p) {
        parent = p;
    }
	@Override 
    public final void onItemsAdded(final FragmentActivity mainActivity) {
    	// Once the items have been added, calls runAction with the given activity and no
    	// follow-up action.
    	MoreOptionsDialogFragment.runAction(parent.fragment, mainActivity, null);
    }
}
