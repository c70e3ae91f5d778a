/*
 * These Robolectric tests run the start-up and on-demand permission flows end to end against the
 * real activity. Dialogs are found and pressed through ShadowAlertDialog, and
 * answerPermissionRequest stands in for the user on the system's permission screen. Outcomes are
 * read from the last Unity message, the fragment manager or the started activity. The tests show
 * GET_ACCOUNTS as a required permission labelled "Contacts" and WRITE_EXTERNAL_STORAGE as an
 * optional one labelled "Storage"; LAUNCH is the message sent once the game may start.
 */
package com.veldatro.plugins.permission;

import static com.my.hustlecastle.HustleCastleActivityTest.lastUnityMessage;
import static com.my.hustlecastle.HustleCastleActivityTest.runUiThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.my.hustlecastle.HustleCastleActivity;
import com.veldatro.plugins.utilities.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    private static final String ACCOUNTS = Manifest.permission.GET_ACCOUNTS;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String LAUNCH = "RGPermissionPluginObject.OnAllRequiredPermissionGrantedCallback(StartGameFromAndroid)";

    private HustleCastleActivity activity;

    /** PermissionManager caches its map statically, and it outlives a test: start each afresh. */
    @Before
    public void launch() throws Exception {
        // Nulling both fields makes PermissionManager build them again from the manifest.
        for (String name : new String[]{"permissionsMap", "permissionsToAskList"}) {
            Field field = PermissionManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        PermissionManager.askOnlyOptionalPermissions = false;
        activity = Robolectric.buildActivity(HustleCastleActivity.class).setup().get();
    }

    private static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails at once when the latest dialog has already closed.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The click runs the dialog listener; runUiThread then drains any work it posted.
        runUiThread();
    }

    /** Plays the system's permission screen: grants the given ones, refuses the rest. */
    private void answerPermissionRequest(String... granted) {
        // The request arrives as an activity for result, and the permission names are read from
        // the platform's request extras.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            boolean grant = Arrays.asList(granted).contains(names[i]);
            if (grant)
                shadowOf(activity.getApplication()).grantPermissions(names[i]);
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // RESULT_OK with both extras routes the answer back to the fragment that asked.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        runUiThread();
    }

    @Test
    public void startUpFlowLaunchesTheGameOnceRequiredAreGranted() {
        PermissionManager.askPermissions(activity);
        runUiThread();
        AlertDialog education = shownDialog();
        String message = shadowOf(education).getMessage().toString();
        // One education dialog lists both permissions, and Unity hears nothing before the answer.
        assertTrue(message.contains("Contacts") && message.contains("Storage"));
        assertNull(lastUnityMessage());

        press(education, DialogInterface.BUTTON_POSITIVE);
        answerPermissionRequest(ACCOUNTS);
        assertEquals(LAUNCH, lastUnityMessage());
        // The manager's fragment removes itself once LAUNCH is sent.
        assertNull(activity.getFragmentManager().findFragmentByTag("RGPermissionManagerFragment"));
    }

    @Test
    public void refusedRequiredPermissionOffersRetryOrQuit() {
        PermissionManager.askPermissions(activity);
        runUiThread();
        press(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        // With a rationale allowed, the refused required permission stays askable, so the dialog
        // offers Retry instead of settings; its negative button finishes the activity.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(ACCOUNTS, true);
        answerPermissionRequest(STORAGE);

        AlertDialog retry = shownDialog();
        assertEquals("Retry", retry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertNull(lastUnityMessage());
        press(retry, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionThatCanNoLongerBeAskedLeadsToAppSettings() {
        // Marked not new with no rationale, Contacts can no longer be asked, and Storage is
        // already granted, so the settings dialog is the only one shown.
        new PermissionInfo(activity, ACCOUNTS).setIsPermissionNew(false);
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        PermissionManager.askPermissions(activity);
        runUiThread();

        AlertDialog appSettings = shownDialog();
        assertTrue(shadowOf(appSettings).getMessage().toString().contains("Contacts"));
        press(appSettings, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The URI is built from the app's package name.
        assertEquals("package:com.my.hustlecastle", settings.getDataString());
        assertNull(lastUnityMessage());
    }

    @Test
    public void optionalOnlyLaunchesAfterOneAnswerAndRemembersAllGranted() {
        // The start-up check has already built the map from the manifest; Unity's list replaces it.
        assertFalse(PermissionManager.isAllRequiredPermissionsGranted(activity));
        // Unity passes the optional list as a JSON array string.
        PermissionManager.askOnlyOptionalPermissions(activity, "[\"" + STORAGE + "\"]", true);
        runUiThread();
        press(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        // No grant at all still sends LAUNCH in optional-only mode, but the optional_asked key
        // stays 0 because not every permission was granted.
        answerPermissionRequest();
        assertEquals(LAUNCH, lastUnityMessage());
        assertEquals(0, Util.getIntFromSharedPref(activity, "rg_permission_pref_optional_asked", 0));

        ShadowLog.clear();
        // The two-argument form asks again without a new list; granting Storage this time stores
        // 1.
        PermissionManager.askOnlyOptionalPermissions(activity, true);
        runUiThread();
        press(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        answerPermissionRequest(STORAGE);
        assertEquals(LAUNCH, lastUnityMessage());
        assertEquals(1, Util.getIntFromSharedPref(activity, "rg_permission_pref_optional_asked", 0));
    }

    @Test
    public void malformedOptionalListKeepsTheManifestLists() {
        // Malformed JSON leaves the manifest lists in place, so the dialog still names Contacts.
        PermissionManager.askOnlyOptionalPermissions(activity, "[not json", true);
        runUiThread();
        assertTrue(shadowOf(shownDialog()).getMessage().toString().contains("Contacts"));
    }

    @Test
    public void selectivePermissionAnswersTheGivenUnityObject() {
        // The arguments give the Unity object, the method, the education text, the settings text
        // and the permission.
        PermissionManager.askSelectivePermission(activity, "Shop", "OnAccounts", "To sign in", "Open settings", ACCOUNTS);
        runUiThread();
        AlertDialog education = shownDialog();
        assertEquals("To sign in", shadowOf(education).getMessage().toString());
        press(education, DialogInterface.BUTTON_POSITIVE);
        answerPermissionRequest(ACCOUNTS);
        assertEquals("Shop.OnAccounts(true)", lastUnityMessage());
        assertNull(activity.getFragmentManager().findFragmentByTag("PermissionRequestFragment"));
    }

    @Test
    public void queriesFollowTheManifestAndTheGrants() {
        assertTrue(PermissionManager.isPermissionExistInManifest(activity, ACCOUNTS));
        // CAMERA is not declared in the manifest.
        assertFalse(PermissionManager.isPermissionExistInManifest(activity, Manifest.permission.CAMERA));

        assertFalse(PermissionManager.isAllRequiredPermissionsGranted(activity));
        // New and not granted means askable; not new without a rationale means not askable; a
        // rationale makes it askable again; once granted it is never askable.
        assertTrue(PermissionManager.canAskPermission(activity, ACCOUNTS));
        new PermissionInfo(activity, ACCOUNTS).setIsPermissionNew(false);
        assertFalse(PermissionManager.canAskPermission(activity, ACCOUNTS));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(ACCOUNTS, true);
        assertTrue(PermissionManager.canShowRationalDialog(activity, ACCOUNTS));
        assertTrue(PermissionManager.canAskPermission(activity, ACCOUNTS));

        shadowOf(activity.getApplication()).grantPermissions(ACCOUNTS);
        assertTrue(PermissionManager.isAllRequiredPermissionsGranted(activity));
        assertFalse(PermissionManager.canAskPermission(activity, ACCOUNTS));
    }
}
