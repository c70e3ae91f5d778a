/*
 * Coordinates native edit boxes, the soft keyboard and Unity through static state. showKeyboard
 * and hideKeyboard record the focused view on the calling thread and call InputMethodManager on
 * the activity's UI thread. KeyboardSizeListener measures the keyboard and reports through
 * onKeyboardSizeChanged, which stores the geometry for the getters. Open, size and close events go
 * to Unity through NativeEditBoxHandler.sendKeyboardStateToUnity, usually only while an edit box
 * exists. A close also schedules hiding of the navigation bar. initialize must run before destroy,
 * which uses the listener without a null check.
 */
package com.my.hustlecastle;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardController {
    private static final String LOG_TAG = "NativeEditBox";

    private static Handler handlerToDelayedHideNavigation = new Handler();
    private static KeyboardSizeListener keyboardSizeListener;
    /**
     * The edit box last passed to showKeyboard, cleared by each hide path; isKeyboardOpened also
     * needs that view to still hold focus.
     */
    private static View focus;

    /**
     * Fractions of the root view as KeyboardSizeListener passes them: left and width over root
     * width, height over root height, and height 0 when closed.
     */
    private static float keyboardWidth;
    private static float keyboardHeight;
    private static float keyboardLeft;
    
	private static Runnable delayedHideNavigation = new Runnable()
	{
		public void run()
		{
			HustleCastleActivity.instance.setFlagsToHideNavigationBar();
		}
	};

    public static void initialize(View rootView) {
        keyboardSizeListener = new KeyboardSizeListener(rootView);
    }

    public static void destroy() {
        keyboardSizeListener.destroy();
    }

    public static boolean isKeyboardOpened() {
        return focus != null && focus.isFocused();
    }

    public static float getCurrentKeyboardLeft() {
        return keyboardLeft;
    }

    public static float getCurrentKeyboardWidth() {
        return keyboardWidth;
    }

    public static float getCurrentKeyboardHeight() {
        return keyboardHeight;
    }

    public static void showKeyboard(final EditText edit) 
    {
        Log.d(LOG_TAG, "KeyboardController.showKeyboard");
        // Set at once on the calling thread, but isKeyboardOpened stays false until the UI-thread
        // runnable gives the edit focus.
        focus = edit;
		HustleCastleActivity.instance.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
		        if (edit == null) {
		            Log.d(LOG_TAG, "KeyboardController.showKeyboard: edit == null");
		            return;
		        }
		        if(!edit.isFocused()) {
		            edit.requestFocus();
		        }

		        InputMethodManager imm = (InputMethodManager) HustleCastleActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.showSoftInput(edit, InputMethodManager.SHOW_FORCED);

		        Log.d(LOG_TAG, "KeyboardController.showKeyboard success");

		        // Reported right after the show request, without waiting for KeyboardSizeListener
		        // to measure the keyboard.
		        KeyboardController.onKeyboardOpened();
			}
		});
    }

    public static void hideKeyboard (final View view) 
    {
        Log.d(LOG_TAG, "KeyboardController.hideKeyboard");
        focus = null;
		HustleCastleActivity.instance.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
		        // Even with no view, the close is still reported so Unity's state matches.
		        if (view == null) {
		            Log.d(LOG_TAG, "KeyboardController.hideKeyboard no current focus");
		            KeyboardController.onKeyboardClosed(true);
		            return;
		        }

		        view.clearFocus();

		        InputMethodManager imm = (InputMethodManager) HustleCastleActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

		        Log.d(LOG_TAG, "KeyboardController.hideKeyboard success");

		        KeyboardController.onKeyboardClosed(true);
			}
		});
    }

    public static void hideKeyboardByBackPressed ()
    {
        Log.d(LOG_TAG, "KeyboardController.hideKeyboardByBackPressed");
        focus = null;

        // Passes false, so nothing is sent to Unity unless an edit box exists.
        KeyboardController.onKeyboardClosed(false);
    }

    public static void tryHideKeyboard()
    {
        if(!NativeEditBoxHandler.containsAnyEditBox())
            return;

        // Hides only if showKeyboard recorded a view that no hide path has cleared since.
        if (focus != null) {
            hideKeyboard(focus);
        }
    }

    public static void onKeyboardOpened() 
    {
        Log.d(LOG_TAG, "KeyboardController.onKeyboardOpened");

        if(!NativeEditBoxHandler.containsAnyEditBox()) {
            Log.d(LOG_TAG, "KeyboardController.onKeyboardOpened return");
            return;
        }

        NativeEditBoxHandler.sendKeyboardStateToUnity(false);
    }

    public static void onKeyboardSizeChanged(float keyboardLeft, float keyboardWidth, float keyboardHeight) 
    {
        KeyboardController.keyboardLeft = keyboardLeft;
        KeyboardController.keyboardWidth = keyboardWidth;
        KeyboardController.keyboardHeight = keyboardHeight;

        Log.d(LOG_TAG, "KeyboardController.onKeyboardSizeChanged");

        if(!NativeEditBoxHandler.containsAnyEditBox()) {
            Log.d(LOG_TAG, "KeyboardController.onKeyboardSizeChanged return");
            return;
        }

        NativeEditBoxHandler.sendKeyboardStateToUnity(false);
    }

    /**
     * With sendToUnity true the state is sent even when no edit box exists; with false it is sent
     * only while one exists.
     */
    public static void onKeyboardClosed(boolean sendToUnity)
    {
        Log.d(LOG_TAG, "KeyboardController.onKeyboardClosed");

        if (!sendToUnity && !NativeEditBoxHandler.containsAnyEditBox()) {
            Log.d(LOG_TAG, "KeyboardController.onKeyboardClosed return");
            return;
        }

        NativeEditBoxHandler.sendKeyboardStateToUnity(sendToUnity);
        // Hides the navigation bar 500 ms after the close. Every close posts its own runnable, so
        // two closes 100 ms apart apply the flags twice.
        handlerToDelayedHideNavigation.postDelayed(delayedHideNavigation, 500);
    }
}
