/*
 * Connects to the Play in-app billing service over a bound AIDL interface and uses it to buy
 * items, restore owned ones and look up prices, passing results to the listener and the base
 * class. The constructor starts the bind, and once onServiceConnected stores the interface a
 * restore runs at once. Until then the buy, restore and price calls find the field null and either
 * show a toast or do nothing. Purchases launch the store's pending intent under a private request
 * code, and the result comes back through onActivityResult, which the hosting activity must
 * forward. Service queries run in AsyncTask background threads and deliver their results on the
 * main thread.
 */
package com.branorex.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IapHelper extends IIapHelper {

    /**
     * Request code given to startIntentSenderForResult so onActivityResult can tell the billing
     * result apart from other results; any other code falls through to the base class.
     */
    private static final int IAP_REQUEST_CODE = 123987;

    /**
     * Null before the service connects and again after it disconnects, so callers check it before
     * each use.
     */
    private IInAppBillingService iapBillingService;

    private ServiceConnection iapBillingServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("WordMagic", "IapHelper.onServiceDisconnected: " + name);
            iapBillingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("WordMagic", "IapHelper.onServiceConnected: " + name);
            iapBillingService = IInAppBillingService.Stub.asInterface(service);
            // Restoring right after connecting syncs owned items as soon as the interface exists;
            // this path shows the restore dialog.
            restorePurchases();
        }
    };

    protected IapHelper(Activity activity, Listener listener) {
        super(activity, listener);

        // Setting the package makes the bind intent explicit, which Android 5.0 and later require
        // for bindService, and keeps it from resolving to another app's service.
        Intent iap = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        iap.setPackage("com.android.vending");
        activity.bindService(iap, iapBillingServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Silent restore on each resume shows no toast or dialog and does nothing while unbound,
        // so the first restore after launch comes from onServiceConnected instead.
        runRestorePurchases(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the connection made in the constructor, after the base class clean-up.
        activity.unbindService(iapBillingServiceConnection);
    }

    @Override
    protected boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns true for the billing request code so the activity skips its own handling; other
        // codes return whatever the base class answers.
        boolean handled = true;
        if (requestCode == IAP_REQUEST_CODE) {
            // Closes the loading dialog that purchase opened before the outcome is reported.
            if (dialogDisplayed != null) {
                dialogDisplayed.dismiss();
                dialogDisplayed = null;
            }
            data.getIntExtra("RESPONSE_CODE", 0);
            // The purchase JSON carries productId, e.g. {"productId":"x"} marks item x purchased
            // and reports x as complete.
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (resultCode == Activity.RESULT_OK) {
                try {
                    String productId = new JSONObject(purchaseData).getString("productId");
                    setPurchased(productId, true);
                    listener.onPurchaseComplete(productId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Any result other than RESULT_OK, a user cancel included, reports failure with a
                // null item id and shows a toast.
                listener.onPurchaseFailed(null);

                Toast.makeText(activity, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
            }

        } else {
            handled = super.onActivityResult(requestCode, resultCode, data);
        }

        return handled;
    }

    @Override
    public void restorePurchases() {
        runRestorePurchases(true);
    }
    /**
     * displayDialog separates user-triggered restores, which toast when unbound and show a
     * progress dialog while querying, from silent ones such as onResume.
     */
    private void runRestorePurchases(final boolean displayDialog) {
        if (iapBillingService == null) {
            if (displayDialog) {
                Toast.makeText(activity, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (displayDialog) {
                showDialog("Restoring your purchase...");
            }

            new AsyncTask<Void, Void, List<String>>() {
                @Override
                protected List<String> doInBackground(Void... params) {
                    try {
                        // Billing API version 3 query for owned in-app items; the null
                        // continuation token asks for the first page.
                        Bundle result = iapBillingService.getPurchases(3, activity.getPackageName(), "inapp", null);
                        int response = result.getInt("RESPONSE_CODE");
                        // Response code 0 means success; any other code, or a RemoteException,
                        // yields an empty list, so onPostExecute only dismisses the dialog.
                        if (response == 0) {
                            List<String> ownedSkuList = result.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            result.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            result.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                            result.getString("INAPP_CONTINUATION_TOKEN");

                            return ownedSkuList;
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    return new ArrayList<>();
                }

                @Override
                protected void onPostExecute(List<String> itemIds) {
                    super.onPostExecute(itemIds);
                    // Runs on the main thread; each owned id is reported to the listener and then
                    // marked purchased.
                    for (String itemId : itemIds) {
                        listener.onPurchaseRestored(itemId);
                        setPurchased(itemId, true);
                    }

                    // Also called on silent restores, where no dialog was shown.
                    dismissDialog();
                }
            }.execute();
        }
    }

    @Override
    public void purchase(String itemId) {
        if (iapBillingService == null) {
            Toast.makeText(activity, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
        } else {
            try {
                Log.i("WordMagic", "Buying: "+itemId);
                Bundle buyIntentBundle = iapBillingService.getBuyIntent(3, activity.getPackageName(), itemId, "inapp", "");
                PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                // A null BUY_INTENT skips the purchase flow and runs a visible restore instead.
                if (buyIntent == null) {
                    restorePurchases();

                } else {
                    showDialog("Loading up your purchase...");

                    // The result arrives in onActivityResult under IAP_REQUEST_CODE; the three
                    // zeros add no flag changes.
                    activity.startIntentSenderForResult(
                            buyIntent.getIntentSender(), IAP_REQUEST_CODE, new Intent(), 0, 0, 0);
                }


            } catch (RemoteException | IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void getActualPriceString(final String itemId, final PriceStringListener listener) {
        // When unbound, nothing runs and the price listener is never called.
        if (iapBillingService != null)
            new AsyncTask<String, Void, String> () {
                @Override
                protected String doInBackground(String... strings) {
                    String itemId = strings[0];
                    Log.i("WordMagic", "Getting price for: " + itemId);

                    // getSkuDetails takes a list under ITEM_ID_LIST, so the single id is wrapped
                    // in a one-element list.
                    final ArrayList<String> itemIds = new ArrayList<String>(Collections.singletonList(itemId));
                    final Bundle query = new Bundle();
                    query.putStringArrayList("ITEM_ID_LIST", itemIds);

                    try {
                        Bundle skuDetails = iapBillingService.getSkuDetails(3, activity.getPackageName(), "inapp", query);
                        int response = skuDetails.getInt("RESPONSE_CODE");
                        if (response == 0) {
                            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                            Log.i("WordMagic", "responseList: "+responseList);
                            for (String thisResponse : responseList) {
                                JSONObject object = new JSONObject(thisResponse);
                                Log.i("WordMagic", "object: "+object);
                                String thisItemId = object.getString("productId");   // product ID
                                // Only the entry whose productId matches is used; its price field
                                // is the store's formatted price string.
                                if (thisItemId.equals(itemId)) {
                                    return object.getString("price");
                                }
                            }
                        } else {
                            Log.e("WordMagic", "Error getting item details: "+skuDetails);
                        }
                    } catch (RemoteException | JSONException e) {
                        e.printStackTrace();
                    }

                    // Empty string covers every failed lookup (non-zero response, no matching id,
                    // remote or JSON error) and is still passed to the listener.
                    return "";
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    listener.gotPriceString(s);
                }

            }.execute(itemId);
    }
}
