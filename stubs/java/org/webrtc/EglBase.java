/* Stand-in for the WebRTC Android SDK (org.webrtc), because its Maven artifacts are not served here and its native media engine runs only on Android. Only the members the app calls. */
package org.webrtc;

/**
 * An EGL "context" holder. No GL is set up on the JVM: the context only ties renderers to the
 * client that created it.
 */
public class EglBase {

    /** Type of the shared rendering context handed to renderers. */
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
