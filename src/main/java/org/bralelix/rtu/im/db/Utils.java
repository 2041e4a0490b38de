/*
 * Looks up the authority the manifest declares for a provider class, returning null when the
 * package manager cannot resolve it.
 */
package org.bralelix.rtu.im.db;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

class Utils {
  public static final String getDeclaredComponentAuthority( Context context, Class<?> clazz ) {
    String authority = null;
    PackageManager packageManager = context.getPackageManager();
    try {
      // Flags of 0 request only the basic provider entry, which includes the authority.
      ProviderInfo providerInfo = packageManager.getProviderInfo(new ComponentName(context, clazz), 0);
      authority = providerInfo.authority;
    } catch(Exception e) {
      // authority stays null when the provider can't be resolved
    }
    return authority;
  }
}
