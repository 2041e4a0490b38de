/*
 * Process helpers: the app's package name, and the current process's name, found by matching its
 * pid against the running-process list; an empty string is returned if no entry matches.
 */
package org.bralelix.rtu.im.communicator;

import android.app.ActivityManager;
import android.content.Context;

public class Utils {

	public static String getAppId(Context context) {
		return context.getApplicationContext().getPackageName();
	}

	public static String getProcessName(Context context) {
		int id = android.os.Process.myPid();
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo info : activityManager.getRunningAppProcesses()) {
			if (info.pid == id) {
				return info.processName;
			}
		}
		return "";
	}
}
