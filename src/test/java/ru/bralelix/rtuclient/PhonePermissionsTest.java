/*
 * Checks the permission screen the app launches into when permissions are missing. Granting
 * everything through Dexter's request moves on to the login screen. Denying keeps the same screen,
 * now showing a warning and a continue button that also leads to login. The answer helper taps the
 * request button, builds the DexterActivity that was started, and returns a result of all granted
 * or all denied for whatever was asked. It then follows to the next activity.
 */
package ru.bralelix.rtuclient;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.karumi.dexter.DexterActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import ru.bralelix.rtuclient.ui.LauncherActivity;
import ru.bralelix.rtuclient.ui.RequestPermissionsActivity;
import ru.bralelix.rtuclient.ui.auth.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The permissions screen (RequestPermissionsActivity) asking through Dexter, and "continue without". */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PhonePermissionsTest {

    @After
    public void tearDown() {
        // A static of the launcher: a new process starts with it false.
        LauncherActivity.continueWithoutPermissions = false;
    }

    /** Taps "Grant permissions" and answers the system dialog Dexter opens, granting or denying all. */
    private static Activity answer(Activity screen, boolean grant) throws Exception {
        screen.findViewById(R.id.button_request_permission).performClick();
        ShadowLooper.idleMainLooper();
        Intent dexter = shadowOf(TestApp.app()).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), dexter.getComponent().getClassName());
        DexterActivity dialog = Robolectric.buildActivity(DexterActivity.class, dexter).setup().get();
        ShadowLooper.idleMainLooper();
        // Reads the permissions Dexter actually asked for, so the test never hardcodes the list.
        String[] asked = shadowOf(dialog).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting in the shadow application as well lets later permission checks by the launcher
        // see them; the results array alone only informs Dexter.
        if (grant) shadowOf(TestApp.app()).grantPermissions(asked);
        // Answers with the request code Dexter used, so its listener receives the result.
        dialog.onRequestPermissionsResult(shadowOf(dialog).getLastRequestedPermission().requestCode, asked, results);
        ShadowLooper.idleMainLooper();
        return TestApp.follow(screen);
    }

    @Test
    public void grantingThroughDexterGoesOnToTheLauncher() throws Exception {
        Activity screen = TestApp.launch();
        assertTrue(screen instanceof RequestPermissionsActivity);
        Activity next = answer(screen, true);
        assertTrue(screen.isFinishing());
        assertTrue(String.valueOf(next), next instanceof LoginActivity);
    }

    @Test
    public void afterADenialContinueGoesOnWithoutThePermissions() throws Exception {
        Activity screen = TestApp.launch();
        Activity same = answer(screen, false);
        // On denial follow hands back the screen itself, meaning no new activity was started.
        assertEquals(screen, same);
        assertTrue(TestApp.visibleTexts(screen.getWindow().getDecorView()).toString(),
                TestApp.visibleTexts(screen.getWindow().getDecorView()).get(0).contains(screen.getString(R.string.unsufficient_permission_warning)));
        // After a denial the request button is hidden; the warning and the continue button replace
        // it.
        assertFalse(screen.findViewById(R.id.button_request_permission).isShown());
        screen.findViewById(R.id.button_continue_launch).performClick();
        Activity next = TestApp.follow(screen);
        assertTrue(screen.isFinishing());
        assertTrue(String.valueOf(next), next instanceof LoginActivity);
    }
}
