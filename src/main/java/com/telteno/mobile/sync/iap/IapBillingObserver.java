package com.telteno.mobile.sync.iap;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.telteno.billing.v3.IabUIHelper;
import com.telteno.billing.v3.PurchaseFlowState;
import com.telteno.billing.v3.SkuDetails;
import com.telteno.billing.v3.UiHelperCallbacks;
import com.telteno.mobile.analytics.AnalyticsWrapper;
import com.telteno.mobile.sync.DialogActivity;
import com.telteno.mobile.sync.R;
import com.telteno.mobile.sync.SyncApplication;
import com.telteno.mobile.sync.SyncDialog;
import com.telteno.mobile.sync.SyncDialog.SyncDialogListener;
import com.telteno.mobile.sync.SyncProgressDialog;
import com.telteno.mobile.sync.util.Logger;
import com.telteno.mobile.sync.util.StringUtils;
import com.telteno.mobile.sync.util.SyncSettings;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Receives callbacks from the billing helper and turns its numeric message and dialog ids into
 * this app's dialogs. serviceConnected and billingState are static, so all instances share them
 * and ProductListFragment reads them.
 */
public class IapBillingObserver implements UiHelperCallbacks {
	
	private static final String TAG = "IapBillingObserver";
	
	
	

	// The service has been initialized when this flag is set to true.
	static boolean serviceConnected = false;

	// State information from the purchase process. 
	// At any given moment, this contains some information on what is
	// happening.
	static PurchaseFlowState billingState;
	
	// The related activity when UI feedback is wanted. Required by some
	// dialogs. 
	FragmentActivity activity;

	// ProductId of the purchase. 
	private String purchaseId;
	/**
	 * Shared by the error dialogs. A click finishes the activity last stored in the activity
	 * field, so that field must be set first.
	 */
	private final SyncDialogListener dialogListener = new SyncDialogListener() {

		@Override
		public void onDialogResult(final int button) {
			Logger.debug(TAG, "onClick, finish activity");
			
			activity.finish();
		}
	};
	
	
	@Override
	public void showMessage(final int messageId) {
		final Context ctx = SyncApplication.getAppContext();
		final Resources res = ctx.getResources();
		
		Logger.debug(TAG, "showNotification");
		
		// Nothing is shown until showMessageIn or launchPurchaseFor has stored an activity.
		if (activity == null) {
			return;
		}
		
		String title = "";
		String msg = "";
		
		switch (messageId) {
		// purchase failed
		case 3:
			title = res.getString(R.string.PURCHASE_FAILED_TITLE_ANDROID);
			msg   = res.getString(R.string.PURCHASE_FAILED_CANNOT_PURCHASE);
			break;
			
		// no network
		case 2:
			title = res.getString(R.string.PURCHASE_FAILED_TITLE_ANDROID);
			msg   = res.getString(R.string.PURCHASE_FAILED_NO_NETWORK);
			break;
			
		// purchase cancelled
		case 4:
			Logger.debug(TAG, "notification purchase cancelled");
			activity.finish();
			
			break;
			
		// purchase complete
		case 1:
			title = res.getString(R.string.PURCHASE_PURCHASED_TITLE_ANDROID);
			msg   = res.getString(R.string.PURCHASE_PURCHASED_DESCRIPTION);
			break;

		default:
			break;
		}
		
		// A cancel (4) or an unknown id leaves msg empty, so no notification is started. A cancel
		// only finishes the activity.
		if (!StringUtils.isEmpty(msg)) {
            activity.startActivity(DialogActivity.createNotificationIntent(
                    ctx, title, msg, (ResultReceiver) null));
		
		}
		
	}

	@Override
	public void setFlowState(final PurchaseFlowState state) {
		Logger.debug(TAG, "stateChanged: " + state);
		
		billingState = state;
		
		if (billingState == PurchaseFlowState.VERIFYING) {
			
			// The purchase is flagged and the quota from before the purchase is saved on entering
			// VERIFYING. Other states only update billingState.
			SyncSettings.setPurchasePending(true);
			
			// Store the current quota while the purchase is being verified.
			
			final long totalQuota = SyncSettings.getAccountDetails().getQuota();
			Date dateTime = SyncSettings.getSubscriptionEnd();
			// A missing update date falls back to the default quota date, so the snapshot always
			// carries a date.
			if (dateTime == null) {
				dateTime = SyncSettings.getDefaultQuotaDate();
			}
			
			final QuotaSnapshot st = new QuotaSnapshot(totalQuota, dateTime);
			SyncSettings.setQuotaSnapshot(st);
		}
	}

