/*
 * Placeholder call screen that only inflates a loading layout. It keeps every callback default
 * from CallFragment and has nothing to release.
 */
package ru.bralelix.rtuclient.ui.call.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.bralelix.rtuclient.R;

public class LoadingFragment extends CallFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call_component_loading_fragment, container, false);
    }
}
