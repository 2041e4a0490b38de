/*
 * Builds the authority, content URIs and MIME types for IMProvider from the authority declared for
 * it in the manifest. getInstance lazily creates a single IMProviderHelper with double-checked
 * locking, so every caller shares these values, and the context from the first call is the one
 * kept.
 */
package org.bralelix.rtu.im.db;

import android.content.Context;
import android.net.Uri;

abstract class IMProviderData {
  final Context mContext;
  protected final String mAuthority;
  protected final Uri mMessagesContentUri, mMessagesLastUri;
  protected final String mMessagesContentType, mMessagesContentItemType;

  public IMProviderData(Context context) {
    mContext = context;
    // Null when the provider cannot be resolved, which puts "null" into every URI and type string
    // built below.
    mAuthority = Utils.getDeclaredComponentAuthority(context, IMProvider.class);
    mMessagesContentUri = Uri.parse("content://" + mAuthority + "/" + IMProvider.MESSAGES_PATH);
    mMessagesLastUri = Uri.parse("content://" + mAuthority + "/" + IMProvider.LAST_PATH);
    mMessagesContentType = "vnd.android.cursor.dir/vnd." + mAuthority + "." + IMProvider.MESSAGES_PATH;
    mMessagesContentItemType = "vnd.android.cursor.item/vnd." + mAuthority + "." + IMProvider.MESSAGES_PATH;
  }

  public String getAuthority() {
    return mAuthority;
  }

  public Uri getMessagesContentUri() {
    return mMessagesContentUri;
  }
  public Uri getMessagesLastUri() {
    return mMessagesLastUri;
  }

  public String getMessagesContentType() {
    return mMessagesContentType;
  }
  public String getMessagesContentItemType() {
    return mMessagesContentItemType;
  }

  /**
   * Volatile so a thread that reads a non-null value also sees fully built fields, as the unlocked
   * first read in getInstance relies on.
   */
  private static volatile IMProviderHelper sInstance;

  public static IMProviderData getInstance(Context context) {
    IMProviderHelper instance = sInstance;
    if (instance == null) {
      synchronized (IMProviderData.class) {
        instance = sInstance;
        if (instance == null) {
          instance = new IMProviderHelper(context);
          sInstance = instance;
        }
      }
    }
    return instance;
  }

  /**
   * The cast holds because getInstance only ever stores an IMProviderHelper.
   */
  protected static IMProviderHelper getHelperInstance(Context context) {
    return (IMProviderHelper) getInstance(context);
  }
}
