/*
 * Robolectric tests of the in-app purchase flow that WordMagicActivity exposes through static
 * calls, against a billing service bound by Start.bindPlayStore: a price arrives asynchronously, a
 * purchase goes through an intent sender and onActivityResult, a restore marks owned items, and
 * without a bound service each call shows an error toast. The helpers drain AsyncTask's serial
 * executor and the main looper so that background work, and whatever it posted, is finished before
 * each assertion. Analytics events are read back through WordMagicActivityTest.trackedEvents.
 */
package com.branorex.android;

import static com.branorex.android.WordMagicActivityTest.trackedEvents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.android.vending.billing.PlayStoreService;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

    private static final String ITEM = "full_version";

    private PlayStoreService store;
    private ActivityController<WordMagicActivity> controller;

    private WordMagicActivity launchWithStore() throws InterruptedException {
        // The binding must be registered before setup, which binds the billing service; otherwise
        // the activity runs without one, as in the last test.
        store = Start.bindPlayStore();
        store.setPrice(ITEM, "$2.99");
        controller = Robolectric.buildActivity(WordMagicActivity.class).setup();
        // The launch starts background work of its own, such as the restore on resume; draining it
        // here keeps those tasks from finishing in the middle of a test.
        finishAsyncTasks();
        return controller.get();
    }

    /** Lets the AsyncTasks started so far finish their work, then runs what they posted to the main looper. */
    private static void finishAsyncTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs one task at a time in submission order, so this countdown runs
        // only after every task queued before it; the await fails the test after 10 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls as the engine does, from its own thread, then runs what that posted to the main looper. */
    private static void onEngineThread(Runnable call) throws InterruptedException {
        Thread engine = new Thread(call);
        engine.start();
        engine.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null once the latest dialog is dismissed; the cast holds because showDialog creates a
        // ProgressDialog.
        return dialog.isShowing() ? shadowOf((ProgressDialog) dialog).getMessage().toString() : null;
    }

    @Test
    public void priceArrivesFromTheStore() throws InterruptedException {
        launchWithStore();
        // The first call returns the cached placeholder and starts the lookup, whose answer lands
        // only after the queued task runs.
        assertEquals("", WordMagicActivity.getPriceString(ITEM));
        finishAsyncTasks();
        assertEquals("$2.99", WordMagicActivity.getPriceString(ITEM));
    }

    @Test
    public void purchaseFailsUnpaidThenCompletesWhenPaid() throws InterruptedException {
        WordMagicActivity activity = launchWithStore();
        assertTrue(WordMagicActivity.allowIap());

        onEngineThread(() -> WordMagicActivity.purchaseIap(ITEM));
        assertEquals("Loading up your purchase...", dialogMessage());
        // The purchase screen is started for a result with this request code, which must be handed
        // back to onActivityResult.
        assertEquals(123987, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // A canceled result with a non-zero response code leaves the item unowned, shows the error
        // toast and logs purchase_failed.
        activity.onActivityResult(123987, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertFalse(WordMagicActivity.isIapPurchased(ITEM));
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());

        WordMagicActivity.purchaseIap(ITEM);
        // pay marks the item owned and returns result data carrying its id, which completes the
        // purchase and closes the dialog.
        activity.onActivityResult(123987, Activity.RESULT_OK, store.pay(ITEM));
        assertTrue(WordMagicActivity.isIapPurchased(ITEM));
        assertNull(dialogMessage());
        assertEquals(List.of(
                "CustomEvent{name=purchase_started}{itemId=full_version}",
                "CustomEvent{name=purchase_failed}{}",
                "CustomEvent{name=purchase_started}{itemId=full_version}",
                "CustomEvent{name=purchase_complete}{itemId=full_version}"), trackedEvents());
    }

    @Test
    public void restoreMarksOwnedItemsPurchased() throws InterruptedException {
        launchWithStore();
        store.pay(ITEM);

        WordMagicActivity.iapRestore();
        assertEquals("Restoring your purchase...", dialogMessage());
        finishAsyncTasks();
        assertTrue(WordMagicActivity.isIapPurchased(ITEM));
        assertNull(dialogMessage());
        assertEquals(List.of("CustomEvent{name=purchase_restored}{itemId=full_version}"), trackedEvents());

        // an item already owned restores instead of buying; a resume restores without a dialog
        store.pay("hints");
        WordMagicActivity.purchaseIap("hints");
        finishAsyncTasks();
        assertTrue(WordMagicActivity.isIapPurchased("hints"));
        store.pay("levels");
        controller.pause().resume();
        assertNull(dialogMessage());
        // The restore triggered by the resume runs as a background task, so the item counts as
        // owned only after it is drained.
        finishAsyncTasks();
        assertTrue(WordMagicActivity.isIapPurchased("levels"));
    }

    @Test
    public void withoutBillingServiceEachCallToasts() throws InterruptedException {
        Robolectric.buildActivity(WordMagicActivity.class).setup();
        // Clears the toasts from the launch so that the count below covers only these two calls.
        ShadowToast.reset();
        WordMagicActivity.purchaseIap(ITEM);
        assertEquals("Something went wrong. Please try again.", ShadowToast.getTextOfLatestToast());
        onEngineThread(WordMagicActivity::iapRestore);
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
