/*
 * Stateless static helpers used across the app; the private constructor prevents instances. The
 * content-provider look-ups share one pattern: they query, read only the first row, and close the
 * cursor through closeCursor in a finally block, so a cursor is released even on an early return
 * or an exception. Exceptions are caught there; the name and ringtone look-ups log them and return
 * null, and contentUriNotExists returns true. The alert and toast helpers return early on a null
 * context and choose between a dialog, a toast and the main looper depending on the context and
 * the calling thread. The number helpers either strip formatting locally or pass the text to
 * AndroidContactOperations.normalizeNumber.
 */
package ru.bralelix.rtuclient.common;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.audiofx.AcousticEchoCanceler;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import org.bralelix.webrtc.sip.SipCallLog;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.bralelix.rtuclient.core.misc.RtuClientCall;
import ru.bralelix.rtuclient.model.AndroidContactOperations;
import ru.bralelix.rtuclient.vendor.VendorConfig;

/**
 * Static helpers shared by the whole app: API level checks, permissions, number handling,
 * contacts look-ups, alerts and toasts.
 */
public class Utils {

    private static final String TAG = "Utils";

    /**
     * Read once at class load; comparing from the literal side means a null manufacturer gives
     * false instead of throwing.
     */
    private static final boolean IS_XIAOMI = "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);

    private Utils() {
    }

    public static boolean hasOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean hasNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isXiaomiPhone() {
        return IS_XIAOMI;
    }

