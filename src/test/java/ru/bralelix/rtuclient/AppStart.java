package ru.bralelix.rtuclient;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import rtustub.RtuServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start (README): Robolectric creates the Application from the manifest and launches
 * LauncherActivity as the launcher would, follows the screens it opens, prints the visible texts of
 * the screen reached and saves a PNG of it as target/screen.png. -Dstart.activity=<class> opens that
 * activity from there; -Dstart.grant=true grants the runtime permissions before the launch, not on
 * the permissions screen. The RTU server stand-in runs beside it on 127.0.0.1:-Dstart.rtuPort (8447),
 * the address to type in the login form's server field; -Dstart.login=<login>:<password> types it with
 * the login and password into the login screen and taps sign in, as a user would; -Dstart.push=<type>:<json>
 * then delivers a push (TestApp.sendPush) and the notifications shown are printed; -Dstart.call=<number>
 * dials that number from the dialer. Not a test: surefire runs it only when named
 * with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w400dp-h720dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        RtuServer rtu = RtuServer.start(Integer.getInteger("start.rtuPort", 8447));
        System.out.println("RTU server stand-in: 127.0.0.1:" + rtu.getPort());
        if (Boolean.getBoolean("start.grant")) TestApp.grantAllPermissions();
        TestApp.registerContactsProvider();
        Activity screen = TestApp.launch();
        String login = System.getProperty("start.login", "");
        if (!login.isEmpty() && screen instanceof ru.bralelix.rtuclient.ui.auth.LoginActivity) {
            // Types login, password and the stand-in's address into the form and taps the button, as a user does;
            // the sign-in and the registration it starts run on threads. The screen started last is on top.
            ((android.widget.EditText) screen.findViewById(R.id.etUserName)).setText(login.substring(0, login.indexOf(':')));
            ((android.widget.EditText) screen.findViewById(R.id.etNewPassword)).setText(login.substring(login.indexOf(':') + 1));
            ((android.widget.EditText) screen.findViewById(R.id.etServer)).setText("127.0.0.1:" + rtu.getPort());
            screen.findViewById(R.id.btnOk).performClick();
            for (int i = 0; i < 40; i++, Thread.sleep(100)) ShadowLooper.idleMainLooper();
            Intent top = shadowOf(TestApp.app()).getNextStartedActivity();
            shadowOf(TestApp.app()).clearNextStartedActivities();
            if (top != null) screen = TestApp.follow(Robolectric.buildActivity(Class.forName(top.getComponent().getClassName()).asSubclass(Activity.class), top).setup().get());
        }
        String other = System.getProperty("start.activity", "");
        if (!other.isEmpty()) {
            String name = other.contains(".") ? other : "ru.bralelix.rtuclient.ui." + other;
            Intent intent = new Intent().setComponent(new ComponentName(screen, name));
            screen = TestApp.follow(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get());
        }
        String push = System.getProperty("start.push", "");
        if (!push.isEmpty()) {
            // -Dstart.push=<type>:<json>: a push as the push server sends it, to the declared messaging service.
            int colon = push.indexOf(':');
            String fields = colon < 0 || colon == push.length() - 1 ? "{}" : push.substring(colon + 1);
            TestApp.sendPush(colon < 0 ? push : push.substring(0, colon), new org.json.JSONObject(fields));
            for (int i = 0; i < 30; i++, Thread.sleep(100)) ShadowLooper.idleMainLooper(); // background work it starts
        }
        String chat = System.getProperty("start.chat", "");
        if (!chat.isEmpty()) {
            // -Dstart.chat=<number>:<text>: opens the chat with that number, types the text and sends it as a user
            // does, then leaves the chat and opens it again (the screen shown is the reopened chat).
            int colon = chat.indexOf(':');
            Intent intent = new Intent().setComponent(new ComponentName(screen, "ru.bralelix.rtuclient.ui.ChatActivity"))
                    .putExtra("EXTRA_PHONE", colon < 0 ? chat : chat.substring(0, colon));
            ActivityController<? extends Activity> open = Robolectric.buildActivity(ru.bralelix.rtuclient.ui.ChatActivity.class, intent).setup();
            for (int i = 0; i < 30; i++, Thread.sleep(100)) ShadowLooper.idleMainLooper();
            if (colon >= 0) {
                ((android.widget.EditText) open.get().findViewById(R.id.etMessage)).setText(chat.substring(colon + 1));
                open.get().findViewById(R.id.btnSend).performClick();
                for (int i = 0; i < 30; i++, Thread.sleep(100)) ShadowLooper.idleMainLooper();
            }
            open.pause().stop().destroy();
            screen = Robolectric.buildActivity(ru.bralelix.rtuclient.ui.ChatActivity.class, intent).setup().get();
            for (int i = 0; i < 30; i++, Thread.sleep(100)) ShadowLooper.idleMainLooper();
        }
        String call = System.getProperty("start.call", "");
        if (!call.isEmpty()) {
            // -Dstart.call=<number>: types the number on the dialer and taps Call as a user does; the SIP
            // stand-in's called party rings and answers, and the call screen follows.
            org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0));
            ((android.widget.EditText) screen.findViewById(R.id.edNumber)).setText(call);
            screen.findViewById(R.id.btCallAudio).performClick();
            for (int i = 0; i < 20; i++, Thread.sleep(100)) ShadowLooper.idleMainLooper();
            screen = TestApp.follow(screen);
            for (int i = 0; i < 20; i++, Thread.sleep(100)) ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        android.app.NotificationManager nm = (android.app.NotificationManager) TestApp.app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification sbn : nm.getActiveNotifications()) {
            android.os.Bundle extras = sbn.getNotification().extras;
            System.out.println("notification " + sbn.getId() + ": " + extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                    + " | " + extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
        }
        System.out.println("screen: " + screen.getClass().getName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog left open by an earlier screen (owned by another activity) is not this screen's.
        android.content.Context owner = dialog != null ? dialog.getContext() : null;
        while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity)) owner = ((android.content.ContextWrapper) owner).getBaseContext();
        boolean own = dialog != null && dialog.isShowing() && (!(owner instanceof Activity) || owner == screen);
        View root = own ? dialog.getWindow().getDecorView() : screen.getWindow().getDecorView();
        for (String text : TestApp.visibleTexts(root)) System.out.println("  " + text);
        File png = new File("target/screen.png");
        save(screen.getWindow().getDecorView(), png);
        System.out.println("picture: " + png.getAbsolutePath());
        rtu.stop();
    }

    private static void save(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
