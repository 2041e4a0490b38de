/*
 * Receives fragments to show and the end-of-call signal from CallContext.
 */
package com.obvovio.rtuclient.call;

import androidx.fragment.app.Fragment;

public interface CallContextListener {

    void onNewFragment(Fragment fragment);

    void finishCall();
}
