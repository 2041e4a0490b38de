/*
 * Supplies the fragment CallContext installs for each accepted call state.
 */
package com.obvovio.rtuclient.call.fragment;

import androidx.fragment.app.Fragment;

import ru.bralelix.rtuclient.core.misc.RtuClientCall;

public interface CallFragmentFactory {

    Fragment getFragmentForState(RtuClientCall.State state);

}