    /** Manufacturer and model, e.g. "Xiaomi Redmi Note 8". */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // A null model returns the manufacturer as it is, which may itself be null.
        if (model == null) {
            return manufacturer;
        }
        // The prefix test ignores case, so manufacturer "Xiaomi" with model "xiaomi 12" gives
        // "xiaomi 12", while "samsung" with "SM-G991B" gives "samsung SM-G991B".
        if (manufacturer != null && !model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return manufacturer + " " + model;
        }
        return model;
    }

    public static boolean isHwAecAvailable() {
        return AcousticEchoCanceler.isAvailable();
    }

    /** The runtime permissions the app asks for at start. */
    public static String[] getPermissions() {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.RECORD_AUDIO);
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        permissions.add(Manifest.permission.READ_CONTACTS);
        permissions.add(Manifest.permission.WRITE_CONTACTS);
        permissions.add(Manifest.permission.GET_ACCOUNTS);
        permissions.add(Manifest.permission.CAMERA);
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices are not
        // asked for it, and checkPermissions does not require it there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        return permissions.toArray(new String[0]);
    }

    /** True when every permission of {@link #getPermissions()} is granted. */
    public static boolean checkPermissions(Activity activity) {
        // Returns on the first permission that is not granted. The list comes from getPermissions,
        // so the result depends on the API level.
        for (String permission : getPermissions()) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static Intent getCallActivityIntentForCall(Context context, RtuClientCall call, boolean fromMissedNotification) {
        // The intent is built by the vendor's application config; this method only forwards the
        // arguments.
        return VendorConfig.getInstance(context).getApplicationConfig()
                .getCallActivityIntentForCall(context, call, fromMissedNotification);
    }

    /** The name of the process this code runs in, or "" when it can't be found. */
    public static String getCurrentProcessName(Context context) {
        // Application.getProcessName exists from API 28. Older devices, or a null result, fall
        // back to finding this pid among the running processes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String name = Application.getProcessName();
            if (name != null) {
                return name;
            }
        }
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes =
                activityManager != null ? activityManager.getRunningAppProcesses() : null;
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        // Reached when the activity service is unavailable, it reports no processes, or no entry
        // has this pid.
        return "";
    }

    /** Seconds as "mm:ss", or "h:mm:ss" from one hour on. */
    public static String durationToString(int seconds) {
        // Example: 3725 gives hours 1, minutes 125 / 60 = 2 and secs 5, so "1:02:05"; 125 gives
        // "02:05".
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }

    public static boolean equalsWithNulls(Object a, Object b) {
        // Identical references, including two nulls, are equal. Exactly one null gives false.
        // Otherwise a.equals decides.
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b);
    }

    public static void closeCursor(Cursor cursor) {
        // Accepts null and already-closed cursors, so finally blocks can call it without checking
        // first.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    public static boolean getBoolFromInt(int value) {
        // Any nonzero value, for example -1, reads as true; getIntFromBool writes back only 1 or
        // 0.
        return value != 0;
    }

    public static int getIntFromBool(boolean value) {
        return value ? 1 : 0;
    }

    /** A call the remote side made that nobody answered. */
    public static boolean isMissed(SipCallLog call) {
        // A null entry counts as not missed.
        return call != null && call.getStatus() == SipCallLog.CallStatus.Missed;
    }

    public static String normalizeNumber(String number) {
        return AndroidContactOperations.normalizeNumber(number);
    }

    /**
     * Drops the formatting of a number (spaces, dashes, dots, brackets) and keeps the rest, so a
     * SIP user name such as a login passes unchanged: "+7 (495) 000-00-00" gives "+74950000000".
     */
    public static String normalizeNumberForCall(String number) {
        // Removes only whitespace, parentheses, dots and hyphens; plus signs, digits and letters
        // stay, so "100 200" gives "100200".
        return number == null ? null : number.replaceAll("[\\s().-]", "");
    }

    /**
     * The normalized phone number of an IM address or phone: "sip:1001@host" gives "1001",
     * "8 (916) 123-45-67" gives "+79161234567".
     */
    public static String parseImNumber(String imNumber) {
        if (imNumber == null) {
            return null;
        }
        String number = imNumber;
        // Cutting at the first '@' before looking for a colon keeps a port in the domain out of
        // the way: "sip:1001@host:5060" becomes "sip:1001", then "1001".
        int at = number.indexOf('@');
        if (at >= 0) {
            number = number.substring(0, at);
        }
        int colon = number.indexOf(':');
        if (colon >= 0) {
            number = number.substring(colon + 1);
        }
        // Any further rewriting of the digits happens in AndroidContactOperations, not here.
        return AndroidContactOperations.normalizeNumber(number);
    }

    /** The display name of the contact owning the number, or null. */
    public static String getContactNameByNumber(String number, ContentResolver resolver) {
        // Returns without querying when the number is empty or there is no resolver.
        if (TextUtils.isEmpty(number) || resolver == null) {
            return null;
        }
        // The number is encoded so characters such as '+' or '#' stay part of the lookup path.
        // When several contacts match, only the first row's name is returned.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            // Any failure, for example a SecurityException without READ_CONTACTS, is logged and
            // ends as null.
            RtuLog.e(TAG, "getContactNameByNumber(): " + e.getMessage());
        } finally {
            closeCursor(cursor);
        }
        return null;
    }

    /** The first address of the host, or null when it can't be resolved. */
    public static String resolveIp(String host) {
        if (host == null || host.isEmpty()) {
            return null;
        }
        try {
            // A host name triggers a DNS lookup that blocks the calling thread; a literal address
            // comes back as it is.
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            RtuLog.e(TAG, "resolveIp(" + host + "): " + e);
            return null;
        }
    }

    /** The uri (as text) of the contact's own ringtone, or null when it has none. */
    public static String getPersonalRingtone(Context context, Uri contactUri) {
        if (contactUri == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(contactUri,
                    new String[]{ContactsContract.Contacts.CUSTOM_RINGTONE}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // A contact without its own ringtone has a null CUSTOM_RINGTONE, so this also
                // returns null.
                return cursor.getString(0);
            }
        } catch (Exception e) {
            RtuLog.e(TAG, "getPersonalRingtone(): " + e.getMessage());
        } finally {
            closeCursor(cursor);
        }
        return null;
    }

    /** Sets (or, with a null ringtone, clears) the contact's own ringtone. */
    public static void setPersonalRingtone(Activity activity, Uri ringtone, Uri contactUri) {
        // Does nothing at all when there is no activity or no contact.
        if (activity == null || contactUri == null) {
            return;
        }
        ContentValues values = new ContentValues();
        // Putting null into the column is what clears the contact's ringtone.
        values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, ringtone != null ? ringtone.toString() : null);
        try {
            activity.getContentResolver().update(contactUri, values, null, null);
        } catch (Exception e) {
            RtuLog.e(TAG, "setPersonalRingtone(): " + e.getMessage());
        }
    }

    /** True when the content uri points to nothing (no row or no provider). */
    public static boolean contentUriNotExists(Context context, String uri) {
        if (uri == null) {
            return true;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Uri.parse(uri), null, null, null, null);
            // An empty result counts as missing. The finally block still closes the cursor after
            // this return.
            return cursor == null || !cursor.moveToFirst();
        } catch (Exception e) {
            // An unknown authority, a refused permission or an unparsable uri are all treated as
            // "does not exist".
            return true;
        } finally {
            closeCursor(cursor);
        }
    }

    public static void showAlert(Context context, int resId) {
        if (context == null) {
            return;
        }
        showAlert(context, context.getString(resId));
    }

    public static void showAlert(Context context, String message) {
        showAlertAndRunActionAfter(context, message, null);
    }

    /** An OK alert; the action runs once the alert is closed. */
    public static void showAlertAndRunActionAfter(Context context, String message, final Runnable action) {
        if (context == null) {
            return;
        }
        // Without an activity there is no window for a dialog, so the message becomes a long toast
        // and the action runs at once instead of after the user closes anything.
        if (!(context instanceof Activity)) {
            // Only an activity can host a dialog.
            Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            if (action != null) {
                action.run();
            }
            return;
        }
        Activity activity = (Activity) context;
        // For a finishing activity nothing is shown, and the action is not run.
        if (activity.isFinishing()) {
            return;
        }
        // Because the dialog cannot be cancelled, OK is the only way to close it, and so the only
        // path that runs the action.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    if (action != null) {
                        action.run();
                    }
                })
                .show();
    }

    public static void showToast(final Context context, final int resId) {
        if (context == null) {
            return;
        }
        // Toasts are shown from the main thread; a caller on any other thread has the toast posted
        // to the main looper instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, resId, Toast.LENGTH_SHORT).show());
        }
    }

    /** Shows a progress dialog while the task runs on a background thread. */
    @SuppressWarnings("deprecation")
    public static void runBackgroundTask(Context context, String title, String message, final Runnable task) {
        // The dialog is indeterminate and cannot be cancelled, so only the end of the task closes
        // it.
        final ProgressDialog dialog = ProgressDialog.show(context, title, message, true, false);
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                task.run();
            } finally {
                handler.post(() -> {
                    // Dismissal runs on the main looper. Failures there, such as when the hosting
                    // activity is already gone, are swallowed.
                    if (dialog.isShowing()) {
                        try {
                            dialog.dismiss();
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        }, "BackgroundTask").start();
    }
}
