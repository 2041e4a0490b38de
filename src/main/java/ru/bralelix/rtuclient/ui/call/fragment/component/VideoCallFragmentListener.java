/*
 * Callback through which VideoComponent reports a touch-down on either video surface.
 */
package ru.bralelix.rtuclient.ui.call.fragment.component;

public interface VideoCallFragmentListener {

    void onVideoTouchDownAction();

}
