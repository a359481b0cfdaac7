/*
 * Retained fragment that runs one in-app purchase at a time. It connects an IabHelper, a
 * PurchaseServer chosen by argument, and an observer created from a class argument. launchPurchase
 * starts the flow, and IabHelper's callbacks then move purchaseState through the product-id query,
 * the inventory query, the user's choice via selectProduct, purchase, verification and
 * consumption. Every change goes through setState so the observer sees it. onCreate must run
 * before any method that uses iabHelper or observer.
 */
package com.telteno.billing.v3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

/**
 * Runs the purchase flow as a state machine held in purchaseState. Observer calls that need a
 * resumed host are deferred with the pending flags and run in onResume().
 */
public class IabUIHelper extends Fragment implements IabListener
{

    /**
     * Copied from the "enablellog" argument in onCreate. It gates log() and is passed on to the
     * helper and the server.
     */
    private boolean          loggingEnabled;
    /**
     * Bundle key under which onSaveInstanceState stores the ordinal of the flow state.
     */
    private final String     stateKey = "state";
    private IabHelper        iabHelper;
    private UiHelperCallbacks observer;
    /**
     * Set when a flow ends while paused. onResume() clears it and calls observer.launchPurchase.
     */
    private boolean          pendingRemoveDialog;
    private boolean          pendingFinalizeDialog;
    /**
     * True only between onResume and onPause. Every observer call that needs getActivity() is
     * gated on it.
     */
    private boolean          isResumed;
    /**
     * Starts as the "payload" argument and is replaced by each accepted launchPurchase call. It is
     * sent with the purchase flow and used to extract the device's license key.
     */
    private String           developerPayload;

    /**
     * Null until the final setState(IDLE) in onCreate. dispose() resets it to IDLE.
     */
    private PurchaseFlowState purchaseState;

    /**
     * Arguments are stored under the keys that onCreate(Bundle) reads back. Type 2 selects
     * PurchaseServerV2 and logging is always on. cls must implement UiHelperCallbacks and be
     * creatable by newInstance().
     */
    public static final IabUIHelper newInstance(final String s, final String s2, final String s3, final Class cls,
            final String s4) {
        final IabUIHelper iabUIHelper = new IabUIHelper();
        final Bundle bundle = new Bundle();
        bundle.putString("url", s);
        bundle.putInt("type", 2);
        bundle.putString("appid", s2);
        bundle.putString("payload", s3);
        bundle.putSerializable("observer", cls);
        bundle.putString("oneidtoken", s4);
        bundle.putBoolean("enablellog", true);
        iabUIHelper.setArguments(bundle);
        return iabUIHelper;
    }

    /**
     * Forwards to iabHelper. Before onCreate or after dispose() it only logs an error.
     */
    public final void startSetup(final String s) {
        if (iabHelper != null) {
            iabHelper.startSetup(s);
        } else {
            Logger.error("IabUIHelper", "Iab is not yet initialized");
        }
    }

    /**
     * Uses the same null guard as startSetup.
     */
    public final void startPurchase(final String s) {
        if (iabHelper != null) {
            iabHelper.startPurchase(s);
        } else {
            Logger.error("IabUIHelper", "Iab is not yet created");
        }
    }

    /**
     * Has no null guard, so it may only be called between onCreate and dispose().
     */
    public final void refresh() {
        iabHelper.refresh();
    }

    public final Map getProductDetails(final String s) {
        // Returns null before onCreate(Bundle) has created iabHelper and after dispose().
        return iabHelper != null ? iabHelper.getProductDetails(s) : null;
    }

    @Override
    public final void onActivityCreated(final Bundle bundle) {
        super.onActivityCreated(bundle);
        // Retaining the instance keeps this fragment, with its iabHelper and flow state, across
        // activity recreation.
        setRetainInstance(true);
    }

    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // File logging turns on only if a "log" entry exists in the app's external files
        // directory. A null directory skips both checks.
        final File externalFilesDir = getActivity().getExternalFilesDir(null);
        if (externalFilesDir != null) {
            final File file = new File(externalFilesDir + "/log");
            if (file.exists()) {
                Logger.enableFileLogging(file.getPath());
                Logger.debug("IabUIHelper", file.getPath());
            } else {
                Logger.debug("IabUIHelper", "File or crash logger not set.");
            }
            if (new File(externalFilesDir + "/log").exists()) {
                Logger.enable();
            }
        }
        // Must be read before the first log() call, which checks it.
        loggingEnabled = getArguments().getBoolean("enablellog");
        log("onCreate");
        final Class cls = (Class) getArguments().getSerializable("observer");
        try {
            // The observer class needs an accessible no-argument constructor. Any failure is
            // rethrown unchecked and aborts creation.
            observer = (UiHelperCallbacks) cls.newInstance();
        } catch (final Exception ex) {
            throw new RuntimeException(ex);
        }

