/*
 * These Robolectric tests run the keyboard controller against a real activity. An EditText is
 * placed inside the Unity view so the edit-box search finds one. Showing and hiding are checked
 * through focus, the input method shadow and the last Unity message. Size changes are driven by
 * laying out the size popup's content view by hand. Setup calls hideKeyboardByBackPressed so each
 * test starts with the static keyboard state closed.
 */
package com.my.hustlecastle;

import static com.my.hustlecastle.HustleCastleActivityTest.IMMERSIVE_FLAGS;
import static com.my.hustlecastle.HustleCastleActivityTest.lastUnityMessage;
import static com.my.hustlecastle.HustleCastleActivityTest.runUiThread;
import static com.my.hustlecastle.HustleCastleActivityTest.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class KeyboardControllerTest {

    private HustleCastleActivity activity;
    private ViewGroup unityView;
    private EditText edit;

    @Before
    public void launchWithEditBox() {
        activity = Robolectric.buildActivity(HustleCastleActivity.class).setup().get();
        // The first child of the content view is taken as the Unity view, and the test edit box is
        // added inside it.
        unityView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        edit = new EditText(activity);
        unityView.addView(edit);
        runUiThread();
        KeyboardController.hideKeyboardByBackPressed();
    }

    private boolean isSoftInputVisible() {
        return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
    }

    @Test
    public void showKeyboardFocusesTheEditBoxAndTellsUnity() {
        KeyboardController.showKeyboard(edit);
        runUiThread();

        assertTrue(edit.isFocused());
        assertTrue(isSoftInputVisible());
        assertTrue(KeyboardController.isKeyboardOpened());
        assertTrue(lastUnityMessage().startsWith("MainObject.OnKeyboardStateChanged(true|"));
    }

    @Test
    public void hideKeyboardTellsUnityAndHidesTheNavigationBarAgain() {
        KeyboardController.showKeyboard(edit);
        runUiThread();
        // Cleared by hand to prove that hiding the keyboard puts the immersive flags back.
        activity.getWindow().getDecorView().setSystemUiVisibility(0);

        KeyboardController.hideKeyboard(edit);
        runUiThread();
        assertFalse(edit.isFocused());
        assertFalse(isSoftInputVisible());
        assertTrue(lastUnityMessage().startsWith("MainObject.OnKeyboardStateChanged(false|"));
        // The trailing true is closedByGame, since the game itself hid the keyboard.
        assertTrue(lastUnityMessage().endsWith("|true)"));
        // The flags are not restored at once; only after 500 ms of looper time are they back.
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & IMMERSIVE_FLAGS);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(IMMERSIVE_FLAGS, activity.getWindow().getDecorView().getSystemUiVisibility() & IMMERSIVE_FLAGS);
    }

    @Test
    public void backPressAndTryHideResetTheStateAndTellUnity() {
        KeyboardController.showKeyboard(edit);
        runUiThread();
        KeyboardController.hideKeyboardByBackPressed();
        assertFalse(KeyboardController.isKeyboardOpened());
        // A back press reports closedByGame false with left 0.0, width 1.0 and height 0.0;
        // tryHideKeyboard reports the same values with true.
        assertEquals("MainObject.OnKeyboardStateChanged(false|0.0|1.0|0.0|false)", lastUnityMessage());

        KeyboardController.showKeyboard(edit);
        runUiThread();
        KeyboardController.tryHideKeyboard();
        runUiThread();
        assertFalse(edit.isFocused());
        assertEquals("MainObject.OnKeyboardStateChanged(false|0.0|1.0|0.0|true)", lastUnityMessage());
    }

    @Test
    public void withoutEditBoxUnityIsToldNothing() {
        EditText detached = new EditText(activity);
        // Once the only attached edit box is removed, the search finds none; the detached one
        // never counted, so every call below stays silent.
        unityView.removeView(edit);
        int told = unityMessages().size();

        KeyboardController.showKeyboard(detached);
        runUiThread();
        KeyboardController.tryHideKeyboard();
        KeyboardController.hideKeyboardByBackPressed();
        // Even a size change sends nothing while no edit box is attached.
        KeyboardController.onKeyboardSizeChanged(0, 1, 0.4f);
        runUiThread();
        assertEquals(told, unityMessages().size());
    }

    @Test
    @Config(qualifiers = "w500dp-h1000dp-xhdpi")
    public void keyboardSizeIsReportedAsFractionsOfTheRootView() {
        View popupView = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(2000, unityView.getHeight());
        int told = unityMessages().size();

        // A 1200 px popup leaves 2000 - 1200 = 800 px for the keyboard, and 800 / 2000 = 0.4 of
        // the root view.
        popupView.layout(0, 0, 1000, 1200);
        popupView.getViewTreeObserver().dispatchOnGlobalLayout();
        // A second layout with the same size sends no second message.
        popupView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(0.4f, KeyboardController.getCurrentKeyboardHeight(), 0.0001f);
        assertEquals(told + 1, unityMessages().size());
        // The opened field stays false: a size change alone does not mark the keyboard opened.
        assertEquals("MainObject.OnKeyboardStateChanged(false|0.0|1.0|0.4|false)", lastUnityMessage());

        // Back at full height the keyboard share is 0, and the change is reported.
        popupView.layout(0, 0, 1000, 2000);
        popupView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(0f, KeyboardController.getCurrentKeyboardHeight(), 0f);
        assertEquals("MainObject.OnKeyboardStateChanged(false|0.0|1.0|0.0|false)", lastUnityMessage());
    }
}
