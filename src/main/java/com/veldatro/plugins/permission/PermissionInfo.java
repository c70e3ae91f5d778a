/*
 * Describes one permission for the permission flow. The name, label, education text and required
 * flag are fixed at construction; grant and can-ask questions are passed to PermissionManager with
 * the stored context on every call. The "new" mark is an int in Util's shared preferences under
 * the prefix plus the name, where 1 means new and 0 means asked. updateIsPermissionNewAfterRequest
 * belongs after a request's answer has arrived, as PermissionRequestFragment calls it.
 */
package com.veldatro.plugins.permission;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.veldatro.plugins.utilities.Util;

public class PermissionInfo {

	/**
	 * A permission is new until it has been asked. The mark is kept in shared preferences, so it
	 * outlives this object and the app's run.
	 */
	private static final String PREF_NEW_PREFIX = "rg_permission_pref_new_";

	private final Context context;
	private final String name;
	private final String displayableName;
	private final String educationMessage;
	private final boolean required;

	public PermissionInfo(Context context, String name, String displayableName, String educationMessage, boolean required) {
		this.context = context;
		this.name = name;
		this.displayableName = displayableName;
		this.educationMessage = educationMessage;
		this.required = required;
	}

	public PermissionInfo(Context context, String name) {
		// Leaves the label and education text null and required false, for callers that only need
		// grant state and the new mark.
		this(context, name, null, null, false);
	}

	public String getName() {
		return name;
	}

	public boolean isRequired() {
		return required;
	}

	public String getDisplayableName() {
		return displayableName;
	}

	public String getEducationMessage() {
		return educationMessage;
	}

	public boolean isPermissionGranted() {
		return PermissionManager.isPermissionGranted(context, name);
	}

	public boolean canAskPermission(Context context) {
		return PermissionManager.canAskPermission(context, name);
	}

	public boolean getIsPermissionNew() {
		// A key never written defaults to 1, so an unrecorded permission counts as new; after
		// setIsPermissionNew(false) stores 0, this returns false.
		return Util.getIntFromSharedPref(context, PREF_NEW_PREFIX + name, 1) == 1;
	}

	public void setIsPermissionNew(boolean isPermissionNew) {
		Util.putIntInSharedPref(context, PREF_NEW_PREFIX + name, isPermissionNew ? 1 : 0);
	}

	/**
	 * After a request is answered: a permission whose rationale can now be shown has been asked at
	 * least once, so it is no longer treated as new. Below API 30 (R), a granted permission is also
	 * marked not new.
	 */
	public void updateIsPermissionNewAfterRequest(Activity activity) {
		if (PermissionManager.canShowRationalDialog(activity, name)) {
			// Checked first so the preference is written only when it still holds 1.
			if (getIsPermissionNew())
				setIsPermissionNew(false);
		}
		// Independent of the rationale check: below R, a granted permission becomes not new even
		// when no rationale can be shown.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && isPermissionGranted()) {
			setIsPermissionNew(false);
		}
	}

	@Override
	public String toString() {
		// Reads the live grant and preference state on each call.
		return "PermissionInfo{name=" + name + ", required=" + required + ", granted=" + isPermissionGranted() + ", new=" + getIsPermissionNew() + "}";
	}
}
