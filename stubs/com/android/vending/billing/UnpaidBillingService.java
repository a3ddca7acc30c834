/*
 * Stand-in for the Play billing service (a store service, not rebuilt): it answers "unpaid".
 * Nothing was bought (empty purchase lists) and nothing can be bought (RESPONSE_CODE 3,
 * billing unavailable). The host serves it for the intent com.android.vending.billing.InAppBillingService.BIND.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class UnpaidBillingService extends IInAppBillingService.Stub {

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 3);
		return bundle;
	}
}
