/*
 * Asks the backend for identity providers when started. If login methods come back, it opens
 * OperatorLoginActivity with all of them and finishes. The error broadcast receiver is registered
 * in onStart and removed in onStop, so it listens only while the activity is started. An answer
 * with no usable method is reported through SyncError.broadcastError instead of starting the
 * login.
 */
package com.telteno.mobile.sync;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.telteno.mobile.backend.login.IdpListener;
import com.telteno.mobile.backend.oneid.IdentityProvider;
import com.telteno.mobile.backend.oneid.OneIdErrorInfo;
import com.telteno.mobile.backend.oneid.OneIdException;
import com.telteno.mobile.backend.oneid.ProviderMethod;
import com.telteno.mobile.error.ErrorClass;
import com.telteno.mobile.error.SyncError;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.ScreenLayout;

public class IdPQueryActivity extends FragmentActivity implements IdpListener {

	private IdPErrorReceiver receiver = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.idpquery);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// A new receiver is made on each start, paired with the unregister in onStop.
		receiver = new IdPErrorReceiver(this);
		IntentFilter filter = new IntentFilter("com.telteno.mobile.sync.ERROR_BROADCAST");
		registerReceiver(receiver, filter);

		Logger.info("IdPQueryActivity", "Calling OneID for IdPQuery...");
		final SyncApplication application = (SyncApplication) SyncApplication.getAppContext();

		// The answer arrives through onIdps.
		application.getBackend().queryIdps((IdpListener) this);
	}

	@Override
	public void onAttachedToWindow() {
		try {
			ScreenLayout.setupSplashBackground(this);
		} catch (OutOfMemoryError err) {
			// An out-of-memory error while decoding the background is logged, and the window still
			// attaches without it.
			Logger.debug("IdPQueryActivity", "OutOfMemoryError while decoding splash screen background.");
		}
		super.onAttachedToWindow();
	}

	@Override
	protected void onStop() {
		unregisterReceiver(receiver);
		super.onStop();
	}

	/**
	 * Handle IdPQuery response and display Operator Login Activity.
	 */
	@Override
	public final void onIdps(IdentityProvider[] idps) {
		boolean loginOptions = false;
		Logger.info("IdPQueryActivity", "... OneID IdPQuery response got.");
		Intent intent = new Intent(this, OperatorLoginActivity.class);

		if (idps != null) {
			// The first pass counts methods so the array can be sized, and the second copies them
			// in provider order; for example, providers with 2 and 1 methods give an array of 3.
			int methodNumber = 0;
			// Compile all the methods into a single array
			for (IdentityProvider idp : idps) {
				methodNumber = methodNumber + idp.getMethods().length;
			}
			ProviderMethod[] methods = new ProviderMethod[methodNumber];
			int idx = 0;
			for (IdentityProvider idp : idps) {
				ProviderMethod[] provMeths = idp.getMethods();
				for (ProviderMethod pm : provMeths) {
					methods[idx] = pm;
					idx++;
				}
			}
			// The first method in the array may be null; the operator login
			// is not started in that case.
			if (methodNumber > 0) {
				if (methods[0] != null) {
					intent.putExtra("com.telteno.mobile.backend.sync.OperatorLoginActivity.PROXY_FLOW_AUTHORIZE",
							methods);
					// SINGLE_TOP reuses a login activity that is already on top instead of
					// starting another.
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					loginOptions = true;
				}
			}
		} else {
			Logger.error("IdPQueryActivity", "OneID IdPQuery response was empty.");
		}

		// Only a successful launch finishes this activity; otherwise it stays open and the error
		// is broadcast.
		if (loginOptions) {
			startActivity(intent);
			finish();
		} else {
			SyncError.broadcastError(ErrorClass.ERROR_CLASS_LOGIN_FAILED,
					new OneIdException("OneID IdPQuery response was empty.", OneIdErrorInfo.NO_LOGIN_OPTIONS_FROM_IDP_QUERY));
		}
	}

}
