/*
 * Holds a toolbar and installs it as an activity's support action bar, copying the activity's
 * title and setting a custom back icon. getToolbar returns null until initToolbar has run.
 */
package ru.bralelix.rtuclient.ui.widgets.toolbar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ru.bralelix.rtuclient.R;

/**
 * <p>Позволяет настраивать тулбар в приложении</p>
 */
public class ToolbarDelegate {

    private Toolbar mToolbar;

    public void initToolbar(final AppCompatActivity activity, final Toolbar toolbar) {
        mToolbar = toolbar;

        activity.setSupportActionBar(mToolbar);
        mToolbar.setTitle(activity.getTitle());
        // This comes after setSupportActionBar, so getSupportActionBar here refers to the toolbar
        // just installed.
        activity.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

}
