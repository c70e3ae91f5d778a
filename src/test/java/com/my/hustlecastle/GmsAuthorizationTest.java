/*
 * These Robolectric tests cover Play Games sign-in as seen from outside. Starting the activity
 * builds the client, and authenticate either answers Unity at once or starts a resolution activity
 * for result. The outcome reaches Unity as a logged message. Games.account holds the player the
 * client reports, and null means none. Posted work runs only when runUiThread idles the main
 * looper, so most assertions follow that call.
 */
package com.my.hustlecastle;

import static com.my.hustlecastle.HustleCastleActivityTest.lastUnityMessage;
import static com.my.hustlecastle.HustleCastleActivityTest.runUiThread;
import static com.my.hustlecastle.HustleCastleActivityTest.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

@RunWith(RobolectricTestRunner.class)
public class GmsAuthorizationTest {

    private HustleCastleActivity activity;

    /** GmsAuthorization's state is static and outlives a test: start each from a fresh one. */
    @Before
    public void resetSignInState() throws Exception {
        // A fresh object's field values serve as the defaults. Static fields are set with a null
        // receiver and instance fields on the shared instance. Final fields are skipped because
        // reflection cannot set a static final one.
        GmsAuthorization fresh = new GmsAuthorization();
        for (Field field : GmsAuthorization.class.getDeclaredFields()) {
            if (Modifier.isFinal(field.getModifiers()))
                continue;
            field.setAccessible(true);
            field.set(Modifier.isStatic(field.getModifiers()) ? null : GmsAuthorization.instance, field.get(fresh));
        }
        // Cleared so that no test starts with a player already signed in.
        Games.account = null;
    }

    private void launch(boolean playServicesInstalled) {
        if (playServicesInstalled)
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage("com.google.android.gms");
        // setup() runs create, start and resume, so the activity's onCreate has already prepared
        // the sign-in client.
        activity = Robolectric.buildActivity(HustleCastleActivity.class).setup().get();
    }

    private ShadowActivity.IntentForResult authenticateAndGetResolution(boolean fromUserInput) {
        GmsAuthorization.authenticate(fromUserInput, false);
        runUiThread();
        // Null when nothing was started for a result.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void userSignInGoesThroughTheResolutionToUnity() {
        launch(true);
        ShadowActivity.IntentForResult resolution = authenticateAndGetResolution(true);
        // The resolution must use the request code that the activity's result routing expects.
        assertEquals(9001, resolution.requestCode);
        assertFalse(GmsAuthorization.isAuthorized());

        // Set only after the resolution starts, so the player is found by the connect that follows
        // the result.
        Games.account = new Player("p1", "Name", "Nick");
        shadowOf(activity).receiveResult(resolution.intent, Activity.RESULT_OK, null);
        runUiThread();
        // The answer is a prefix followed by id, name and nickname joined by '|'. UA follows a
        // sign-in from user input and NUA one without it, as the two assertions show.
        assertEquals("MainObject.ContinueAccountsProcessGoogle(UA|p1|Name|Nick)", lastUnityMessage());
        assertTrue(GmsAuthorization.isAuthorized());

        // Once connected, authenticate answers directly and starts no resolution.
        GmsAuthorization.authenticate(false, false);
        runUiThread();
        assertEquals("MainObject.ContinueAccountsProcessGoogle(NUA|p1|Name|Nick)", lastUnityMessage());
    }

    @Test
    public void refusalBlocksAutomaticSignInUntilReset() {
        launch(true);
        shadowOf(activity).receiveResult(authenticateAndGetResolution(true).intent, Activity.RESULT_CANCELED, null);
        runUiThread();
        assertEquals("MainObject.AuthenticationCancelled()", lastUnityMessage());

        // After a refusal, sign-in without user input starts nothing, while sign-in from user
        // input still shows the resolution.
        assertNull(authenticateAndGetResolution(false));
        ShadowActivity.IntentForResult again = authenticateAndGetResolution(true);
        assertEquals(9001, again.requestCode);
        shadowOf(activity).receiveResult(again.intent, Activity.RESULT_CANCELED, null);
        runUiThread();

        GmsAuthorization.resetUserRefusedLogin();
        assertNotNull(authenticateAndGetResolution(false));
    }

    @Test
    public void withoutPlayServicesNothingHappens() {
        launch(false);
        // Without Play Services there is no resolution, no connection attempt and no message to
        // Unity.
        assertNull(authenticateAndGetResolution(true));
        assertFalse(GmsAuthorization.getApiClient().isConnecting());
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void logoutSignsOutAtOnceAndDisconnectsOnTheUiThread() {
        Games.account = new Player("p1", "Name", "Nick");
        launch(true);
        GmsAuthorization.authenticate(true, false);
        runUiThread();
        assertTrue(GmsAuthorization.isAuthorized());

        GmsAuthorization.logout();
        // Signed out before the UI thread runs; the disconnect and the cleared player only follow
        // runUiThread.
        assertFalse(GmsAuthorization.isAuthorized());
        runUiThread();
        assertFalse(GmsAuthorization.getApiClient().isConnected());
        assertNull(Games.account);
    }

    @Test
    public void connectedWithoutAPlayerStillAnswersUnity() {
        Games.account = new Player("p1", "Name", "Nick");
        launch(true);
        GmsAuthorization.authenticate(true, false);
        runUiThread();
        Games.account = null;
        // Called directly with a null bundle while no player exists, so the three fields are empty
        // strings.
        GmsAuthorization.instance.onConnected(null);
        assertEquals("MainObject.ContinueAccountsProcessGoogle(UA|||)", lastUnityMessage());
        GmsAuthorization.authenticate(false, false);
        // No runUiThread here: on a connected client the answer is sent during the authenticate
        // call itself.
        assertEquals("MainObject.ContinueAccountsProcessGoogle(NUA|||)", lastUnityMessage());
    }

    @Test
    public void suspendedConnectionIsRetriedAtMostFourTimesUntilConnected() {
        Games.account = new Player("p1", "Name", "Nick");
        launch(true);
        GoogleApiClient client = GmsAuthorization.getApiClient();
        // Each of the first four suspensions starts a reconnect, and the fifth does not.
        for (int i = 0; i < 4; i++) {
            client.disconnect();
            GmsAuthorization.instance.onConnectionSuspended(1);
            assertTrue(client.isConnecting());
        }
        client.disconnect();
        GmsAuthorization.instance.onConnectionSuspended(1);
        assertFalse(client.isConnecting());

        // A successful connect starts the count over, so the next suspension reconnects again.
        GmsAuthorization.authenticate(false, false);
        runUiThread();
        assertTrue(client.isConnected());
        client.disconnect();
        GmsAuthorization.instance.onConnectionSuspended(1);
        assertTrue(client.isConnecting());
    }
}
