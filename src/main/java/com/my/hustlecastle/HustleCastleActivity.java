/*
 * Sets up the activity that hosts Unity. onCreate first records itself in the static instance,
 * which NativeEditBoxHandler reads to reach the content view. It then runs Unity's own setup, and
 * only after that starts sign-in, attaches the keyboard controller to the Unity player and enters
 * full screen. Activity results go to the base class first and then to the sign-in helper. On
 * destroy, the keyboard controller is torn down before the base class.
 */
package com.my.hustlecastle;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game activity: builds the Play Games client, tracks the soft keyboard over the Unity view and
 * keeps the navigation bar hidden.
 */
public class HustleCastleActivity extends UnityPlayerActivity {
    static HustleCastleActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so it is in place while the base class builds the Unity
        // player and for every later step.
        instance = this;
        super.onCreate(savedInstanceState);

        GmsAuthorization.instance.onCreate();
        // mUnityPlayer is assigned by UnityPlayerActivity.onCreate, so this call must follow
        // super.onCreate.
        KeyboardController.initialize(mUnityPlayer);
        setFlagsToHideNavigationBar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GmsAuthorization.instance.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Runs before the base class destroys the Unity player; the activity test checks that the
        // keyboard size popup stops showing.
        KeyboardController.destroy();
        super.onDestroy();
    }

    public void setFlagsToHideNavigationBar() {
        // The LAYOUT flags keep the content laid out as if the bars were hidden, so showing a bar
        // does not resize the Unity view. IMMERSIVE_STICKY lets a swipe show the bars briefly. The
        // keyboard test shows these flags set again some time after the keyboard hides.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
