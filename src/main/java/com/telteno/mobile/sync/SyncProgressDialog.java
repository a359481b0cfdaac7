package com.telteno.mobile.sync;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextThemeWrapper;

import com.telteno.mobile.sync.util.Logger;

import junit.framework.Assert;

/**
 * Convenience class for displaying a progress dialog with a message.
 */
public class SyncProgressDialog extends DialogFragment
{
	/** Key for the progress message. */
	protected static final String KEY_MESSAGE = "SyncProgressDialog.MESSAGE";
	
	/** Listener for the cancel callback. */
	private Refreshable listener;
	
	/**
	 * @param activity the parent activity that will handle the dialog's lifecycle. Must not be null.
	 * @param tag Dialog tag, used by the app for keeping tracked of the shown dialogs. Must not be null.
	 * @param message the message to display. Must not be null.
	 * @param refreshWhenCanceledTarget is used for passing the contextual target, which will refresh when the dialog is canceled, to the dialog. It can be null
	 */
	public static void show( FragmentActivity activity, String tag, String message, Refreshable refreshWhenCanceledTarget)
	{
		// Non-persistent variant. A null target is allowed; cancelling then triggers no refresh.
		showDialog(activity, tag, message, refreshWhenCanceledTarget, false);
	}
	
	/**
	 * Same as {@link #show}, but with the persistent flag set on the dialog.
	 */
	public static void showPersistent( FragmentActivity activity, String tag, String message, Refreshable refreshable)
	{
		showDialog(activity, tag, message, refreshable, true);
	}
	
	/**
	 * Any dialog already shown under the same tag is dismissed first, so at most one dialog per
	 * tag is shown by this path. Nothing is shown while the activity is finishing; that case is
	 * only logged.
	 */
	private static void showDialog( FragmentActivity activity, String tag, String message, Refreshable refreshable, boolean persistent)
	{
		Assert.assertNotNull(activity);
		Assert.assertNotNull(tag);
		Assert.assertNotNull(message);
		
		if (!activity.isFinishing())
		{
			SyncProgressDialog.dismissByTag(activity, tag);
			
			FragmentManager fm = activity.getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.addToBackStack(null);
			
			Assert.assertNotNull(message);
			SyncProgressDialog dialog = new SyncProgressDialog();
			dialog.setCancelable(persistent);
			// The listener is a plain field and is not put into the arguments Bundle. A fragment
			// recreated by the framework therefore has no listener, and cancelling it only does
			// the default handling.
			dialog.listener= refreshable;
			
			// The message goes into a Bundle under KEY_MESSAGE and is read back from there in
			// onCreateDialog.
			Bundle args= new Bundle();
			args.putString(KEY_MESSAGE, message);
			dialog.setArguments(args);
			
			// showing fails once the activity has saved its state
			try
			{
				dialog.show(ft, tag);
			}
			catch (IllegalStateException ise)
			{
				Logger.error("SyncProgressDialog", "Could not show dialog, actvitiy is past onSaveInstanceState.");
			}
			fm.executePendingTransactions();
		}
		else
			Logger.error("SyncProgressDialog", "Activity is finishing, not showing the dialog.");
	}
	
	/**
	 * The fragment found under the tag must be a DialogFragment, or the cast fails. An unknown tag
	 * does nothing. An IllegalStateException is logged and not rethrown.
	 */
	public static void dismissByTag(FragmentActivity activity, String tag)
	{
		Assert.assertNotNull(activity);
		Assert.assertNotNull(tag);
		
		try
		{
			FragmentManager fm = activity.getSupportFragmentManager();
			Fragment fragment = fm.findFragmentByTag(tag);
			if (fragment != null)
			{
				((DialogFragment)fragment).dismiss();
				fm.executePendingTransactions();
			}
		}
		catch (IllegalStateException ise)
		{
			Logger.error("SyncProgressDialog", ise.toString());
		}
	}
	
	/**
	 * Notifies the listener, if any, before the default cancel handling.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		// The refresh runs before the default cancel handling.
		if (listener!=null){
			listener.refresh();
		}
		super.onCancel(dialog);
	}
	
	/** Creates the progress dialog showing the stored message. */
	@Override
	public final Dialog onCreateDialog( Bundle savedInstanceState)
	{
		Bundle bundle= getArguments();
		
		// The dialog is always cancelable, and this fragment is its cancel listener, so onCancel
		// runs when the user backs out.
		ProgressDialog progressDialog= new ProgressDialog(new ContextThemeWrapper(getActivity(),R.style.DIALOG_THEME));
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(this);
		
		progressDialog.setMessage(bundle.getString(KEY_MESSAGE));
        return progressDialog;
	}
}
