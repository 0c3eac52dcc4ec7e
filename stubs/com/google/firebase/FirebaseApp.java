// Stand-in for the Firebase app, which no registry here serves.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    /** Initializes the Firebase app of the given context. */
    public static FirebaseApp initializeApp(Context context) {
        return new FirebaseApp();
    }
}
