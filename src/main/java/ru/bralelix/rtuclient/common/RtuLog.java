/*
 * Static logging facade over one shared instance that create builds, so create must run before any
 * other static method, since each one dereferences that instance. Messages go to logcat, to
 * Crashlytics breadcrumbs and to an appending log file. startDiagnostics first rotates the
 * existing files and then opens the file writer. After that, each file write checks the size and
 * may rotate the file into an "_old" copy. A separate message trace file is opened by
 * startTraceLog, filled by logMessage, and closed and deleted by disableMessageTrace.
 */
package ru.bralelix.rtuclient.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

import ru.bralelix.rtuclient.SoftphoneApplication;
import ru.bralelix.rtuclient.di.Di;

public class RtuLog {
    public static final String CONTACTS = "contacts";
    private static final String DEFAULT_TAG = "RTU_LOG";
    /**
     * While this stays false, d and i return at once for the CONTACTS tag; w and e do not check
     * it, so contact errors and warnings still get through.
     */
    private static final boolean DEBUG_CONTACTS_SYNC = false;
    private static RtuLog instance;

    private boolean mIsDebug;
    private boolean mEnableLogcat;
    private String mFileName;
    /**
     * Read without a lock by every logging call, while rotation and startLoggingToFile turn it off
     * and back on.
     */
    private volatile boolean mEnableLogFile;
    private String mSessionId;
    private FileWriter mFileWriter;
    private FileWriter mTraceWriter;
    private boolean mEnableMessageTrace;
    private String mTraceFile;
    private String mSignalingFileName;
    private SoftphoneApplication mApplication;

