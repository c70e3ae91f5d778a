/*
 * Measures the soft keyboard with an invisible full-screen PopupWindow in adjust-resize mode,
 * shown at the bottom-left of the root view. When the keyboard opens, the popup shrinks, and the
 * gap between the popup's bottom and the root's bottom gives the keyboard height. Layout, pre-draw
 * and system-UI visibility events all lead to handleOnGlobalLayout, which measures. It passes the
 * result to updateKeyboard, which forwards only changes to KeyboardController as fractions of the
 * root size. Touches on the popup are replayed on the Unity activity so the overlay does not
 * swallow input. The popup is shown from a runnable posted to the root view and removed by
 * destroy.
 */
package com.my.hustlecastle;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.unity3d.player.UnityPlayer;

public class KeyboardSizeListener extends PopupWindow {

    private static final String LOG_TAG = "NativeEditBox";
    /**
     * In pixels; a measured height below this is treated as unreliable and is measured again from
     * the visible display frame.
     */
    private static final int KEYBOARD_HEIGHT_THRESHOLD = 100;

    /**
     * The last reported values, in pixels. They start at zero, so a first measurement that is all
     * zeros reports nothing.
     */
    private int previousKeyboardHeight;
    private int previousKeyboardLeft;
    private int previousKeyboardTop;
    private int previousKeyboardWidth;
    private View rootView;
    private ViewGroup popupView;

    public KeyboardSizeListener(View rootView) {
        initialize(rootView);
    }

    private void initialize(View rootView) {
        popupView = new LinearLayout(HustleCastleActivity.instance);
        final WindowManager.LayoutParams layout = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        popupView.setLayoutParams(layout);
        popupView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        setContentView(popupView);
        popupView.setClickable(true);
        setOutsideTouchable(true);

        // Each touch is copied, offset by the popup's last measured position relative to the root,
        // and dispatched to the Unity activity. The copy is recycled after dispatch, and the
        // method returns true so the popup consumes the original.
        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                MotionEvent newEvent = MotionEvent.obtain(event);
                newEvent.offsetLocation(previousKeyboardLeft, previousKeyboardTop);
                UnityPlayer.currentActivity.dispatchTouchEvent(newEvent);
                newEvent.recycle();
                return true;
            }
        });

        // ADJUST_RESIZE makes the popup's window shrink above the keyboard, which is what the
        // measurement relies on.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        this.rootView = rootView;
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);

        popupView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (popupView != null) {
                    handleOnGlobalLayout();
                }
            }
        });

        // Measures again before every draw as well as on layout; updateKeyboard drops repeats, and
        // returning true lets the draw go ahead.
        popupView.getViewTreeObserver().addOnPreDrawListener(
            new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (popupView != null) {
                        handleOnGlobalLayout();
                    }
                    return true;
                }
            });

        this.rootView.setOnSystemUiVisibilityChangeListener(
            new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if (popupView != null) {
                        // requestApplyInsets exists only from API 20 (KITKAT_WATCH); older
                        // versions fall back to a layout pass.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                            popupView.requestApplyInsets();
                        } else {
                            popupView.requestLayout();
                        }
                    }
                }
            });

        // Showing the popup is deferred to a runnable on the root view, so it happens once that
        // view's message queue runs rather than inside the constructor.
        this.rootView.post(new Runnable() {
            @Override
            public void run() {
                setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                showAtLocation(KeyboardSizeListener.this.rootView, Gravity.BOTTOM | Gravity.LEFT, 0, 0);

                // Force update
                popupView.requestLayout();

                Log.d(LOG_TAG, "initialize completed");
            }
        });
    }

    public void destroy() {
        dismiss();
    }

    private void onKeyboardShown(float left, float width, float height) {
        Log.d(LOG_TAG, "onKeyboardShown");

        KeyboardController.onKeyboardSizeChanged(left, width, height);
    }

    private void onKeyboardClosed(float left, float width) {
        Log.d(LOG_TAG, "onKeyboardClosed");

        KeyboardController.onKeyboardSizeChanged(left, width, 0);
    }

    /**
     * Reused on every measurement, which runs on each pre-draw, instead of allocating new arrays
     * each time.
     */
    int[] popupLocationOnScreen = new int[2];
    int[] rootLocationOnScreen = new int[2];

    private void handleOnGlobalLayout() {
        popupView.getLocationOnScreen(popupLocationOnScreen);
        rootView.getLocationOnScreen(rootLocationOnScreen);

        // Example: a root 1920 px high at screen y 0, with the popup at y 0 and 1100 px high,
        // gives keyboardTop 0 and keyboardHeight 1920 - 0 - 1100 = 820.
        int keyboardTop = popupLocationOnScreen[1] - rootLocationOnScreen[1];
        int keyboardHeight = rootView.getHeight() - keyboardTop - popupView.getHeight();
        int keyboardLeft = popupLocationOnScreen[0] - rootLocationOnScreen[0];
        int keyboardWidth = popupView.getWidth();

        // Fallback example: a root 1920 px high whose visible frame ends at bottom 1920 gives
        // height 0, which is reported as closed.
        if (keyboardHeight < KEYBOARD_HEIGHT_THRESHOLD) {
            Rect r = new Rect();
            popupView.getWindowVisibleDisplayFrame(r);
            keyboardHeight = rootView.getHeight() - r.bottom;
        }

        updateKeyboard(keyboardLeft, keyboardWidth, keyboardHeight, keyboardTop);
    }

    private void updateKeyboard(int keyboardLeft, int keyboardWidth, int keyboardHeight, int keyboardTop) {
        // Reports only when at least one of the four pixel values differs from the last report.
        if (previousKeyboardHeight != keyboardHeight || previousKeyboardLeft != keyboardLeft || previousKeyboardWidth != keyboardWidth
                || previousKeyboardTop != keyboardTop) {

            if (keyboardHeight == 0) {
                // Values are divided by the root size. For example, left 0 and width 1080 on a
                // root 1080 px wide give 0 and 1.0, and height 820 on a root 1920 px high gives
                // about 0.427.
                onKeyboardClosed((float) keyboardLeft / rootView.getWidth(), (float)keyboardWidth / rootView.getWidth());
            } else {
                onKeyboardShown(
                        (float) keyboardLeft / rootView.getWidth(),
                        (float) keyboardWidth / rootView.getWidth(),
                        (float) keyboardHeight / rootView.getHeight());
            }

            previousKeyboardHeight = keyboardHeight;
            previousKeyboardLeft = keyboardLeft;
            previousKeyboardWidth = keyboardWidth;
            previousKeyboardTop = keyboardTop;

            Log.d(LOG_TAG, "keyboard size: left: "
                    + previousKeyboardLeft + " width: "
                    + previousKeyboardWidth + " top:"
                    + previousKeyboardTop + " height: "
                    + previousKeyboardHeight);
        }
    }
}
