/*
 * Closes the given IapActivity whenever the clicked view is tapped.
 */
package com.telteno.mobile.sync.iap;

import android.view.View;

final class FinishOnClickListener implements View.OnClickListener
{


final IapActivity activity;

FinishOnClickListener(IapActivity act)
{
activity = act;
}

@Override
public final void onClick(View view)
{
activity.finish();
}

}
