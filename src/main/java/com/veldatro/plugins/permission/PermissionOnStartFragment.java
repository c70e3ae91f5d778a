/*
 * Headless fragment with a transparent view that runs the launch-time permission flow. Each time
 * it resumes it either acknowledges launch, shows an education dialog whose OK button starts the
 * system request, or shows an app-settings dialog whose buttons open settings or finish the
 * activity. onRequestPermissionsResult updates each permission's state, then acknowledges launch
 * or reopens a dialog with retry wording. It shares PermissionManager's static map and
 * optional-only flag, and it is removed through its FRAGMENT_NAME tag when launch is acknowledged.
 */
package com.veldatro.plugins.permission;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.veldatro.plugins.R;
import com.veldatro.plugins.utilities.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class PermissionOnStartFragment extends Fragment{

	/**
	 * Only results that carry this code update per-permission state in onRequestPermissionsResult.
	 */
	private static final int REQUEST_CODE = 12345698;
	/**
	 * The tag PermissionManager uses both to add this fragment and to find it again for removal.
	 */
	static final String FRAGMENT_NAME = "RGPermissionManagerFragment";
	private AlertDialog educationDialog;
	private AlertDialog appSettingsDialog;
	/**
	 * Set once a request leaves a required permission missing, which switches the education dialog
	 * to the retry/quit wording.
	 */
	private boolean isErrorInPermission = false;
	/**
	 * A plain instance field; once true, showDialog acknowledges launch without asking again.
	 */
	private boolean isOptionalPermissionsAskedOnce;

	/**
	 * The same object PermissionManager caches, so state changes on its PermissionInfo entries are
	 * seen by both classes.
	 */
	private HashMap<String, PermissionInfo> permissionsMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		permissionsMap = PermissionManager.getPermissionsMap(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A bare transparent view lets the fragment sit on the content view without hiding the
		// game.
		View view = new View(getActivity());
		view.setBackgroundColor(Color.TRANSPARENT);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so coming back from the system request or from app settings
		// re-checks state and picks the next step.
		showDialog();
	}

	@Override
	public void onPause() {
		printLog("Called pause");
		super.onPause();
		// Dismissing here lets the isShowing guard in showDialog allow a fresh dialog on the next
		// resume.
		if (appSettingsDialog != null)
			appSettingsDialog.dismiss();
		if (educationDialog != null)
			educationDialog.dismiss();
	}

	/**
	 * With a matching request code, each returned permission found in the map refreshes its
	 * new-permission state, and an optional-only request is marked as asked once.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		printLog("PermissionOnStartFragment.onRequestPermissionsResult()->>called, Permissions: " + Arrays.toString(permissions));
		printLog("PermissionOnStartFragment.onRequestPermissionsResult()->>called, Permissions: " + Arrays.toString(grantResults));

		if (requestCode == REQUEST_CODE) {
			for (String permission : permissions) {
				PermissionInfo permissionInfo = permissionsMap.get(permission);
				if (permissionInfo != null) {
					permissionInfo.updateIsPermissionNewAfterRequest(getActivity());
				}
			}
			if (isAskingOptionalPermissionOnly())
				isOptionalPermissionsAskedOnce = true;
		} else {
			printLog("Request Code is not matched: " + requestCode);
		}

		//Updated Permission Status
		for (PermissionInfo permissionInfo : permissionsMap.values()) {
			printLog("Permission Check: " + permissionInfo.toString());
		}


		// Optional-only with everything granted also stores the preference flag; the
		// required-permission path acknowledges without storing it.
		if( isAskingOptionalPermissionOnly() && isAllPermissionGranted() ) {
			setOptionalPermissionAlreadyAsked();
			PermissionManager.sendGameLaunchAckToUnity(getActivity());
		}
		else if ( PermissionManager.isAllRequiredPermissionsGranted(getActivity()) ) {
			printLog("All Required Permissions Granted, Allowing game to Process");
			PermissionManager.sendGameLaunchAckToUnity(getActivity());
		} else {
			// Set before showDialog so that a second education dialog uses the retry wording.
			isErrorInPermission = true;
			showDialog();
		}
	}

	private void showDialog() {
		// Both onResume and the request result call this method, so it returns early instead of
		// stacking a second dialog.
		if ((educationDialog != null && educationDialog.isShowing()) || (appSettingsDialog != null && appSettingsDialog.isShowing())) {
			return;
		}
		printLog("PermissionOnStartFragment.showDialog()");
		// Check order matters: in an optional-only flow where nothing can be asked any more,
		// canAskPermissions is false and the optional-only branch acknowledges launch instead of
		// showing the settings dialog.
		if (isAllPermissionGranted() || isOptionalPermissionsAskedOnce) {
			PermissionManager.sendGameLaunchAckToUnity(getActivity());
		} else if (canAskPermissions()) {
			showEducationDialog();
		} else if (isAskingOptionalPermissionOnly()) {
			PermissionManager.sendGameLaunchAckToUnity(getActivity());
		} else {
			showAppSettingsDialog();
		}
	}

	private void askPermissions() {
		String[] permissionToAskList = getPermissionsToAsk();
		// The list is empty when every permission is granted or can no longer be asked; launch is
		// then acknowledged directly.
		if (permissionToAskList.length > 0) {
			requestPermissions(permissionToAskList, REQUEST_CODE);
		} else {//Weird case, permission request should not come here
			PermissionManager.sendGameLaunchAckToUnity(getActivity());
		}
	}

	private String[] getPermissionsToAsk() {
		ArrayList<String> permissionToAskList = new ArrayList<>();
		for (PermissionInfo permissionInfo : permissionsMap.values()) {
			//as per Android Doc if permission is granted or never ask again is checked, we can not ask permission
			if (!permissionInfo.isPermissionGranted() && permissionInfo.canAskPermission(getActivity())) {
				permissionToAskList.add(permissionInfo.getName());
			}
		}
		return permissionToAskList.toArray(new String[0]);
	}

	/**
	 * A null map, or one with no askable entry, gives false and sends showDialog on to its later
	 * branches.
	 */
	private boolean canAskPermissions() {
		if (permissionsMap != null)
			for (PermissionInfo permissionInfo : permissionsMap.values()) {
				if (permissionInfo.canAskPermission(getActivity())) {
					return true;
				}
			}
		return false;
	}

	/**
	 * An empty map counts as all granted, so showDialog acknowledges launch at once.
	 */
	private boolean isAllPermissionGranted() {
		for (PermissionInfo permissionInfo : permissionsMap.values()) {
			if (!permissionInfo.isPermissionGranted())
				return false;
		}
		return true;
	}

	private void showEducationDialog() {
		String message;

		// In the error state the education dialog takes the app-settings text but keeps its own
		// Retry and Quit actions.
		if (isErrorInPermission)
			message = getString(R.string.app_settings_popup_message);
		else
			message = getString(R.string.education_popup_message);


		// Appends one bold HTML line per listed permission, rendered by Html.fromHtml below.
		message += prepareTextForEducationPopup(permissionsMap, false);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
		builder.setMessage(Html.fromHtml(message));
		// Not cancelable, and the key listener consumes every key, so the buttons are the only way
		// out.
		builder.setCancelable(false);

		if (isErrorInPermission) {
			builder.setTitle(R.string.app_settings_popup_title);
			builder.setPositiveButton(R.string.rg_retry, new EducationPopupDialogListener());
			builder.setNegativeButton(R.string.rg_quit, new EducationPopupDialogListener());
		} else {
			builder.setTitle(R.string.education_popup_title);
			builder.setPositiveButton(android.R.string.ok, new EducationPopupDialogListener());
		}
		educationDialog = builder.create();
		educationDialog.setOnKeyListener(getOnKeyListener());
		educationDialog.show();
	}

	private void showAppSettingsDialog() {
		String message = getString(R.string.app_settings_popup_message);
		// Lists only required permissions that are not granted and can no longer be asked.
		message += prepareTextForEducationPopup(permissionsMap, true);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
		builder.setTitle(R.string.app_settings_popup_title);
		builder.setMessage(Html.fromHtml(message));
		builder.setPositiveButton(R.string.rg_app_settings, new AppSettingsPopupDialogListener());
		builder.setNegativeButton(R.string.rg_quit, new AppSettingsPopupDialogListener());
		builder.setCancelable(false);

		appSettingsDialog = builder.create();
		appSettingsDialog.setOnKeyListener(getOnKeyListener());
		appSettingsDialog.show();
	}

	/**
	 * For app settings, only required permissions that can no longer be asked are listed. Otherwise
	 * required entries come before optional ones. Order within each group follows HashMap
	 * iteration and is unspecified.
	 */
	private String prepareTextForEducationPopup(HashMap<String, PermissionInfo> permMap, boolean forAppSetting) {
		// Two builders let required entries come first whatever order the map iterates in.
		StringBuilder reqText = new StringBuilder();
		StringBuilder optionalText = new StringBuilder();

		if (permMap != null)
			for (PermissionInfo permissionInfo : permMap.values()) {
				if (!PermissionManager.isPermissionGranted(getActivity(), permissionInfo.getName())) {
					if (forAppSetting) {
						if (permissionInfo.isRequired() && !permissionInfo.canAskPermission(getActivity())) {
							reqText.append("<br/><b>")
							       .append(permissionInfo.getDisplayableName())
							       .append("</b>: ").append(permissionInfo.getEducationMessage());
						}
					} else {
						if (permissionInfo.canAskPermission(getActivity())) {
							if (permissionInfo.isRequired()) {
								reqText.append("<br/><b>")
								       .append(permissionInfo.getDisplayableName())
								       .append("</b>: ").append(permissionInfo.getEducationMessage());
							} else {
								optionalText.append("<br/><b>")
								            .append(permissionInfo.getDisplayableName())
								            .append("</b>: ").append(permissionInfo.getEducationMessage());
							}
						}

					}
				}
			}

		return reqText.toString() + optionalText.toString();
	}

	private static void printLog(String message) {
		Log.d("RG_Permission", message);
	}

	/**
	 * Positive requests the permissions and then dismisses; negative finishes the activity;
	 * neutral only logs, since no neutral button is set.
	 */
	private class EducationPopupDialogListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					printLog("BUTTON_POSITIVE Pressed");
					askPermissions();
					dialog.dismiss();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					closeGame();
					printLog("BUTTON_NEGATIVE Pressed");
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					printLog("BUTTON_NEUTRAL Pressed");
					break;
			}
		}
	}

	private class AppSettingsPopupDialogListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					printLog("BUTTON_POSITIVE Pressed");
					// Opening settings pauses this fragment; on return, onResume runs showDialog
					// again to re-check the grants.
					Util.openAppSettings(((AlertDialog) dialog).getContext());
					dialog.dismiss();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					printLog("BUTTON_NEGATIVE Pressed");
					closeGame();
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					printLog("BUTTON_NEUTRAL Pressed");
					break;
			}
		}
	}

	private DialogInterface.OnKeyListener getOnKeyListener() {
		return new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					Util.showToast(getActivity(), "Sorry! You Cannot Go Back At This Stage", Toast.LENGTH_SHORT);
				}

				// Returning true for every key consumes all key events; Back only shows a toast.
				return true;
			}
		};
	}



	private void setOptionalPermissionAlreadyAsked() {
		// Stores 1 under rg_permission_pref_optional_asked through the shared-preferences helper.
		Util.putIntInSharedPref(getActivity(), "rg_permission_pref_optional_asked", 1);
	}

	private boolean isAskingOptionalPermissionOnly() {
		// Reads the static flag that PermissionManager.askOnlyOptionalPermissions stores before
		// adding this fragment.
		return PermissionManager.askOnlyOptionalPermissions;
	}

	private void closeGame() {
		// Finishes the host activity, which also tears down this fragment.
		getActivity().finish();
	}

}
