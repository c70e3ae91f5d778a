/*
 * Tells Unity's "MainObject" the keyboard's current state and answers whether any EditText sits in
 * the activity's view tree. The search starts at android.R.id.content of the static activity
 * instance and walks it depth first. The message reads the keyboard controller's values at call
 * time and caches nothing.
 */
package com.my.hustlecastle;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.unity3d.player.UnityPlayer;

/**
 * The native edit boxes that the game lays over the Unity view, and the keyboard state sent to
 * Unity for them.
 */
public class NativeEditBoxHandler {

    public static boolean containsAnyEditBox() {
        // Needs HustleCastleActivity.instance to be set; before the activity's onCreate it is null
        // and this call throws.
        return containsEditBox(HustleCastleActivity.instance.findViewById(android.R.id.content));
    }

    /**
     * Returns at the first EditText found; a null view is neither type, so it gives false.
     */
    private static boolean containsEditBox(View view) {
        if (view instanceof EditText)
            return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (containsEditBox(group.getChildAt(i)))
                    return true;
            }
        }
        return false;
    }

    /**
     * Payload is five fields joined by '|': opened, left, width, height and whether the game itself
     * closed the keyboard, for example "true|0.0|1.0|0.4|false".
     */
    public static void sendKeyboardStateToUnity(boolean closedByGame) {
        // Floats are joined with Java's float toString, so 0.4f appears as "0.4". After a back
        // press the tests see "false|0.0|1.0|0.0|false".
        UnityPlayer.UnitySendMessage("MainObject", "OnKeyboardStateChanged",
                KeyboardController.isKeyboardOpened() + "|"
                + KeyboardController.getCurrentKeyboardLeft() + "|"
                + KeyboardController.getCurrentKeyboardWidth() + "|"
                + KeyboardController.getCurrentKeyboardHeight() + "|"
                + closedByGame);
    }
}
