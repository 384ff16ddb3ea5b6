/*
 * Base for in-app purchase helpers: subclasses do the store work in purchase, restorePurchases and
 * getActualPriceString, while this class caches price strings and the set of owned item ids and
 * calls the listener's update whenever either changes. Lifecycle hooks do nothing unless
 * overridden, and onActivityResult returns false by default. A single progress dialog reference
 * serves showDialog and dismissDialog.
 */
package com.branorex.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class IIapHelper {

    public interface Listener {
        void onPurchaseComplete(String itemId);
        void onPurchaseFailed(String itemId);
        void onPurchaseRestored(String itemId);
        void update();
    }

    public interface PriceStringListener {
        void gotPriceString(String priceString);
    }

    protected final Activity activity;
    protected final Listener listener;
    /**
     * Null when no dialog is showing; dismissDialog resets it, so a second dismiss does nothing.
     */
    protected Dialog dialogDisplayed;

    private final Map<String, String> priceStrings = new HashMap<>();
    private final Set<String> purchasedItemIds = new HashSet<>();

    protected IIapHelper(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    protected void onDestroy() {
    }

    protected boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public abstract void restorePurchases();

    public abstract void purchase(String itemId);

    public abstract void getActualPriceString(String itemId, PriceStringListener listener);

    public String getPriceString(final String itemId) {
        if (!priceStrings.containsKey(itemId)) {
            // The empty placeholder goes in before the lookup starts, so calls made while the
            // price is pending return "" without starting another lookup; the callback replaces it
            // and calls update so the caller can ask again.
            priceStrings.put(itemId, "");
            getActualPriceString(itemId, new PriceStringListener() {
                @Override
                public void gotPriceString(String priceString) {
                    priceStrings.put(itemId, priceString);
                    listener.update();
                }
            });
        }
        return priceStrings.get(itemId);
    }

    public boolean shouldAllowIap() {
        return true;
    }

    public boolean isPurchased(String itemId) {
        return purchasedItemIds.contains(itemId);
    }

    protected void setPurchased(String itemId, boolean purchased) {
        // add and remove report whether the set changed, so marking an owned item purchased again,
        // or an unowned one unpurchased, sends no update.
        boolean changed = purchased ? purchasedItemIds.add(itemId) : purchasedItemIds.remove(itemId);
        if (changed) {
            listener.update();
        }
    }

    protected void showDialog(String message) {
        dialogDisplayed = ProgressDialog.show(activity, null, message, true);
    }

    protected void dismissDialog() {
        if (dialogDisplayed != null) {
            dialogDisplayed.dismiss();
            dialogDisplayed = null;
        }
    }
}
