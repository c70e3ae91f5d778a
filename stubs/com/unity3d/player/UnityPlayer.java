// Stand-in for Unity's player view (the engine and host are not rebuilt here): it records the
// current activity and writes each message meant for a Unity object as one log line, tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
        // Unity's view takes the key input, so it holds the focus that an edit box gives up.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
