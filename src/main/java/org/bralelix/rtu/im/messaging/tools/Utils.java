package org.bralelix.rtu.im.messaging.tools;

import android.graphics.Bitmap;

/**
 * @hide
 */
public class Utils {

    /**
     * Longest text preview (in characters) announced along with a message.
     */
    private static final int MAX_PREVIEW_SIZE = 100;

    /**
     * Size of the preview of a message text: the text length, capped at MAX_PREVIEW_SIZE.
     */
    public static long generatePreviewSize(String text) {
        if (text == null)
            return 0;
        return Math.min(text.length(), MAX_PREVIEW_SIZE);
    }

    /**
     * Scales the bitmap down, keeping its aspect ratio, so that it fits into maxWidth x maxHeight.
     * A bitmap that already fits is returned as it is; a null bitmap gives null.
     */
    public static Bitmap resize(Bitmap src, int maxWidth, int maxHeight) {
        if (src == null)
            return null;

        int width = src.getWidth();
        int height = src.getHeight();
        if (width <= maxWidth && height <= maxHeight)
            return src;

        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(src, newWidth, newHeight, true);
    }
}
