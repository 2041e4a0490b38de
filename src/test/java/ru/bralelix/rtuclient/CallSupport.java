package ru.bralelix.rtuclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.function.BooleanSupplier;

import ru.bralelix.rtuclient.di.Di;
import ru.bralelix.rtuclient.ui.call.CallActivity;
import rtustub.RtuServer;
import stubs.sip.SipServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.bralelix.rtuclient.TestApp.waitFor;

/** Calls-test helper: a user signed in against the RTU stand-in, and waits across the SIP stand-in's thread. */
final class CallSupport {
    private CallSupport() {
    }

    static Di di() {
        return SoftphoneApplication.Companion.getDi();
    }

    /**
     * Signs alice in on the login screen as a user does; the phone screen follows and the launcher's
     * registration stores the SIP account. Returns the phone screen.
     */
    static Activity signIn(RtuServer rtu) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        SipServer.reset();
        TestApp.registerContactsProvider();
        return TestApp.signIn(rtu);
    }


    /** Like waitFor, but the main looper's clock runs along with real time (the call duration is wall-clock time). */
    static void waitTicking(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(100);
            pass(100);
        }
    }

    /** Lets the main looper's clock run (timers of the app: local SDP gathering, durations, timeouts). */
    static void pass(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Opens the call screen the app asked for last. */
    static CallActivity openCallScreen() {
        Intent next;
        Intent call = null;
        while ((next = shadowOf(TestApp.app()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(CallActivity.class.getName()))
                call = next;
        }
        assertTrue("the call screen was started", call != null);
        return Robolectric.buildActivity(CallActivity.class, call).setup().get();
    }

    /** Clicks the shown view whose text is `text`, as a user taps a labelled button. */
    static void clickText(Activity screen, String text) {
        View v = findText(screen.getWindow().getDecorView(), text);
        assertTrue("\"" + text + "\" shown in " + texts(screen), v != null);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findText(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof android.widget.TextView && text.equals(String.valueOf(((android.widget.TextView) view).getText()))) return view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Dials number from the dialer of the phone screen and waits for the call to be placed. */
    static ru.bralelix.rtuclient.core.misc.RtuClientCall dial(Activity phone, String number, boolean video) throws InterruptedException {
        ((android.widget.EditText) phone.findViewById(R.id.edNumber)).setText(number);
        click(phone, video ? R.id.btCallVideo : R.id.btCallAudio);
        waitFor("call placed", () -> di().getCallManager().getFocusedCall() != null
                && di().getCallManager().getFocusedCall().getRemoteNumber().equals(number));
        return di().getCallManager().getFocusedCall();
    }

    /** Waits until the call reaches state; the local description takes 1 s of gathering. */
    static void waitState(ru.bralelix.rtuclient.core.misc.RtuClientCall call, ru.bralelix.rtuclient.core.misc.RtuClientCall.State state) throws InterruptedException {
        waitTicking("state " + state + " (is " + call.getState() + ")", () -> call.getState() == state);
    }

    /** The fragment the call screen shows. */
    static Object shown(CallActivity screen) {
        pass(0);
        return screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The posted notification whose title is `title`, or null. */
    static android.app.Notification notification(String title) {
        android.app.NotificationManager nm = (android.app.NotificationManager) TestApp.app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (android.app.Notification n : shadowOf(nm).getAllNotifications())
            if (title.equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)))) return n;
        return null;
    }

    /** The posted notifications, as "title: text". */
    static List<String> notifications() {
        android.app.NotificationManager nm = (android.app.NotificationManager) TestApp.app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        List<String> shown = new java.util.ArrayList<>();
        for (android.app.Notification n : shadowOf(nm).getAllNotifications())
            shown.add(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
        return shown;
    }

    /** The activity a pending intent opens, started as the system does when it is sent. */
    static CallActivity open(android.app.PendingIntent pending) {
        Intent intent = shadowOf(pending).getSavedIntent();
        return Robolectric.buildActivity(CallActivity.class, intent).setup().get();
    }

    /** Asserts that each shown image and text of the screen lies whole on it, and none over another. */
    static void assertLaidOutApart(Activity screen) {
        View decor = screen.getWindow().getDecorView();
        List<android.graphics.Rect> shown = new java.util.ArrayList<>();
        collectRects(decor, shown);
        for (int i = 0; i < shown.size(); i++) {
            assertTrue(shown.get(i) + " on the screen", new android.graphics.Rect(0, 0, decor.getWidth(), decor.getHeight()).contains(shown.get(i)));
            for (int j = i + 1; j < shown.size(); j++)
                assertTrue(shown.get(i) + " apart from " + shown.get(j), !android.graphics.Rect.intersects(shown.get(i), shown.get(j)));
        }
    }

    private static void collectRects(View view, List<android.graphics.Rect> rects) {
        if (!view.isShown()) return;
        if (view instanceof android.widget.ImageView || view instanceof android.widget.TextView) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            rects.add(new android.graphics.Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()));
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collectRects(((android.view.ViewGroup) view).getChildAt(i), rects);
        }
    }

    static List<String> texts(Activity screen) {
        return TestApp.visibleTexts(screen.getWindow().getDecorView());
    }

    static void click(Activity screen, int id) {
        View v = screen.findViewById(id);
        assertTrue("view " + screen.getResources().getResourceEntryName(id) + " shown", v != null && v.isShown());
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
