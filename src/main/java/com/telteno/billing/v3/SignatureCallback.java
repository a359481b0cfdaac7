package com.telteno.billing.v3;

/** Receives the result of a purchase signature verification and reports it to the IabUIHelper. */
final class SignatureCallback implements SignatureVerifier
{
    /**
     * Constructs a callback for the verification of the given purchase.
     *
     * @param iabHelper an object of the IabUIHelper class
     * @param purchase  an object of the Purchase class
     */
    SignatureCallback( IabUIHelper iabHelper, Purchase purchase )
    {
        this.iabHelper = iabHelper;
        this.purchase = purchase;
    }

    @Override
    public final void onVerified( boolean verified )
    {
        // Both outcomes call onPurchaseFinished with the same purchase. Callers must read the
        // IabResult code, 0 on success and -1003 on failure, to tell the two apart.
        if ( verified )
        {
            iabHelper.log( "Purchase signature successfully verified." );
            iabHelper.onPurchaseFinished( new IabResult( 0, "Success" ), purchase );
        }
        else
        {
            Logger.error( "IabUIHelper", "Purchase signature verification FAILED for sku " + purchase.sku );
            // The sku goes into the result message so the failed purchase can be identified.
            IabResult fail_result = new IabResult( -1003, "Signature verification failed for sku " + purchase.sku );
            iabHelper.onPurchaseFinished( fail_result, purchase );
        }
    }
    
    /** An object of the IabUIHelper class.  */
    final IabUIHelper iabHelper;
    
    /** An object of the Purchase class.  */
    private final Purchase purchase;
}
