/*
 * Checks that the Play Store package offers a billing service and that a Google account exists. If
 * both hold, it reuses the IabUIHelper fragment tagged "IabUiHelper" or adds a new one, with
 * IapBillingObserver as its callback class. onStart then drives that helper through setup and
 * purchase. If the service is missing, a dialog closes the activity. If the account is missing,
 * the user is offered the add-account settings screen, and its outcome returns through
 * onActivityResult.
 */
package com.telteno.mobile.sync.iap;

import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.telteno.billing.v3.IabUIHelper;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncDialog;
import com.telteno.mobile.sync.SyncDialog.SyncDialogListener;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.List;

/**
 * Launch all the in-app purchase process related Activity.
 * 
 */
public class IapActivity extends FragmentActivity
{
	/**
	 * Holds this activity so that the anonymous dialog listeners can hand it to SyncDialog.
	 */
	FragmentActivity activity; 
	
	private static final String TAG = "IapActivity";

	/**
	 * Marks results from the add-account screen, so onActivityResult keeps them apart from results
	 * that go to the billing helper.
	 */
	private static final int CONFIGURE_GOOGLE_ACCOUNT_REQUEST = 100;
	private IabUIHelper billingHelper;
	
	private String serviceUrl;
	private String appId;
	private String deviceId;
	private String userId;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		activity = this;

		setContentView(R.layout.iap);

		View button = findViewById(R.id.iapUpButton);
        
        button.setOnClickListener(new FinishOnClickListener(this));
        
        final View poweredByLogo = findViewById(R.id.poweredByLogo);
        
        final Resources res = getResources();
        
        if (!res.getBoolean(R.bool.BOOL_SHOW_POWERED_BY_LOGO)) {
        	poweredByLogo.setVisibility(View.INVISIBLE);
        }

		final FragmentManager fm = getSupportFragmentManager();
		// After the activity is recreated, the fragment manager still has the helper under this
		// tag, so looking it up first avoids adding a second one.
		billingHelper = (IabUIHelper) fm.findFragmentByTag("IabUiHelper");

		serviceUrl = res.getString(R.string.HOST_IAPS) + "/inapp/v1/app";
		appId = res.getString(R.string.ANDROID_IAPS_APP_ID);
		
		deviceId = SyncSettings.getDeviceId();
		userId = SyncSettings.getUserId();

		Logger.debug(TAG, serviceUrl + "/" + appId);

		boolean error = false;

		// Starting the process requires:
		// - Proper installation of billing service
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");

		// A null list and an empty list both set error, and both lead to the no-billing-service
		// dialog below.
		List<ResolveInfo> list = getPackageManager().queryIntentServices(intent, 0);

		if (list == null)
		{
			Logger.error(TAG, "Services not found");

			error = true;
		}
		else if (!list.isEmpty())
		{
			Logger.debug(TAG, "Play store found");
		}
		else
		{
			Logger.error(TAG, "Play store not found");

			error = true;
		}

		if (!error)
		{
			// The account check runs only when the service was found, so the last else branch
			// means a service exists but no account does.
			error = !hasGoogleAccount();
		}

		if (!error)
		{
			if (billingHelper == null)
			{
				billingHelper = IabUIHelper.newInstance(
						serviceUrl, 
						appId, 
						userId, 
						IapBillingObserver.class,
						deviceId);

				// The same tag is used for the lookup above, which is how a recreated activity
				// finds this helper again.
				fm.beginTransaction().add(billingHelper, "IabUiHelper").commit();
			}
		}
		else if (list == null || list.isEmpty())
		{
			final String title  = res.getString(R.string.PURCHASE_FAILED_NO_BILLING_SERVICE);
			final String msg    = res.getString(R.string.PURCHASE_CHECK_PLAY_APP);
			
			SyncDialog.showOptionalTitleDialog(
					this,
					String.valueOf(System.currentTimeMillis()),
					title, 
					msg,
					new SyncDialogListener()
					{
						@Override
						public void onDialogResult(final int dialogId)
						{
							finish();
						}
					});
		}
		else
		{
			final String title  = res.getString(R.string.PURCHASE_GOOGLE_ACCOUNT_NOT_CONFIGURED_TITLE);
			final String msg    = res.getString(R.string.PURCHASE_ADD_GOOGLE_ACCOUNT);
			
			SyncDialog.showTwoButtonDialog(
			        activity,
			        String.valueOf(System.currentTimeMillis()),
			        title, 
			        msg, 
			        res.getString(R.string.CONFIGURE_BUTTON_TITLE), 
			        res.getString(R.string.CANCEL_ITEM_LABEL), 
			        new SyncDialog.SyncDialogListener() {

			    @Override
			    public void onDialogResult(final int button) {
			        if (button == DialogInterface.BUTTON_POSITIVE) {
			            try {
			                final Intent i = new Intent(
			                        Settings.ACTION_ADD_ACCOUNT);
			                // The outcome arrives in onActivityResult with request code 100.
			                startActivityForResult(i,
			                        CONFIGURE_GOOGLE_ACCOUNT_REQUEST);
			            }
			            catch (final ActivityNotFoundException e) {
			                Logger.warn("IapActivity", "", e);
			                SyncDialog.showDialog(activity, "", res
			                        .getString(R.string.ERROR_NO_SUITABLE_PICKER));
			            }
			        }
			        else {
			            finish();
			        }
			    }
			});
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		Logger.debug(TAG, "onStart");

		// The helper is only set when it was found by tag or created after both checks passed. On
		// every start, the calls run in order: setup, purchase, refresh, then launch.
		if (billingHelper != null)
		{
			billingHelper.startSetup(serviceUrl);
			billingHelper.startPurchase(appId);
			billingHelper.refresh();
			
			billingHelper.launchPurchase("");
		}
	}

	@Override
	protected void onDestroy()
	{
		if (billingHelper != null)
		{
			Logger.debug(TAG, "Dispose IAB helper");

			// The reference is cleared after dispose, so this block runs at most once per helper.
			billingHelper.dispose();
			billingHelper = null;
		}

		super.onDestroy();
	}

	private boolean hasGoogleAccount()
	{
		AccountManager am = AccountManager.get(this);

		// True when at least one account of type "com.google" exists.
		return am.getAccountsByType("com.google").length != 0;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Logger.debug(TAG, "onActivityResult: req.code: " + requestCode + ", res.code: " + resultCode);

		if (requestCode == CONFIGURE_GOOGLE_ACCOUNT_REQUEST)
		{
			// Returned from picker, see if account was configured
			if (!hasGoogleAccount())
			{
				finish();
			}
		}
		else
		{
			// Every other request code is passed to the helper.
			if (billingHelper != null)
			{
				billingHelper.handleActivityResult(requestCode, resultCode, data);
			}
		}
	}
}