    /**
     * create overwrites mEnableLogcat with its isDebug argument right after construction, so the
     * true set here only lasts until then.
     */
    private RtuLog() {
        String timestamp;
        mEnableLogcat = true;

        Calendar c = Calendar.getInstance();
        timestamp = String.format("_%04d-%02d-%02d_%02d-%02d-%02d_(%d)", c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE), c.get(Calendar.SECOND), android.os.Process.myPid());
    }

    public static void create(SoftphoneApplication application, boolean isDebug) {
        Context context = application.getApplicationContext();

        instance = new RtuLog();
        instance.mIsDebug = isDebug;
        instance.mSessionId = UUID.randomUUID().toString();

        instance.mEnableLogcat = isDebug;
        instance.mEnableLogFile = false;
        instance.mEnableMessageTrace = false;
        instance.mApplication = application;
        // Base path with no extension: the code appends ".txt" for the live log, "_old.txt" for
        // the rotated copy and "_trace_log.txt" for the trace, so a process name "app" gives
        // logs/app.txt, logs/app_old.txt and logs/app_trace_log.txt.
        instance.mFileName =
                context.getExternalFilesDir(null) + "/logs/" + Utils.getCurrentProcessName(application);
        instance.mSignalingFileName = getSignalingLogFilePath(context);
        FirebaseCrashlytics.getInstance()
                .setCustomKey("sessionId", instance.mSessionId);

        // add login
        Account[] accounts = AccountManager.get(context).getAccountsByType(context.getPackageName()
                + ".account.type");
        // Only the first account of the app's account type is attached; with no account, no login
        // key is set.
        if (accounts.length > 0 && accounts[0] != null && accounts[0].name != null) {
            FirebaseCrashlytics.getInstance().setCustomKey("jmcRtuLogin", accounts[0].name);
        }

        // File logging is still off at this point, so this line reaches logcat only, and only when
        // create was called with isDebug true.
        i("Starting new session: " + instance.mSessionId);
    }

    private boolean isDebug() {
        // Until the DI container exists, extended logging counts as on, so d messages are not
        // dropped during startup; after that the setting and the create flag are ORed.
        boolean developerMode = SoftphoneApplication.Companion.getDiChecked() != null ? SoftphoneApplication.Companion.getDi().getSettingsRepository().getEnableExtendedLogging() : true;

        return this.mIsDebug || developerMode;
    }

    public static FirebaseCrashlytics getCrashlyticsInstance() {
        return FirebaseCrashlytics.getInstance();
    }

    private static String buildLogString(String tag, String message) {
        return new Date(System.currentTimeMillis()).toString() + " "
                + DEFAULT_TAG
                + " " + tag + " " + message;
    }

    private static void logToCrashlytics(String level, String tag, String message) {
        if (message == null) return;
        if (level == null) level = "";

        // Each line becomes its own Crashlytics entry with the same level and timestamp prefix, so
        // a three-line stack trace yields three entries.
        for (String msg : message.split("\n")) {
            FirebaseCrashlytics.getInstance().log(level + " " + buildLogString(tag, msg));
        }
    }

    /**
     * Static synchronized, so it shares the class lock with startLoggingToFile; rotation and
     * reopening of the writer happen inside the same critical section as the write.
     */
    private static synchronized void writeToFile(String message) {
        instance.checkRotation();

        try {
            instance.mFileWriter.write(message);
            instance.mFileWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
            android.util.Log.e("RtuLog", "Can't write to log file", e);
        }
    }

    private void checkRotation() {
        // When the live file grows too large it is copied to "_old" and truncated, and the writer
        // is then reopened in append mode so that later writes start at the new, empty end.
        if (checkRotationForFile(mFileName + ".txt", mFileName + "_old.txt")) {
            mEnableLogFile = false;
            try {
                startLoggingToFile(mFileName + ".txt");
            } catch (IOException e) {
                e.printStackTrace();
                android.util.Log.e("RtuLog", "Can't rotate log file", e);
            }
            mEnableLogFile = true;
        }

        // The signaling file is written elsewhere, so after rotating it this code only asks the
        // SIP connection to start logging again, and only if DI is available.
        if (checkRotationForFile(mSignalingFileName, mSignalingFileName + "_old.txt")) {
            Di di = SoftphoneApplication.Companion.getDi();
            if(di != null) di.getCallManager().getSipConnection().startLogging();
        }
    }

    private boolean checkRotationForFile(String logFileName, String oldLogFileName) {
        File f = new File(logFileName);

        // Rotation starts once a file passes MAX_LOGS_SIZE. Because writeToFile calls
        // checkRotation first, every file write stats both files.
        if (f.exists() && f.length() > Constants.MAX_LOGS_SIZE) {
            mEnableLogFile = false;
            rotateFile(logFileName, oldLogFileName);
            mEnableLogFile = true;
            // True tells checkRotation that the file was rotated and its writer must be reopened.
            return true;
        }

        return false;
    }

    /**
     * Keeps exactly one older generation: the previous "_old" is deleted, the current file is
     * copied over it, and the current file is emptied in place. If the copy throws, truncation is
     * skipped and the current content stays.
     */
    private static void rotateFile(String logFileName, String oldLogFileName) {
        File f = new File(logFileName);

        if (f.exists()) {
            File oldLogFile = new File(oldLogFileName);
            oldLogFile.delete();
            try {
                FileUtils.copyFile(f, oldLogFile);

                try {
                    // Opening in append mode keeps the stream from truncating on its own, so
                    // truncate(0) is the only step that empties the file.
                    FileChannel outChan = new FileOutputStream(f, true).getChannel();
                    outChan.truncate(0);
                    outChan.close();
                } catch (Exception e) {
                    android.util.Log.e("RtuLog", "Can't truncate log file", e);
                }
            } catch (Exception e) {
                e.printStackTrace();
                android.util.Log.e("RtuLog", "Can't rotate log file", e);
            }
        }
    }

    public static void d(String tag, String msg) {
        if (tag.equals(CONTACTS) && !DEBUG_CONTACTS_SYNC) {//debug contacts synchronize
            return;
        }
        // Only debug output is gated by isDebug; the i, w and e methods log whenever their sinks
        // are on.
        if (instance.isDebug()) {
            if (instance.mEnableLogcat) {
                android.util.Log.d(DEFAULT_TAG, tag + " : " + msg);
            }

            // Crashlytics breadcrumbs are sent only while file logging is active, not just when
            // logcat is on.
            if (instance.mEnableLogFile) {
                logToCrashlytics("[d]",tag, msg);
                writeToFile("[d] " + buildLogString(tag, msg) + "\n");
            }
        }
    }

    public static void i(String tag, String msg) {
        if (tag.equals(CONTACTS) && !DEBUG_CONTACTS_SYNC) {
            return;
        }
        if (instance.mEnableLogcat) {
            android.util.Log.i(DEFAULT_TAG, tag + " : " + msg);
        }

        if (instance.mEnableLogFile) {
            logToCrashlytics("[i]",tag, msg);
            writeToFile("[i] " + buildLogString(tag, msg) + "\n");
        }
    }

    public static void i(String message, Exception e) {
        i(DEFAULT_TAG, message, e);
    }

    /**
     * With file logging on, e is dereferenced to render its stack trace. The trace is sent to
     * Crashlytics with an empty tag and written to the file raw, with no level or date prefix.
     */
    public static void i(String tag, String msg, Exception e) {
        if (instance.mEnableLogcat) {
            android.util.Log.i(DEFAULT_TAG, tag + " : " + msg, e);
        }

        if (instance.mEnableLogFile) {
            StringWriter stackTrace = new StringWriter();
            e.printStackTrace(new PrintWriter(stackTrace));

            logToCrashlytics("[i]",tag, msg);
            logToCrashlytics("[i]","", stackTrace.toString());

            writeToFile("[i] " + buildLogString(tag, msg) + "\n");
            writeToFile(stackTrace.toString());
        }
    }

    /**
     * Same flow as the info variant with an exception, under the [e] level; the rendered stack
     * trace follows the message line in the file.
     */
    public static void e(String tag, String msg, Exception e) {
        if (instance.mEnableLogcat) {
            android.util.Log.e(DEFAULT_TAG, tag + " : " + msg, e);
        }

        if (instance.mEnableLogFile) {
            StringWriter stackTrace = new StringWriter();
            e.printStackTrace(new PrintWriter(stackTrace));

            logToCrashlytics("[e]",tag, msg);
            logToCrashlytics("[e]","", stackTrace.toString());

            writeToFile("[e] " + buildLogString(tag, msg) + "\n");
            writeToFile(stackTrace.toString());
        }
    }

    public static void e(String tag, String msg) {
        if (instance.mEnableLogcat) {
            android.util.Log.e(DEFAULT_TAG, tag + " : " + msg);
        }

        if (instance.mEnableLogFile) {
            logToCrashlytics("[e]",tag, msg);
            writeToFile("[e] " + buildLogString(tag, msg) + "\n");
        }
    }

    public static void w(String tag, String msg) {
        if (instance.mEnableLogcat) {
            android.util.Log.w(DEFAULT_TAG, tag + " : " + msg);
        }

        if (instance.mEnableLogFile) {
            logToCrashlytics("[w]",tag, msg);
            writeToFile("[w] " + buildLogString(tag, msg) + "\n");
        }
    }

    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void i(String msg) {
        i(DEFAULT_TAG, msg);
    }

    public static void e(String message, Exception e) {
        e(DEFAULT_TAG, message, e);
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }

    public static void w(String msg) {
        w(DEFAULT_TAG, msg);
    }

    /**
     * Creates the log directory if needed and closes any earlier writer before opening the new one
     * in append mode, so a restart continues the same file instead of wiping it.
     */
    private static synchronized void startLoggingToFile(String fileName) throws IOException {
        String logDir = getFullLogStoragePath(instance.mApplication);
        File dir = new File(logDir);
        if (!dir.exists()) dir.mkdirs();
        if (instance.mFileWriter != null) {
            try {
                instance.mFileWriter.close();
            } catch (IOException e) {
                android.util.Log.e("RtuLog", "Can't close log file", e);
            }
        }
        instance.mFileWriter = new FileWriter(fileName, true);
        instance.mEnableLogFile = true;
    }

    private static void disableLogFile() {
        instance.mEnableLogFile = false;
    }

    /**
     * Creates the parent directories and opens the trace file in append mode, then stores the
     * writer and path that logMessage and disableMessageTrace rely on.
     */
    private static void startMessageTrace(String fileName) throws IOException {
        new File(fileName).getParentFile().mkdirs();
        FileWriter writer = new FileWriter(fileName, true);
        instance.mEnableMessageTrace = true;
        instance.mTraceWriter = writer;
        instance.mTraceFile = fileName;
    }

    public static void disableMessageTrace() {
        instance.mEnableMessageTrace = false;
        if (instance.mTraceWriter != null) {
            try {
                instance.mTraceWriter.close();
            } catch (IOException e) {
                android.util.Log.e("RtuLog", "Can't close trace file", e);
            }
        }
        // Disabling the trace also deletes its file, so the captured messages do not survive the
        // disable.
        File file = new File(instance.mTraceFile);
        if (file.exists()) file.delete();
    }

    public static void logMessage(String type, String info, String message, boolean out) {
        // Without an active trace this is a no-op, so callers can call it freely without checking
        // traceEnabled.
        if (!instance.mEnableMessageTrace) return;

        StringBuilder messageBuilder = new StringBuilder();
        if (out) {
            messageBuilder.append("========================================================>\n");
            messageBuilder.append("Outgoing message: {\n");
        } else {
            messageBuilder.append("<========================================================\n");
            messageBuilder.append("Incoming message: {\n");
        }
        messageBuilder.append("\tdate: " + new Date(System.currentTimeMillis()) + "\n");
        messageBuilder.append("\ttype: " + type + "\n");
        messageBuilder.append("\tinfo: " + info + "\n");
        // Counts bytes in the platform default charset, not characters; for example, a six-letter
        // Cyrillic word gives 12 under UTF-8.
        messageBuilder.append("\tcontent length: " + message.getBytes().length + "\n");
        messageBuilder.append("\tcontent: \n{\n\n");
        messageBuilder.append(message + "\n");
        messageBuilder.append("\n}\n");
        messageBuilder.append("}\n");
        if (out) {
            messageBuilder.append("========================================================>\n");
        } else {
            messageBuilder.append("<========================================================\n");
        }

        try {
            instance.mTraceWriter.write(messageBuilder.toString());
            instance.mTraceWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed trace write is reported through the main log rather than the trace itself.
            RtuLog.e("trace error", e);
        }
    }

    public static boolean traceEnabled() {
        return instance.mEnableMessageTrace;
    }

    /**
     * Signaling log path under the app's external files dir, named after the package with a
     * "_signaling_log.txt" suffix.
     */
    public static String getSignalingLogFilePath(Context context) {
        String packageName = context.getPackageName();
        return context.getExternalFilesDir(null).getPath() + "/logs/" + packageName + "_signaling_log.txt";
    }

    private static String getFullLogStoragePath(Context context) {
        return context.getExternalFilesDir(null) + "/logs/";
    }

    /**
     * Builds a Diagnostics folder under the shared external storage root, separate from the logs
     * folder used by the other path helpers.
     */
    private static String getLogStoragePath(Context context){
        return Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/Diagnostics/";
    }

    /**
     * Rotates both files no matter their size, so each diagnostics start begins with empty live
     * files and the previous contents in the "_old" copies.
     */
    private static void prepareLogDir(Context context) {
        File workingDir = context.getExternalFilesDir(null);

        if (!workingDir.exists()) {
            workingDir.mkdirs();
        }

        rotateFile(instance.mFileName + ".txt", instance.mFileName + "_old.txt");
        rotateFile(instance.mSignalingFileName, instance.mSignalingFileName + "_old.txt");
    }

    /**
     * Order matters: the rotation must run before the writer opens, or the copy and truncate would
     * act on a file that is already open for this session. If opening fails, file logging is
     * turned off and the error goes to logcat only.
     */
    public static void startDiagnostics(Context context) {
        prepareLogDir(context);

        try {
            startLoggingToFile(instance.mFileName + ".txt");
        } catch (IOException e) {
            disableLogFile();
            RtuLog.e("SoftphoneManager: can't create log file", e);

            return;
        }

        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // Looks up the package info a second time to read versionCode for the header's build
            // number.
            String build = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);

            RtuLog.i("=======================================================================================================");
            RtuLog.i("RtuClient Android " + version + " (" + build + ") with customization " + context.getPackageName());
            RtuLog.i("=======================================================================================================");
            RtuLog.i("Device: " + Build.DEVICE + " (" + Build.MANUFACTURER + ", " + Build.MODEL + ")");
        } catch (PackageManager.NameNotFoundException e) {
            RtuLog.e("Can't write a log header", e);
        }
    }

    /**
     * The trace file sits next to the main log and shares its base name, with "_trace_log.txt"
     * appended.
     */
    public static void startTraceLog() {
        try {
            startMessageTrace(instance.mFileName + "_trace_log.txt");
        } catch (IOException e) {
            RtuLog.e("trace file error", e);
        }
    }
}
