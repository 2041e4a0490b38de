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
 * activity from there; -Dstart.grant=true grants the runtime permissions first, as a user would on
 * the permissions screen. The RTU server stand-in runs beside it on 127.0.0.1:-Dstart.rtuPort (8447),
 * the address to type in the login form's server field. Not a test: surefire runs it only when named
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
        Activity screen = TestApp.launch();
        String other = System.getProperty("start.activity", "");
        if (!other.isEmpty()) {
            String name = other.contains(".") ? other : "ru.bralelix.rtuclient.ui." + other;
            Intent intent = new Intent().setComponent(new ComponentName(screen, name));
            screen = TestApp.follow(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get());
        }
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        System.out.println("screen: " + screen.getClass().getName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : screen.getWindow().getDecorView();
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
