/*
 * Robolectric tests of WordMagicActivity's static entry points, each run against a freshly
 * launched activity. They cover the splash background, the billing service binding across the
 * lifecycle, analytics events by kind, the share, rate and feedback intents, app info and asset
 * listing. trackedEvents reads what reached the log tag "Answers" and is also used by
 * InAppPurchaseTest. DirectEntriesAssetManager swaps in a shadow whose asset listing returns only
 * direct entries, which the recursive cases of listAssetsDirectory depend on.
 */
package com.branorex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WordMagicActivityTest {

    private ActivityController<WordMagicActivity> controller;
    private WordMagicActivity activity;

    @Before
    public void launch() {
        // setup runs create, start and resume; the static calls in the tests act on the activity
        // launched here.
        controller = Robolectric.buildActivity(WordMagicActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void launchShowsSplashUntilLoadedAndFinishes() {
        GLSurfaceView view = activity.getGLSurfaceView();
        // The splash drawable stays as the GL view's background until onLoadingComplete clears it.
        assertEquals(R.drawable.splash, shadowOf(view.getBackground()).getCreatedFromResId());
        WordMagicActivity.onLoadingComplete();
        assertNull(view.getBackground());

        // The launch binds one service connection, and destroying the activity unbinds that same
        // one.
        assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
        WordMagicActivity.finishActivity();
        assertTrue(activity.isFinishing());
        controller.destroy();
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void trackEventLogsEachKindWithItsAttributes() {
        Map<String, Number> values = new HashMap<>();
        WordMagicActivity.trackEvent("custom", "tap", Collections.singletonMap("button", "play"), values);
        // A null kind is logged as a custom event named by the second argument, the same as
        // "custom".
        WordMagicActivity.trackEvent(null, "swipe", new HashMap<String, String>(), values);
        WordMagicActivity.trackEvent("level_start", "level1", new HashMap<String, String>(), values);
        values.put("score", 120);
        values.put("success", 1);
        // level_end reads score and success from the values map, so a success of 1 becomes true;
        // it also copies every value as a custom attribute, so score=120 and success=1 appear in
        // both parts of the logged event.
        WordMagicActivity.trackEvent("level_end", "level1", new HashMap<String, String>(), values);

        assertEquals(Arrays.asList(
                "CustomEvent{name=tap}{button=play}",
                "CustomEvent{name=swipe}{}",
                "LevelStartEvent{levelName=level1}{}",
                "LevelEndEvent{levelName=level1, score=120, success=true}{score=120, success=1}"), trackedEvents());
    }

    /** The events that reached the Answers stand-in, as it logs them. */
    static List<String> trackedEvents() {
        List<String> events = new ArrayList<>();
        // Returns the messages logged under that tag, in the order they were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Answers")) {
            events.add(item.msg);
        }
        return events;
    }

    @Test
    public void shareSendsTextAndImageThroughChooser() {
        WordMagicActivity.onShareClicked();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Word Magic is an awesome app"));
        assertEquals(Uri.parse("android.resource://com.branorex.android/drawable/share"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void rateOpensMarketOrElseTheWebPage() {
        // Robolectric starts any intent by default, so the market link is opened.
        WordMagicActivity.onRateClicked();
        assertEquals("market://details?id=com.branorex.android",
                shadowOf(activity).getNextStartedActivity().getDataString());

        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=com.branorex.android");
        shadowOf(activity.getApplication()).checkActivities(true);
        // With activity checks on, only the web intent resolves, so the market link fails to start
        // and the method falls back to the web page.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), new ResolveInfo());
        WordMagicActivity.onRateClicked();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void feedbackOpensMail() {
        WordMagicActivity.onFeedbackClicked();
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, email.getAction());
        assertTrue(email.getDataString().startsWith("mailto:feedback@puzzle-app.example?subject=Feedback"));
    }

    @Test
    public void appInfo() {
        // In this environment getAppVersion gives 1 and getTopPadding gives 0.
        assertEquals(1, WordMagicActivity.getAppVersion());
        assertEquals(0, WordMagicActivity.getTopPadding());
    }

    /** Robolectric lists every file below an asset path; Android lists its direct entries, as this does. */
    @Implements(AssetManager.class)
    public static class DirectEntriesAssetManager extends ShadowArscAssetManager14 {
        @Implementation
        protected static String[] nativeList(long ptr, String path) throws IOException {
            // Keeping only the first path segment and collecting into a TreeSet drops duplicates
            // and sorts, so nested entries such as "b/y.txt" and "b/c/z.txt" both reduce to the
            // single entry "b".
            TreeSet<String> entries = new TreeSet<>();
            for (String each : ShadowArscAssetManager14.nativeList(ptr, path)) {
                entries.add(each.split("/")[0]);
            }
            return entries.toArray(new String[0]);
        }
    }

    @Test
    @Config(shadows = DirectEntriesAssetManager.class)
    public void listAssetsDirectoryFollowsItsFlags() {
        // Going by these expectations, the second flag keeps only directories, the third recurses,
        // and each result is prefixed with the listed path; with both off you get just the direct
        // children a/b and a/x.txt.
        assertSorted(new String[] {"a/b", "a/x.txt"}, WordMagicActivity.listAssetsDirectory("a", false, false));
        assertSorted(new String[] {"a/b"}, WordMagicActivity.listAssetsDirectory("a", true, false));
        assertSorted(new String[] {"a/b/c/z.txt", "a/b/y.txt", "a/x.txt"}, WordMagicActivity.listAssetsDirectory("a", false, true));
        assertSorted(new String[] {"a/b", "a/b/c"}, WordMagicActivity.listAssetsDirectory("a", true, true));
        // A path with no assets gives an empty array, not null.
        assertEquals(0, WordMagicActivity.listAssetsDirectory("none", false, true).length);
    }

    private static void assertSorted(String[] expected, String[] actual) {
        // The test doesn't rely on the method's order, so the actual array is sorted in place
        // before comparing.
        Arrays.sort(actual);
        assertArrayEquals(expected, actual);
    }
}
