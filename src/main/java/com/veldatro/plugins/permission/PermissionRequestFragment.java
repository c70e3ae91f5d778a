/*
 * onCreate copies the permission name, the Unity target and two messages from the fragment's
 * arguments. Every onResume then takes one of three paths: already granted answers true at once;
 * askable shows the education dialog, whose OK starts the system request; otherwise a dialog
 * offers the app settings screen. The system's answer returns through onRequestPermissionsResult,
 * which updates the permission's new mark before answering. Cancel on either dialog answers false,
 * and sendAnswer is the only exit.
 */
package com.veldatro.plugins.permission;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.veldatro.plugins.R;
import com.veldatro.plugins.utilities.UnityController;
import com.veldatro.plugins.utilities.Util;

/**
 * Asks one permission for Unity and sends the answer, "true" or "false", to
 * gameObject.functionName. It removes itself once the answer is sent.
 */
public class PermissionRequestFragment extends Fragment {

	/**
	 * Results that arrive with any other code are ignored in onRequestPermissionsResult.
	 */
	private static final int REQUEST_CODE = 12345699;
	private String permissionName;
	private String gameObject;
	private String functionName;
	private String educationalMessage;
	private String appSettingsMessage;
	/**
	 * Kept so that onPause can dismiss the dialog and showDialog can skip building a second one
	 * while it shows.
	 */
	private AlertDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All five keys are read without checks; a missing key gives a null field, and missing
		// arguments throw here.
		Bundle bundle = getArguments();
		permissionName = bundle.getString("permissionName");
		gameObject = bundle.getString("gameObject");
		functionName = bundle.getString("functionName");
		educationalMessage = bundle.getString("educationalMessage");
		appSettingsMessage = bundle.getString("appSettingsMessage");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so coming back from app settings checks the grant again.
		if (PermissionManager.isPermissionGranted(getActivity(), permissionName)) {
			sendAnswer(true);
		} else if (PermissionManager.canAskPermission(getActivity(), permissionName)) {
			showDialog(educationalMessage, android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Both buttons share this listener; which tells them apart, and
					// setCancelable(false) leaves the buttons as the only way to close the dialog.
					if (which == DialogInterface.BUTTON_POSITIVE)
						requestPermissions(new String[]{permissionName}, REQUEST_CODE);
					else
						sendAnswer(false);
				}
			});
		} else {
			showDialog(appSettingsMessage, R.string.rg_app_settings, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Opening settings sends no answer; the answer waits for the next resume.
					if (which == DialogInterface.BUTTON_POSITIVE)
						Util.openAppSettings(((AlertDialog) dialog).getContext());
					else
						sendAnswer(false);
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The system request and the settings screen both pause the fragment, so the dialog does
		// not stay over them, and the next resume can build a fresh one.
		if (dialog != null)
			dialog.dismiss();
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		printLog("PermissionRequestFragment.onRequestPermissionsResult()->>called, requestCode: " + requestCode);
		if (requestCode != REQUEST_CODE)
			return;

		// Built with the short constructor, since only the name matters for the mark and the grant
		// check.
		PermissionInfo permissionInfo = new PermissionInfo(getActivity(), permissionName);
		permissionInfo.updateIsPermissionNewAfterRequest(getActivity());

		// Answers from the live grant state, not from grantResults.
		sendAnswer(permissionInfo.isPermissionGranted());
	}

	private void showDialog(String message, int positiveButton, DialogInterface.OnClickListener listener) {
		if (dialog != null && dialog.isShowing())
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(positiveButton, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		dialog = builder.create();
		dialog.show();
	}

	private void sendAnswer(boolean isGranted) {
		UnityController.sendMessageToUnity(gameObject, functionName, String.valueOf(isGranted));
		// Removing the fragment stops a later resume from sending a second answer; commit
		// schedules the removal rather than doing it at once.
		getFragmentManager().beginTransaction().remove(this).commit();
	}

	private static void printLog(String message) {
		Log.d("RG_Permission", message);
	}
}
