/*
 * Toolbar variant that stretches its action menu across the full width. Whenever a child being
 * added is an ActionMenuView, its layout width is forced to match the parent before the normal add
 * runs.
 */
package ru.bralelix.rtuclient.ui.widgets.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

public class SplitToolbar  extends Toolbar {

    public SplitToolbar(Context context) {
        super(context);
    }

    public SplitToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplitToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        if (child instanceof ActionMenuView) {
            // params is changed in place before super.addView, so the menu view is laid out with
            // match-parent width while other children keep their own params.
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        super.addView(child, params);
    }
}
