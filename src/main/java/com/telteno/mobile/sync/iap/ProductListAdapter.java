/*
 * Shows SkuDetails products in a list: the base ArrayAdapter builds or reuses each two-line row,
 * and getView then fills both lines from the product at that position.
 */
package com.telteno.mobile.sync.iap;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telteno.billing.v3.SkuDetails;

import java.util.List;

/**
 * Rows of the product list: the product's title and price, with its description below.
 */
final class ProductListAdapter extends ArrayAdapter<SkuDetails>
{

	ProductListAdapter(FragmentActivity activity, List<SkuDetails> products)
	{
		// With text1 as the field id, the base adapter first writes each item's toString into that
		// line; getView replaces it right after.
		super(activity, android.R.layout.simple_list_item_2, android.R.id.text1, products);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		View row = super.getView(position, convertView, parent);
		SkuDetails product = getItem(position);
		((TextView)row.findViewById(android.R.id.text1)).setText(product.getTitle() + "  " + product.getPrice());
		((TextView)row.findViewById(android.R.id.text2)).setText(product.getDescription());
		return row;
	}

}
