/*
 * Robolectric tests that start the app from a launcher intent and check where LauncherActivity
 * sends the user: to the permissions screen when nothing is granted, to the login screen for a new
 * user, and to the phone screen, with the softphone service started, for an account marked logged
 * in. The main looper is paused, so each test idles it itself to let delayed and posted work run.
 */
package ru.bralelix.rtuclient;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.List;

import ru.bralelix.rtuclient.model.AuthNode;
import ru.bralelix.rtuclient.ui.PhoneActivity;
import ru.bralelix.rtuclient.ui.RequestPermissionsActivity;
import ru.bralelix.rtuclient.ui.auth.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The program's start: Application.onCreate with Di, then LauncherActivity's routing. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartTest {

    @Test
    public void withoutPermissionsTheLauncherAsksForThem() throws Exception {
        // With no permission granted, following the launcher's hops must end on the permissions
        // screen; a non-empty list of visible texts shows that it was laid out and shown.
        Activity screen = TestApp.launch();
        assertTrue(screen instanceof RequestPermissionsActivity);
        assertFalse(TestApp.visibleTexts(screen.getWindow().getDecorView()).isEmpty());
    }

    @Test
    public void aNewUserReachesTheLoginScreen() throws Exception {
        TestApp.grantAllPermissions();
        Activity screen = TestApp.launch();
        assertTrue(screen instanceof LoginActivity);
        List<String> texts = TestApp.visibleTexts(screen.getWindow().getDecorView());
        // The collected texts serve as the failure message, so a failure shows what the screen
        // displayed.
        assertFalse(texts.toString(), texts.isEmpty());
    }

    @Test
    public void aLoggedInAccountGoesToThePhoneScreenAndStartsTheService() throws Exception {
        TestApp.grantAllPermissions();
        SoftphoneApplication.Companion.getDi().getLocalAccountGateway()
                .createLocalAccount("alice", new AuthNode("127.0.0.1:1", "", true));
        // The new account starts logged out; the edit below stores a copy that passes true as its
        // third value, and the launcher must then treat the account as logged in.
        assertEquals(false, SoftphoneApplication.Companion.getDi().getGetLocalAccountUseCase().getLocalAccount().isLoggedIn());
        SoftphoneApplication.Companion.getDi().getEditLocalAccountUseCase().editAccount(
                SoftphoneApplication.Companion.getDi().getGetLocalAccountUseCase().getLocalAccount().copy("alice", new AuthNode("127.0.0.1:1", "", true), true, ""),
                ok -> kotlin.Unit.INSTANCE);
        // Idling runs anything the edit posted to the main looper, so the launcher reads the
        // updated account.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        org.robolectric.Robolectric.buildActivity(ru.bralelix.rtuclient.ui.LauncherActivity.class, intent).setup();
        // Two seconds of looper time cover the splash delay; only the first activity started is
        // checked here, rather than following every hop as TestApp.launch does.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(PhoneActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(SoftphoneApplication.Companion.getDi().getSoftphoneManager().isServiceStarted());
    }
}
