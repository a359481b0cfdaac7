/*
 * Callback contract the billing UI helper uses to launch purchases, show messages, fragments and
 * text, report signature verification and move the purchase flow between PurchaseFlowState steps.
 */
package com.telteno.billing.v3;

import android.support.v4.app.FragmentActivity;

import java.util.List;

/** Callbacks used by the billing UI helper. */
public interface UiHelperCallbacks
{
    void launchPurchase( FragmentActivity activity );
    void launchPurchaseFor( FragmentActivity activity, final String productId );
    void showMessageIn( int resourceId, FragmentActivity fragment );
    void showMessage( int resourceId );
    void showFragment( android.support.v4.app.FragmentManager fragment );
    void showFragmentWithSkus( android.support.v4.app.FragmentManager fragment, List<SkuDetails> skus, String purchaseType );
    void showText( String text );
    void onVerified( boolean verified );
    /**
     * Takes one of the PurchaseFlowState steps, from IDLE through CONSUMING.
     */
    void setFlowState( PurchaseFlowState purchaseFlowState );
}
