/*
 * Holds small Android helpers for the permission code: opening the app details settings screen,
 * showing a toast, and reading or writing ints in one private shared preferences file, which
 * PermissionInfo uses for its new marks.
 */
package com.veldatro.plugins.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

public class Util {

	private static final String SHARED_PREF_NAME = "rg_permission_prefs";

	/**
	 * Opens this app's details screen in the system settings, where the user can grant
	 * permissions that can no longer be asked.
	 */
	public static void openAppSettings(Context context) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
		// Needed when the context is not an Activity, because starting an activity from another
		// context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void showToast(Context context, String message, int duration) {
		Toast.makeText(context, message, duration).show();
	}

	public static void putIntInSharedPref(Context context, String key, int value) {
		// apply writes to disk in the background, but later reads see the new value at once.
		getSharedPref(context).edit().putInt(key, value).apply();
	}

	public static int getIntFromSharedPref(Context context, String key, int defaultValue) {
		return getSharedPref(context).getInt(key, defaultValue);
	}

	private static SharedPreferences getSharedPref(Context context) {
		// Every call opens the same file name, so all keys share one store.
		return context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
	}
}
