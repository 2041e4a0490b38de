// Stand-in for com.google.firebase.FirebaseApp (firebase-common), because the real Firebase AARs
// need Google Play services, google-services resources and a merged manifest that this build lacks.
package com.google.firebase;

import android.content.Context;

/**
 * Holds the default app: the application context it was initialized with.
 */
public class FirebaseApp {

    private static FirebaseApp sDefault;

    private final Context mContext;

    private FirebaseApp(Context context) {
        mContext = context;
    }

    /** Initializes the default app once; later calls return the same instance. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sDefault == null) {
            Context app = context.getApplicationContext();
            sDefault = new FirebaseApp(app != null ? app : context);
        }
        return sDefault;
    }
}
