/*
 * These Robolectric tests cover the activity's start and end. The file also holds static helpers
 * that the other test classes import: reading what was sent to Unity from the "Unity" log tag, and
 * draining the main looper. IMMERSIVE_FLAGS holds only the bar-hiding flags, and the tests compare
 * under this mask so that layout or other bits cannot fail them.
 */
package com.my.hustlecastle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HustleCastleActivityTest {

    static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /** What the game told Unity so far, one "object.method(message)" a line. */
    public static List<String> unityMessages() {
        // Rebuilt from ShadowLog on each call, so ShadowLog.clear() starts the list over.
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            messages.add(item.msg);
        return messages;
    }

    /** The last thing the game told Unity, or null when it told nothing. */
    public static String lastUnityMessage() {
        List<String> messages = unityMessages();
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** Runs what was posted to the UI thread, as Android's main looper would. */
    public static void runUiThread() {
        // idle runs only tasks due now; delayed ones need idleFor, as the keyboard test does for
        // its 500 ms wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startSetsUpSignInKeyboardAndFullScreen() {
        ActivityController<HustleCastleActivity> controller = Robolectric.buildActivity(HustleCastleActivity.class).setup();
        HustleCastleActivity activity = controller.get();
        // Lets posted start-up work finish before anything is checked.
        runUiThread();

        assertSame(activity, HustleCastleActivity.instance);
        assertNotNull(GmsAuthorization.getApiClient());
        // The keyboard size listener is found as the latest popup window the application shadow
        // saw.
        PopupWindow keyboardSizeListener = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(keyboardSizeListener instanceof KeyboardSizeListener);
        assertTrue(keyboardSizeListener.isShowing());
        assertEquals(IMMERSIVE_FLAGS, activity.getWindow().getDecorView().getSystemUiVisibility() & IMMERSIVE_FLAGS);

        // Only the full pause, stop and destroy path reaches the activity's onDestroy, which
        // closes the popup.
        controller.pause().stop().destroy();
        assertFalse(keyboardSizeListener.isShowing());
    }
}
