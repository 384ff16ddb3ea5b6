/*
 * Stand-in for the Play Store's billing service, which runs in the store app on a device. The start and the tests
 * bind it for IapHelper's intent. It keeps the catalogue of prices that its caller sets and the items owned, and
 * answers unpaid: an item is owned only once pay() is called for it.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PlayStoreService extends IInAppBillingService.Stub {

    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    private final Context context;
    private final Map<String, String> prices = new HashMap<>();
    private final Set<String> ownedItems = new LinkedHashSet<>();

    public PlayStoreService(Context context) {
        this.context = context;
    }

    public void setPrice(String itemId, String price) {
        prices.put(itemId, price);
    }

    /** Pays for the item on the store's purchase screen; gives the result data that the screen hands back. */
    public Intent pay(String itemId) {
        ownedItems.add(itemId);
        return new Intent()
                .putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", new JSONObject(Collections.singletonMap("productId", itemId)).toString());
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String itemId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (prices.containsKey(itemId)) {
                Map<String, String> item = new HashMap<>();
                item.put("productId", itemId);
                item.put("price", prices.get(itemId));
                details.add(new JSONObject(item).toString());
            }
        }
        Bundle result = response(BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = response(BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedItems));
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (ownedItems.contains(sku)) {
            return response(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
        }
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending")
                .putExtra("ITEM_ID", sku);
        Bundle result = response(BILLING_RESPONSE_RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    private static Bundle response(int responseCode) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", responseCode);
        return result;
    }
}
