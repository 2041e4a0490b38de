package ru.bralelix.rtuclient;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.bralelix.rtuclient.ui.LauncherActivity;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: drives the app as a user does, from the launcher, through the screens it opens. */
public final class TestApp {
    private TestApp() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants every permission the manifest asks for, as a user does on the permissions screen. */
    public static void grantAllPermissions() throws Exception {
        PackageInfo info = app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app()).grantPermissions(info.requestedPermissions);
    }

    /** Launches LauncherActivity as the launcher does and returns the screen it leads to. */
    public static Activity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return follow(Robolectric.buildActivity(LauncherActivity.class, intent).setup().get());
    }

    /** Lets time pass (the splash waits 1.5 s) and opens each activity started, until none is. */
    public static Activity follow(Activity screen) throws Exception {
        for (int hop = 0; hop < 6; hop++) {
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next == null || next.getComponent() == null) break;
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
        }
        return screen;
    }

    /** The texts a user sees on a view tree: shown text views with text, and the hints of empty fields. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText();
            if (text != null && text.length() > 0) texts.add(text.toString());
            else if (tv instanceof EditText && tv.getHint() != null) texts.add("[" + tv.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** Signs in on the login screen as a user does (login, password, server 127.0.0.1:port, OK) and returns the screen reached. */
    public static Activity signInOnLoginScreen(String login, String password, int port) throws Exception {
        grantAllPermissions();
        Activity screen = launch();
        ((EditText) screen.findViewById(R.id.etUserName)).setText(login);
        ((EditText) screen.findViewById(R.id.etNewPassword)).setText(password);
        ((EditText) screen.findViewById(R.id.etServer)).setText("127.0.0.1:" + port);
        screen.findViewById(R.id.btnOk).performClick();
        for (int i = 0; i < 100 && shadowOf(app()).peekNextStartedActivity() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        return follow(screen);
    }

    /** Signs in as alice and returns the phone screen once its SIP account has arrived, when registration with the server has finished. */
    public static ru.bralelix.rtuclient.ui.PhoneActivity signIn(rtustub.RtuServer rtu) throws Exception {
        Activity screen = signInOnLoginScreen("alice", "alice123", rtu.getPort());
        org.junit.Assert.assertTrue(String.valueOf(screen), screen instanceof ru.bralelix.rtuclient.ui.PhoneActivity);
        waitFor("the SIP account", () -> SoftphoneApplication.Companion.getDi().getSipAccountRepository().getSipAccount().getValue() != null);
        return (ru.bralelix.rtuclient.ui.PhoneActivity) screen;
    }

    /**
     * Installs a fresh WorkManager (in-memory database) that runs enqueued work at once on the
     * thread that enqueues it, so every test starts with no work and sees its work done.
     */
    public static void freshWorkManager() {
        java.util.concurrent.Executor now = Runnable::run;
        androidx.work.Configuration config = new androidx.work.Configuration.Builder().setExecutor(now).build();
        androidx.work.impl.WorkManagerImpl.setDelegate(new androidx.work.impl.WorkManagerImpl(app(), config,
                new androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(now), true));
    }

    /**
     * Delivers a push as the push server does: an intent com.google.firebase.MESSAGING_EVENT whose
     * extras are the data message, to the messaging service the manifest declares; waits until the
     * service has handled it. The type goes into "aps" as alert.loc-key, a "loc-args" array of
     * fields as alert.loc-args; the other fields are data entries.
     */
    public static void sendPush(String type, org.json.JSONObject fields) throws Exception {
        org.json.JSONObject alert = new org.json.JSONObject().put("loc-key", type);
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app().getPackageName());
        intent.putExtra("from", "push-server");
        for (java.util.Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.equals("loc-args")) alert.put(key, fields.getJSONArray(key));
            else intent.putExtra(key, fields.getString(key));
        }
        intent.putExtra("aps", new org.json.JSONObject().put("alert", alert).toString());
        android.content.pm.ResolveInfo info = app().getPackageManager().resolveService(intent, 0);
        if (info == null) throw new IllegalStateException("no service declared for " + intent.getAction());
        android.app.Service service = Robolectric.buildService(
                Class.forName(info.serviceInfo.name).asSubclass(android.app.Service.class), intent)
                .create().startCommand(0, 1).get();
        for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(10);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Registers the contacts provider stand-in (stubs/contacts/ContactsProviderStandIn) for the
     * authority com.android.contacts, as the system provides it on a phone; once per test, before
     * the app reads contacts. The stand-in is not part of the app, so the manifest does not name it.
     */
    public static android.content.ContentProvider registerContactsProvider() {
        android.content.ContentProvider provider = org.robolectric.shadows.ShadowContentResolver.getProvider(
                android.provider.ContactsContract.AUTHORITY_URI);
        return provider != null ? provider : Robolectric.setupContentProvider(
                stubs.contacts.ContactsProviderStandIn.class, android.provider.ContactsContract.AUTHORITY);
    }

    /** Adds a contact to the phone's contacts (a raw contact with a name and one mobile number), as the Contacts app does. */
    public static void addContact(String name, String number, boolean starred) throws Exception {
        registerContactsProvider();
        java.util.ArrayList<android.content.ContentProviderOperation> ops = new java.util.ArrayList<>();
        ops.add(android.content.ContentProviderOperation.newInsert(android.provider.ContactsContract.RawContacts.CONTENT_URI)
                .withValue(android.provider.ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(android.provider.ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .withValue(android.provider.ContactsContract.RawContacts.STARRED, starred ? 1 : 0).build());
        ops.add(android.content.ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(android.provider.ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(android.provider.ContactsContract.Data.MIMETYPE, android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(android.provider.ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
        ops.add(android.content.ContentProviderOperation.newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(android.provider.ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(android.provider.ContactsContract.Data.MIMETYPE, android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                .withValue(android.provider.ContactsContract.CommonDataKinds.Phone.TYPE, android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
        app().getContentResolver().applyBatch(android.provider.ContactsContract.AUTHORITY, ops);
    }

    /**
     * Stops the IM client a former test's application left polling: MessagingClient's polling timer
     * is static and drives the client that made it, so a new application's client would never get
     * one. Also drops what the IM core stand-in (librtuim) had queued for the old client.
     */
    public static void stopEarlierImClient() {
        try {
            java.lang.reflect.Field f = Class.forName("org.bralelix.rtu.im.messaging.MessagingClient").getDeclaredField("mPollingTimer");
            f.setAccessible(true);
            java.util.Timer timer = (java.util.Timer) f.get(null);
            if (timer != null) timer.cancel();
            f.set(null, null);
            Thread.sleep(150);
            org.bralelix.rtu.im.core.EventsHandle e = org.bralelix.rtu.im.core.CoreFactory.createCore().poll();
            while (e != null) {
                org.bralelix.rtu.im.core.EventsHandle next = e.getNextEvent();
                e.deallocate();
                e = next;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Swipes a list row to the left as a finger does, far enough to uncover the given swipe button
     * (0 is the rightmost, one row-height square each), drawing the list while the finger moves,
     * then lifts the finger and lets the row settle.
     */
    public static void swipeRowLeft(androidx.recyclerview.widget.RecyclerView list, int position, int button) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getRight() - 5, y = row.getTop() + row.getHeight() / 2f;
        float dx = -(button + 0.85f) * (row.getHeight() - row.getPaddingTop() - row.getPaddingBottom());
        long t = android.os.SystemClock.uptimeMillis();
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                Math.max(1, list.getWidth()), Math.max(1, list.getHeight()), android.graphics.Bitmap.Config.ARGB_8888));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + step * 16, android.view.MotionEvent.ACTION_MOVE, x + dx * step / 10, y, 0));
            list.draw(canvas);
        }
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, x + dx, y, 0));
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            list.draw(canvas);
        }
    }

    /** Idles the main looper (its clock standing still) until the condition holds, for up to 10 s of real time. */
    public static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        waitFor("the condition", condition);
    }
}
