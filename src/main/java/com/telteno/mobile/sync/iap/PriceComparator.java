/*
 * Sorts SkuDetails ascending by the numeric price from ProductListFragment.parsePrice.
 */
package com.telteno.mobile.sync.iap;

import com.telteno.billing.v3.SkuDetails;

import java.util.Comparator;

final class PriceComparator implements Comparator {

final IapBillingObserver.ProductListFragment fragment;

PriceComparator(IapBillingObserver.ProductListFragment fragment)
{
this.fragment = fragment;
}

@Override
public final int compare(Object object1, Object object2)
{
SkuDetails product1 = (SkuDetails)object1;
SkuDetails product2 = (SkuDetails)object2;

// For example, "€1,99" becomes 1.99. A price that cannot be parsed counts as 0, so it sorts first.
return IapBillingObserver.ProductListFragment.parsePrice(product1.getPrice()).compareTo(IapBillingObserver.ProductListFragment.parsePrice(product2.getPrice()));
}


}