        developerPayload = getArguments().getString("payload");
        final String string = getArguments().getString("url");
        final int int1 = getArguments().getInt("type");
        final String string2 = getArguments().getString("appid");
        final String string3 = getArguments().getString("oneidtoken");
        PurchaseServer purchaseServer;
        // Type 1 builds FsmsPurchaseServer from the URL alone. newInstance always stores type 2.
        switch (int1) {
            case 1:
                purchaseServer = new FsmsPurchaseServer(string);
                break;
            case 2:
                purchaseServer = new PurchaseServerV2(string, string2, string3);
                break;
            default:
                throw new RuntimeException("Purchase server type is not known: " + int1);
        }
        purchaseServer.setLogEnabled(loggingEnabled);
        // The fragment is the listener, so every IabHelper result comes back through the
        // IabListener methods below.
        iabHelper = new IabHelper(getActivity(), this, purchaseServer);
        iabHelper.setLogEnabled(loggingEnabled);
        iabHelper.initialize();
        // Not null only when recreated after onSaveInstanceState.
        if (bundle != null) {
            // Restore the observer's UI for the flow state saved before recreation.
            final PurchaseFlowState stateFromString = PurchaseFlowState.values()[bundle.getInt(this.stateKey)];
            switch (stateFromString) {
                case IDLE:
                case QUERY_PRODUCT_IDS:
                case QUERY_SKUS:
                case PURCHASING:
                case VERIFYING:
                case CONSUMING:
                    observer.launchPurchase(getActivity());
                    break;
                case WAIT_USER_PRODUCT_PROMPT:
                    observer.showFragment(getFragmentManager());
                    break;
                default:
                    break;
            }
        }
        // After the UI is restored the flow restarts at IDLE, so an interrupted purchase is not
        // resumed.
        setState(PurchaseFlowState.IDLE);
    }

    public final void launchPurchase(final String developerPayload) {
        log("start");
        // Only one flow at a time: any state other than IDLE rejects the call.
        if (purchaseState != PurchaseFlowState.IDLE) {
            Logger.warning("IabUIHelper", "purchase is already in progress");
        } else {
            this.developerPayload = developerPayload;
            setState(PurchaseFlowState.QUERY_PRODUCT_IDS);
            observer.showMessageIn(0, getActivity());
            log("Get products from IAPS server");
            iabHelper.queryProductIds();
        }
    }

    @Override
    public final void onSetupFinished(final IabResult iabResult) {
        log("Setup finished");
        observer.onVerified(iabResult.isSuccess());
    }

    @Override
    public final void onQueryProductsFinished(final IabResult iabResult, final List list) {
        log("Product query finished: " + iabResult + ", products " + list);
        // junit's assertTrue throws AssertionFailedError if the callback arrives in any other
        // state.
        Assert.assertTrue(purchaseState == PurchaseFlowState.QUERY_PRODUCT_IDS);
        if (iabResult.isFailure()) {
            Logger.error("IabUIHelper", "Product query finished: " + iabResult + ", products " + list);
            setState(PurchaseFlowState.IDLE);
            if (isResumed) {
                observer.launchPurchase(getActivity());
                observer.showMessageIn(1, getActivity());
            } else {
                // No observer UI calls are made while not resumed. onResume() performs the removal later.
                pendingRemoveDialog = true;
            }
            return;
        }
        setState(PurchaseFlowState.QUERY_SKUS);
        // The product IDs from the server feed the inventory query, whose result arrives in
        // onQueryInventoryFinished.
        iabHelper.queryInventory(list);
    }

    @Override
    public final void onQueryInventoryFinished(final IabResult iabResult, final PurchaseInventory purchaseInventory) {
        log("Query inventory finished: " + iabResult);
        // A flow already reset to IDLE, for example by dispose(), makes a late inventory result a
        // no-op.
        if (purchaseState == PurchaseFlowState.IDLE) {
            Logger.error("IabUIHelper", "State idle, cancel purchase process");
        } else {
            Assert.assertTrue(purchaseState == PurchaseFlowState.QUERY_SKUS);
            if (!iabResult.isFailure()) {
                final List list = new ArrayList();
                for (final Purchase purchase : new ArrayList<Purchase>(purchaseInventory.purchasesByKey.values())) {
                    // The first subscription found ends the loop. It is verified against this
                    // device's license key, moving to PURCHASING and then VERIFYING through
                    // onVerifyStarted. In-app purchases collected before it are not consumed in
                    // this pass.
                    if (purchase.itemType.equals("subs")) {
                        final String str = Purchase.extractLicenseKey(developerPayload);
                        Logger.warning("IabUIHelper",
                                String.format("handleSubscriptionExists %s (receipt) vs. %s (this device)", Purchase.extractLicenseKey(purchase.developerPayload), str));
                        setState(PurchaseFlowState.PURCHASING);
                        onVerifyStarted();
                        iabHelper.verifyPurchase(purchase.originalJson, purchase.signature, str, new SignatureCallback(this, purchase));
                        return;
                    }
                    list.add(purchase);
                }
                // Owned in-app purchases are consumed before any new product is offered.
                if (list.size() > 0) {
                    log("We have inapp type purchases. Consuming it.");
                    setState(PurchaseFlowState.CONSUMING);
                    iabHelper.consume(list);
                    return;
                }
                // With no pending purchases, a resumed host gets the product list. No SKUs shows
                // message 2 and ends the flow; otherwise the state waits for selectProduct.
                if (isResumed) {
                    observer.launchPurchase(getActivity());
                    final List skus = purchaseInventory.getSkus();
                    if (skus.size() == 0) {
                        observer.showMessageIn(2, getActivity());
                        setState(PurchaseFlowState.IDLE);
                        return;
                    }
                    skus.size();
                    setState(PurchaseFlowState.WAIT_USER_PRODUCT_PROMPT);
                    observer.showFragmentWithSkus(getFragmentManager(), purchaseInventory.getSkus(), getTag());
                    return;
                }
            } else {
                Logger.error("IabUIHelper", "Query inventory finished: " + iabResult);
                if (isResumed) {
                    observer.launchPurchase(getActivity());
                    switch (iabResult.response) {
                        case -1011:
                            observer.showMessageIn(5, getActivity());
                            break;
                        case -1003:
                            observer.showMessageIn(3, getActivity());
                            break;
                        default:
                            observer.showMessageIn(1, getActivity());
                    }
                    setState(PurchaseFlowState.IDLE);
                    return;
                }
            }
            // Reached when paused, on both the success and failure paths: the dialog removal is
            // deferred and the flow reset.
            pendingRemoveDialog = true;
            setState(PurchaseFlowState.IDLE);
        }
    }

    public final boolean handleActivityResult(final int n, final int n2, final Intent intent) {
        // Only results for the purchase request code are handled here.
        if (n != 12345) {
            return false;
        }
        // Returns true without forwarding when no purchase is running, so the caller still treats
        // the result as handled.
        if (purchaseState != PurchaseFlowState.PURCHASING) {
            Logger.warning("IabUIHelper", "onPurchaseActivityResult is called when purchase is not in progress");
            return true;
        }
        return iabHelper.handleActivityResult(n, n2, intent);
    }

    @Override
    public final void onPurchaseFinished(final IabResult iabResult, final Purchase purchase) {
        log("Purchase finished: " + iabResult + ", purchase: " + purchase);
        // Entered from PURCHASING after the purchase activity, or from VERIFYING once verification
        // has started.
        Assert.assertTrue(purchaseState == PurchaseFlowState.PURCHASING || purchaseState == PurchaseFlowState.VERIFYING);
        if (iabResult.isFailure()) {
            Logger.error("IabUIHelper", "Purchase finished: " + iabResult + ", purchase: " + purchase);
            if (purchaseState == PurchaseFlowState.VERIFYING) {
                if (isResumed) {
                    observer.launchPurchase(getActivity());
                } else {
                    pendingRemoveDialog = true;
                }
            }
            // Message ids differ by host state. For example, -1005 shows message 7 through
            // showMessageIn when resumed, but message 4 through showMessage when paused.
            switch (iabResult.response) {
                case -1005:
                    if (isResumed) {
                        observer.showMessageIn(7, getActivity());
                    } else {
                        observer.showMessage(4);
                    }
                    break;
                case -1003:
                    if (isResumed) {
                        observer.showMessageIn(3, getActivity());
                    } else {
                        observer.showMessage(3);
                    }
                    break;
                default:
                    if (isResumed) {
                        observer.showMessageIn(1, getActivity());
                    } else {
                        observer.showMessage(2);
                    }
                    break;
            }
            // Cleared so onResume() does not show the finalize message after a failed purchase.
            pendingFinalizeDialog = false;
            setState(PurchaseFlowState.IDLE);
            return;
        }
        // Set before branching because onConsumeFinished asserts CONSUMING, including on the
        // direct call for subscriptions.
        setState(PurchaseFlowState.CONSUMING);
        if (purchase != null && purchase.itemType.equals("subs")) {
            log("Purchase type is subscription. Don't consume it.");
            // The made-up result has response 0, so it takes the success branch in
            // onConsumeFinished.
            onConsumeFinished(purchase, new IabResult(0, "Don't consume 'subs' item."));
            return;
        }
        log("Purchase successful, start consumption");
        final List list = new ArrayList();
        list.add(purchase);
        this.iabHelper.consume(list);
    }

    @Override
    public final void onConsumeFinished(final Purchase purchase, final IabResult iabResult) {
        log("onConsumeFinished: " + iabResult);
        Assert.assertTrue(purchaseState == PurchaseFlowState.CONSUMING);
        // Clearing here stops onResume() from showing the finalize message once the flow has
        // ended.
        pendingFinalizeDialog = false;
        setState(PurchaseFlowState.IDLE);
        if (isResumed) {
            observer.launchPurchase(getActivity());
        } else {
            log("activity is on background, set mPendingRemoveDialog");
            pendingRemoveDialog = true;
        }
        // Response 0 counts as success. A resumed host gets launchPurchaseFor with the SKU, a
        // paused one message 1. Other responses give message 1 when resumed or 2 when paused.
        if (iabResult.response == 0) {
            if (isResumed) {
                observer.launchPurchaseFor(getActivity(), purchase.sku);
                return;
            }
            observer.showMessage(1);
            return;
        } else if (isResumed) {
            observer.showMessageIn(1, getActivity());
            return;
        } else {
            observer.showMessage(2);
            return;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        log("onResume");
        isResumed = true;
        // When both flags are pending, the finalize message is shown before the removal call.
        if (pendingFinalizeDialog) {
            log("ShowFinalizePurchaseDialog");
            pendingFinalizeDialog = false;
            observer.showMessageIn(4, getActivity());
        }
        if (pendingRemoveDialog) {
            log("PendingRemoveDialog");
            pendingRemoveDialog = false;
            observer.launchPurchase(getActivity());
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        log("onPause");
        // Until onResume, callbacks set pending flags or use showMessage instead of calls that
        // need getActivity().
        isResumed = false;
    }

    @Override
    public final void onVerifyStarted() {
        log("onVerifyAndProvisionStarted");
        // Callers must set PURCHASING first, as onQueryInventoryFinished does before calling this
        // directly.
        Assert.assertTrue(purchaseState == PurchaseFlowState.PURCHASING);
        setState(PurchaseFlowState.VERIFYING);
        // Stays set unless onPurchaseFinished or onConsumeFinished clears it, in which case onResume()
        // shows message 4.
        pendingFinalizeDialog = true;
    }

    @Override
    public final void onSaveInstanceState(final Bundle bundle) {
        // Stores the ordinal, which onCreate(Bundle) turns back into a state by index.
        bundle.putInt(this.stateKey, purchaseState.ordinal());
    }

    public final void selectProduct(final String s, final String s2) {
        log("Product selected: " + s);
        // Valid only after onQueryInventoryFinished offered SKUs. The result returns through
        // handleActivityResult, which forwards only in PURCHASING, and then onPurchaseFinished.
        Assert.assertTrue(purchaseState == PurchaseFlowState.WAIT_USER_PRODUCT_PROMPT);
        setState(PurchaseFlowState.PURCHASING);
        observer.showText(s);
        iabHelper.launchPurchaseFlow(getActivity(), s, s2, developerPayload);
    }

    public final void dispose() {
        log("dispose");
        if (iabHelper != null) {
            iabHelper.dispose();
            // Nulling the helper makes the guarded methods log instead of calling it.
            iabHelper = null;
            // Assigned directly instead of through setState, so the observer is not told of this
            // reset.
            purchaseState = PurchaseFlowState.IDLE;
        }
    }

    /**
     * The single path for state changes, so the observer's state matches purchaseState. It needs
     * observer, so it only works after onCreate.
     */
    private void setState(final PurchaseFlowState state) {
        purchaseState = state;
        observer.setFlowState(state);
    }

    void log(final String s) {
        if (loggingEnabled) {
            Logger.debug("IabUIHelper", s);
        }
    }
}
