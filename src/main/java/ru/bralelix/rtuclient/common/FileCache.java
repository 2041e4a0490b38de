package ru.bralelix.rtuclient.common;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.security.NoSuchAlgorithmException;

/**
 * Disk cache of decoded images, one file per uri under the app's cache dir.
 */
public class FileCache {

    private final File mCacheDir;

    public FileCache(Context context) {
        mCacheDir = new File(context.getCacheDir(), "images");
        if (!mCacheDir.exists()) {
            mCacheDir.mkdirs();
        }
    }

    /** The cache file for the uri; it may not exist yet. */
    public File getFile(Uri uri) {
        String key = String.valueOf(uri);
        String name;
        try {
            name = CryptoSha.sha256(key);
        } catch (NoSuchAlgorithmException e) {
            name = Integer.toHexString(key.hashCode());
        }
        return new File(mCacheDir, name);
    }
}
