package com.branorex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Starts the app in Robolectric with the Play Store stand-in bound and prints its log (see README). */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Binds the Play Store stand-in for the intent IapHelper binds. */
    static PlayStoreService bindPlayStore() {
        Application application = RuntimeEnvironment.getApplication();
        PlayStoreService store = new PlayStoreService(application);
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("com.android.vending", "PlayStoreService"), store);
        return store;
    }

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        bindPlayStore();
        Robolectric.buildActivity(WordMagicActivity.class).create().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
