/*
 * Hosts a preference screen inside an AppCompat activity with a toolbar. onCreate records the
 * subclass's preference resource, sets up the toolbar, and puts a PrefFragment built from that
 * resource into content_frame when the resource id is not zero. The fragment inflates the resource
 * and then calls back onPreferencesCreated; it calls onPreferencesResume on each resume.
 * findPreference and getPreferenceScreen pass through to the fragment and return null while it
 * does not exist.
 */
package ru.bralelix.rtuclient.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import ru.bralelix.rtuclient.R;
import ru.bralelix.rtuclient.ui.widgets.toolbar.ToolbarDelegate;

public abstract class AppCompatPreferenceActivity extends AppCompatActivity {

    private PreferenceFragmentCompat mPrefFragment;
    private int mPrefResource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pref_with_actionbar);
        addPreferencesFromResource(getPreferenceResource());
        new ToolbarDelegate().initToolbar(this, findViewById(R.id.toolbar));
        if (mPrefResource != 0) {
            mPrefFragment = PrefFragment.newInstance(mPrefResource);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mPrefFragment).commit();
        }
    }

    public Preference findPreference(String key) {
        if (mPrefFragment != null) {
            return mPrefFragment.findPreference(key);
        }
        return null;
    }

    public PreferenceScreen getPreferenceScreen() {
        if (mPrefFragment != null) {
            return mPrefFragment.getPreferenceScreen();
        }
        return null;
    }

    /**
     * This only stores the id; it must be set before the fragment is created in onCreate, and
     * later calls do not change an existing fragment.
     */
    public void addPreferencesFromResource(int resId) {
        mPrefResource = resId;
    }

    abstract protected int getPreferenceResource();

    abstract protected void onPreferencesCreated();

    abstract protected void onPreferencesResume();

    public static class PrefFragment extends PreferenceFragmentCompat {

        private static final String EXTRA_PREF = "pref_value_from_resource";

        /**
         * The resource id travels in the fragment arguments, which Android keeps when it recreates
         * the fragment.
         */
        public static PrefFragment newInstance(int id) {
            PrefFragment prefFragment = new PrefFragment();

            Bundle arguments = new Bundle();
            arguments.putInt(EXTRA_PREF, id);
            prefFragment.setArguments(arguments);

            return prefFragment;
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
            // The host must be an AppCompatPreferenceActivity, because the callback casts
            // getActivity() to that type.
            addPreferencesFromResource(getArguments().getInt(EXTRA_PREF));
            ((AppCompatPreferenceActivity) getActivity()).onPreferencesCreated();
        }

        @Override
        public void onResume() {
            super.onResume();
            ((AppCompatPreferenceActivity) getActivity()).onPreferencesResume();
        }
    }
}
