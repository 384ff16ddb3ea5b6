/*
 * Hosts the Cocos2d-x game and exposes static methods for analytics, in-app purchases, share, rate
 * and feedback screens, app version and asset listing. The static instance field is set in
 * onCreate, so static methods that use it need onCreate to have run first. Lifecycle callbacks and
 * activity results are forwarded to the IapHelper created there. Its purchase callbacks come back
 * here and are logged as Answers custom events through trackEvent. Purchase and restore requests
 * are posted to the UI thread with runOnUiThread.
 */
package com.branorex.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.AnswersEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LevelEndEvent;
import com.crashlytics.android.answers.LevelStartEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class WordMagicActivity extends Cocos2dxActivity implements IIapHelper.Listener {

    /**
     * Set in onCreate and never cleared; static methods reach the activity, its assets and its
     * IapHelper through it.
     */
    private static WordMagicActivity instance;
    private IIapHelper iapHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        // Creating IapHelper here starts the billing bind, with this activity as its listener.
        iapHelper = new IapHelper(this, this);
    }

    @Override
    public void init() {
        super.init();
        // The splash drawable covers the GL view until onLoadingComplete removes it.
        getGLSurfaceView().setBackgroundResource(R.drawable.splash);
    }

    public static void finishActivity() {
        instance.finish();
    }

    public static void onLoadingComplete() {
        Log.i("WordMagic", "onLoadingComplete");
        // View changes must happen on the UI thread, so the work is posted there.
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // setBackground exists only from API 16, so older devices instead put the GL
                // surface on top to hide the splash.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    instance.getGLSurfaceView().setBackground(null);
                } else {
                    instance.getGLSurfaceView().setZOrderOnTop(true);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // IapHelper returns true only for its own request code; other results go to the Cocos2d
        // base class.
        if (!iapHelper.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        iapHelper.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        iapHelper.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        iapHelper.onDestroy();
    }

    /**
     * Both maps must be non-null; callers pass empty maps when there is nothing to add.
     */
    private static void updateEvent(AnswersEvent event, Map<String,String> stringAttributes, Map<String,Number> valueAttributes) {
        for (Map.Entry<String, String> each : stringAttributes.entrySet()) {
            event.putCustomAttribute(each.getKey(), each.getValue());
        }
        for (Map.Entry<String, Number> each : valueAttributes.entrySet()) {
            event.putCustomAttribute(each.getKey(), each.getValue());
        }
    }

    public static void trackEvent(String eventType, String name, Map<String,String> stringAttributes, Map<String,Number> valueAttributes) {
        Log.i("WordMagic", "trackEvent:"+eventType+" name:"+name+" stringAttributes:"+stringAttributes+" valueAttributes:"+valueAttributes);

        // A null or "custom" type logs a custom event named by name, "level_start" and "level_end"
        // use name as the level name, and any other type logs nothing.
        if (eventType == null || eventType.equals("custom")) {
            CustomEvent customEvent = new CustomEvent(name);
            updateEvent(customEvent, stringAttributes, valueAttributes);

            Log.i("WordMagic", ""+customEvent);
            Answers.getInstance().logCustom(customEvent);

        } else if (eventType.equals("level_start")) {
            LevelStartEvent levelStartEvent = new LevelStartEvent();
            levelStartEvent.putLevelName(name);
            updateEvent(levelStartEvent, stringAttributes, valueAttributes);

            Log.i("WordMagic", ""+levelStartEvent);
            Answers.getInstance().logLevelStart(levelStartEvent);

        } else if (eventType.equals("level_end")) {
            LevelEndEvent levelEndEvent = new LevelEndEvent();
            levelEndEvent.putLevelName(name);

            // valueAttributes must be non-null here; a missing score key passes null to putScore.
            levelEndEvent.putScore(valueAttributes.get("score"));

            // success counts as true only when its integer value is above zero, e.g. 1 gives true
            // while 0 or -1 give false; when absent no success flag is set.
            Number success = valueAttributes.get("success");
            if (success != null) {
                levelEndEvent.putSuccess(success.intValue() > 0);
            }
            // score and success are also copied as ordinary custom attributes.
            updateEvent(levelEndEvent, stringAttributes, valueAttributes);

            Log.i("WordMagic", ""+levelEndEvent);
            Answers.getInstance().logLevelEnd(levelEndEvent);
        }
    }

    public static String getPriceString(String itemId) {
        return instance.iapHelper.getPriceString(itemId);
    }

    public static boolean allowIap() {
        return instance.iapHelper.shouldAllowIap();
    }

    public static void iapRestore() {
        Log.i("WordMagic", "iapRestore");
        // Posted to the UI thread because a restore may toast, show a dialog and start an
        // AsyncTask.
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                instance.iapHelper.restorePurchases();
            }
        });
    }

    public static void onShareClicked() {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "Word Magic is an awesome app with gorgeous, educational word search puzzles... and you can make your own! #wordmagic https://www.puzzle-app.example");
        // The share image is addressed as an android.resource URI to the share drawable, and the
        // read-URI flag lets the receiving app open it.
        sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("android.resource://" + instance.getPackageName() + "/drawable/share"));
        sharingIntent.setType("image/jpeg");
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        instance.startActivity(Intent.createChooser(sharingIntent, "Share Word Magic"));
    }

    public static void onRateClicked() {
        try {
            // The market scheme opens the Play Store app; if no app handles it, the web store page
            // opens instead.
            instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + instance.getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + instance.getPackageName())));
        }
    }

    public static void onFeedbackClicked() {
        Intent emailIntent = new Intent(Intent.ACTION_VIEW);
        emailIntent.setData(Uri.parse("mailto:feedback@puzzle-app.example?subject=Feedback for Word Magic on Android&body=Hey there,\n\n"));
        instance.startActivity(emailIntent);
    }

    public static boolean isIapPurchased(String itemId) {
        return instance.iapHelper.isPurchased(itemId);
    }

    public static void purchaseIap(String itemId) {
        // purchase_started is logged on the caller's thread before the buy flow is posted to the
        // UI thread.
        Map<String,String> stringAttributes = new HashMap<>();
        stringAttributes.put("itemId", itemId);
        Map<String, Number> valueAttributes = new HashMap<>();
        trackEvent("custom", "purchase_started", stringAttributes, valueAttributes);

        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                instance.iapHelper.purchase(itemId);
            }
        });
    }
    public static int getTopPadding() {
        int topPadding = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            topPadding = 0;
        }

        return topPadding;
    }

    public static int getAppVersion() {
        // Stays 0 if the package lookup fails.
        int version = 0;
        try {
            version = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Returns path-prefixed entries under path. With directoriesOnly and recursive both false
     * every entry is kept; otherwise an entry is kept only when its directory test matches
     * directoriesOnly, and recursive descends into directories. Example: a holding b/c.txt and
     * d.txt, recursive with files only, gives a/b/c.txt then a/d.txt; with directories only it
     * gives a/b.
     */
    public static String[] listAssetsDirectory(String path, boolean directoriesOnly, boolean recursive) {
        List<String> list = new ArrayList<String>();

        try {
            // A listing failure is logged and the entries collected so far are still returned.
            String[] srcPaths = instance.getAssets().list(path);

            for (String src: srcPaths) {
                String subDir = path + File.separator + src;

                // an asset path with entries below it is treated as a directory
                boolean isDirectory = listAssetsDirectory(subDir, false, false).length > 0;
                // The second clause keeps every entry in a flat listing, whatever directoriesOnly
                // says.
                if (isDirectory == directoriesOnly || (!directoriesOnly && !recursive)) {
                    list.add(subDir);
                }

                if (isDirectory && recursive) {
                    String[] recursedSrcPaths = listAssetsDirectory(subDir, directoriesOnly, recursive);
                    list.addAll(Arrays.asList(recursedSrcPaths));
                }

            }
        } catch (IOException e) {
            Log.e("WordMagic", e.getMessage());
        }

        return list.toArray(new String[list.size()]);
    }

    /**
     * Reruns only the base class resume to refresh the layers, so IapHelper.onResume does not run
     * here.
     */
    @Override
    public void update() {
        Log.i("WordMagic", "Refreshing cocos2d layers");
        super.onResume();   // re-runs the Cocos2d resume path to refresh the layers
    }

    @Override
    public void onPurchaseFailed(String itemId) {
        Map<String,String> stringAttributes = new HashMap<>();
        if (itemId != null) {
            stringAttributes.put("itemId", itemId);
        }
        Map<String,Number> valueAttributes = new HashMap<>();
        trackEvent("custom", "purchase_failed", stringAttributes, valueAttributes);
    }

    @Override
    public void onPurchaseComplete(String itemId) {
        Map<String,String> stringAttributes = new HashMap<>();
        stringAttributes.put("itemId", itemId);
        Map<String,Number> valueAttributes = new HashMap<>();
        trackEvent("custom", "purchase_complete", stringAttributes, valueAttributes);
    }

    @Override
    public void onPurchaseRestored(String itemId) {
        Map<String,String> stringAttributes = new HashMap<>();
        stringAttributes.put("itemId", itemId);
        Map<String,Number> valueAttributes = new HashMap<>();
        trackEvent("custom", "purchase_restored", stringAttributes, valueAttributes);
    }
}