	@Override
	public void showMessageIn(final int dialogId, final FragmentActivity act) {
		Logger.debug(TAG, "showDialog: " + dialogId);
		
		final Resources res = SyncApplication.getAppContext().getResources();

		// Stored so that later dialog clicks and showMessage have an activity to use.
		this.activity = act;
		
		String msg;
		String title;
		switch(dialogId) {
		// waiting for initialization
		case 0: {
			msg = res.getString(R.string.NOTIFICATION_PREPARING);
		
			// This progress dialog is persistent and tagged "init". launchPurchase removes it by
			// the same tag.
			SyncProgressDialog.showPersistent(
					act, "init", msg, null);
			}
			break;
		
		// store cannot be contacted
		case 5: {
			title = res.getString(R.string.PURCHASE_CANNOT_CONTACT_STORE_TITLE_ANDROID);
			msg = res.getString(R.string.PURCHASE_CANNOT_CONTACT_STORE_DESCRIPTION);
			// The current time is used as the dialog id, so dialogs shown by separate calls get
			// distinct ids.
			SyncDialog.showOptionalTitleDialog(
					act,
					String.valueOf(System.currentTimeMillis()),
					title, 
					msg,
					dialogListener);
			}
			break;
			
		// maximum quota already reached
		case 2: {
			
			title = res.getString(R.string.PURCHASE_MAXIMUM_STORAGE_SPACE_TITLE);
			msg = res.getString(R.string.PURCHASE_MAXIMUM_STORAGE_SPACE_DESCRIPTION);
			SyncDialog.showOptionalTitleDialog(
					act,
					String.valueOf(System.currentTimeMillis()),
					title, 
					msg,
					dialogListener);
			}
			break;
			
		// no network
		case 1: {
			title = res.getString(R.string.PURCHASE_FAILED_TITLE_ANDROID);
			msg = res.getString(R.string.PURCHASE_FAILED_NO_NETWORK);
			SyncDialog.showOptionalTitleDialog(
					act,
					String.valueOf(System.currentTimeMillis()),
					title, 
					msg,
					dialogListener);
			}
			break;
			
		// purchase still being verified
		case 4: {
			title = res.getString(R.string.PURCHASE_PROCESSING_TITLE_ANDROID);
			msg = res.getString(R.string.PURCHASE_PROCESSING_DESCRIPTION);
			SyncDialog.showOptionalTitleDialog(
					act,
					String.valueOf(System.currentTimeMillis()),
					title, 
					msg,
					null);
			}
			break;
			
		// close the activity
		case 7: {
			act.finish();
			break;
			}
		// purchase failed
		case 3: {
			title = res.getString(R.string.PURCHASE_FAILED_TITLE_ANDROID);
			msg = res.getString(R.string.PURCHASE_FAILED_CANNOT_PURCHASE);
			SyncDialog.showOptionalTitleDialog(
					act,
					String.valueOf(System.currentTimeMillis()),
					title, 
					msg,
					dialogListener);
			}
			break;

		default:
			break;
		};
	}
	
	@Override
	public void showFragmentWithSkus(final FragmentManager fm, final List skus, final String tag) {
		
		// skus must hold only SkuDetails, because newInstance copies them into a SkuDetails array.
		final ProductListFragment fragment = ProductListFragment.newInstance(skus, tag);

		final FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.productListContainer, fragment, "ProductListFragment");
		ft.commit();

