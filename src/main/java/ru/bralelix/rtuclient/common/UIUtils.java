package ru.bralelix.rtuclient.common;

import android.view.View;

/**
 * Null-safe visibility helpers for views looked up with findViewById.
 */
public class UIUtils {

    private UIUtils() {
    }

    public static void visible(View view) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void gone(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }
}