		return;
	}
	
	@Override
	public void launchPurchase(final FragmentActivity act) {
		SyncProgressDialog.dismissByTag(act, "init");
	}

	@Override
	public void showFragment(final FragmentManager fm) {
		final ListFragment fragment = (ListFragment) fm.findFragmentByTag("ProductListFragment");

		final FragmentTransaction ft = fm.beginTransaction();
		ft.remove(fragment);
		ft.commit();

		Logger.debug(TAG, "dismissProductList");
	}
	
	@Override
	public void onVerified(final boolean success) {
		// A failed verification leaves serviceConnected unchanged, so list clicks are ignored
		// until a success is reported.
		if (success) {
			serviceConnected = true;

		} else {
			Logger.error(TAG, "Billing service could not be connected");

		}
	}

	@Override
	public void showText(final String productId) {
		Logger.debug(TAG, "purchaseStarted: " + productId);
		
		// Kept so that launchPurchaseFor can report the product to analytics. It stays null if
		// completion arrives without a start.
		purchaseId = productId;
	}
	
	@Override
	public void launchPurchaseFor(
			final FragmentActivity act,
			final String orderId) {
		Logger.debug(TAG, "purchaseComplete, orderID " + orderId);
		
		AnalyticsWrapper.trackPurchase(purchaseId);

		activity = act;
		
		final Resources res = SyncApplication.getAppContext().getResources();
		
		final String title  = res.getString(R.string.PURCHASE_PURCHASED_TITLE_ANDROID);
		final String msg    = res.getString(R.string.PURCHASE_PURCHASED_DESCRIPTION);
		SyncDialog.showOptionalTitleDialog(
				act,
				String.valueOf(System.currentTimeMillis()),
				title, 
				msg,
				new PurchaseCompletedListener(this));
	}	
	
	/**
	 * A static nested class holding an explicit parent reference. It finishes the activity that
	 * launchPurchaseFor stored just before showing the dialog.
	 */
	static private class PurchaseCompletedListener
		extends SyncDialogListener {
		
		IapBillingObserver parent;
		
		public PurchaseCompletedListener(final IapBillingObserver parent) {
		    this.parent = parent;
		}

		@Override
		public void onDialogResult(final int button) {

		    // Close activity
            Logger.debug(TAG, "onClick");
            parent.activity.finish();

		}
	};

	
	/**
	 * Dialog enabling user to select one of the available SKU's to purchase.
	 */
	@SuppressWarnings("deprecation")
    public static class ProductListFragment extends ListFragment {

		private static final String TAG = "ProductListFragment";
		
		/**
		 * @param productList List of product details 
		 * @param fragmentTag Tag of the calling fragment, the one who created this fragment.
		 * @return {@link ProductListFragment} which can be used to display product list.
		 */
		public static ProductListFragment newInstance(
				final List productList, 
				final String fragmentTag) {
			
			// Products are stored as parcelables in the arguments. caller_tag names the
			// IabUIHelper fragment that onCreateView and item clicks look up.
			final ProductListFragment productFragment = new ProductListFragment();
			final SkuDetails[] productArray = 
				(SkuDetails[]) productList.toArray(new SkuDetails[productList.size()]);
			
			final Bundle args = new Bundle();
			args.putParcelableArray("products", productArray);
			args.putString("caller_tag", fragmentTag);

			productFragment.setArguments(args);

			return productFragment;
		}

		/**
		 * Reads the arguments and creates a list of items to choose from.
		 * Only the products with more quota than the current one will be
		 * added to the list, or with the same quota when the current
		 * subscription is not continuous.
		 * 
		 * @return the list view showing the products.
		 */
		@Override
		public View onCreateView(
				final LayoutInflater inflater, 
				final ViewGroup container, 
				final Bundle savedInstanceState) {
		
			Logger.debug(TAG, "onCreateDialog");
			
			boolean serviceReady = false;
			final long currentQuota = SyncSettings.getAccountDetails().getQuota();

			final String previousType = SyncSettings.getSubscriptionType();      

			Logger.debug(TAG, "current total quota: " + currentQuota);
			Logger.debug(TAG, "current used quota: " + SyncSettings.getAccountDetails().getTotal());
			Logger.debug(TAG, "current subscription type: " + previousType);
			
			final FragmentManager fm = getFragmentManager();
			
			final Bundle arguments = getArguments();
			
			final IabUIHelper fragment = (IabUIHelper) fm.findFragmentByTag(
					arguments.getString("caller_tag"));
			
			final Parcelable[] products = arguments.getParcelableArray("products");
			
			List<SkuDetails> productList = new LinkedList<SkuDetails>();
			
			// A quota of zero or less counts as unknown. The list then stays empty and no
			// maximum-storage dialog is shown.
			if (currentQuota > 0) {
				// purchase can be executed only when quota is known

				for (final Parcelable product : products) {
					final SkuDetails newProduct = (SkuDetails) product;

					final Map<String, String> productDetails = fragment.getProductDetails(newProduct.getSku());

					// This is a break, not a continue, so the first missing details stop the scan
					// while products already added are kept. If the first product has none,
					// serviceReady stays false.
					if (productDetails == null) {
						Logger.warn(TAG, "product details received null");
						break;
					}
					// details of at least one product were received
					serviceReady = true;
					final String productTotalQuotaStr = productDetails.get("subscription_quota");
					// "\\d+" accepts only plain digits, so negative, decimal and empty quotas are
					// skipped.
					if (!productTotalQuotaStr.matches("\\d+")) {
						// ignore all non-numeric quotas
						continue;
					}
					final long productTotalQuota = Long.parseLong(productTotalQuotaStr);
					Logger.debug(TAG, "retrieved product " + newProduct.getSku() + ", quota: " + productTotalQuota);

					// For example, with a current quota of 100, a product of 200 is listed. A
					// product of 100 is listed unless the current type is "continuous". A product
					// of 50 is never listed.
					if (productTotalQuota > currentQuota) {
						productList.add(newProduct);
						Logger.debug(TAG, "   product available for user");
					} else if (productTotalQuota == currentQuota) {
						if (!previousType.equals("continuous")) {
							productList.add(newProduct);
							Logger.debug(TAG, "   product available for user");
						} else {
							Logger.debug(TAG, "Continuous subscription cannot be changed to fixed with same or less quota");
						}
					} else {
						Logger.debug(TAG, "   smaller quota, not available to user");
					}
				}
			} else {
				// total quota is not yet known
				Logger.debug(TAG, "current quota not yet updated, purchase not possible");
				serviceReady = false;
			}

			if (serviceReady) {
				// No product qualifies, so the maximum-storage dialog is shown and its button
				// finishes the activity. The empty list is still set as the adapter below.
				if (productList.isEmpty()) {
					final Resources res = SyncApplication.getAppContext().getResources();
					final String title = res.getString(R.string.PURCHASE_MAXIMUM_STORAGE_SPACE_TITLE);;
					final String msg = res.getString(R.string.PURCHASE_MAXIMUM_STORAGE_SPACE_DESCRIPTION);;
					
					SyncDialog.showOptionalTitleDialog(
							getActivity(),
							String.valueOf(System.currentTimeMillis()),
							title, 
							msg,
							new SyncDialogListener() {

								@Override
								public void onDialogResult(final int optionSelected) {
									getActivity().finish();
								}
							});
				}
				// Sort the SKUs in ascending order
				Collections.sort(productList, new PriceComparator(this));
			}

			// The adapter is set even when no product details were read, which gives an empty
			// list.
			final ProductListAdapter listAdapter = 
				new ProductListAdapter(getActivity(), productList);
				
			setListAdapter(listAdapter);
			
			return super.onCreateView(inflater, container, savedInstanceState);
		}
		
		@Override
		public void onActivityCreated(final Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// A cache color hint of 0 disables the solid-color scrolling optimisation, so the
			// background shows through while the list scrolls.
			getListView().setCacheColorHint(0);   
		}
		
		@Override
		public void onListItemClick(final ListView listView, final View view, final int position, final long id) { 
			Logger.debug(TAG, "onListItemClick " + position);
			
			final FragmentManager fm = getFragmentManager();
			
			final IabUIHelper fragment = (IabUIHelper) fm.findFragmentByTag(
					getArguments().getString("caller_tag"));

			// A click acts only after a successful verification and while the flow waits for a
			// product prompt. In any other state the click finishes the activity. Before
			// connection it is only logged.
			if (serviceConnected) {
				if (billingState == PurchaseFlowState.WAIT_USER_PRODUCT_PROMPT) {
					
					final SkuDetails productId = (SkuDetails) getListAdapter().getItem(position);
					
					Logger.debug(TAG, "selected sku: " + productId.getSku());
					
					fragment.selectProduct(productId.getSku(), "inapp");

				} else {
					Logger.debug(TAG, "State not correct (" + String.valueOf(billingState) + "), leave");

					getActivity().finish();
				}
			} else {
				Logger.warn(TAG, "billing service not yet ready");
			}
			
		}

		/**
		 * Parses the numeric value of a price string, so that the UI list can
		 * be sorted by price. Returns 0 when the price cannot be parsed.
		 */
		static Float parsePrice(final String price) {
			// For example "€1,99" becomes "1,99", then "1.99", giving 1.99. "1.234,56" becomes
			// "1.234.56", which fails to parse and gives 0.
			final String cleanPrice = price.replaceAll("[^0-9,\\.]", "")
					.replace(",", ".");

			Float value;

			try {
				value = Float.valueOf(cleanPrice);
			} catch (NumberFormatException e) {
				value = Float.valueOf(0);
			}

			return value;
		}
	}
}
