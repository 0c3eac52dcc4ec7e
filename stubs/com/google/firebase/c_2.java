// Stand-in for the Firebase app (FirebaseApp, called by its short name), which no registry here serves.
package com.google.firebase;

import android.content.Context;

public final class c_2 {
    /** Initializes the Firebase app of the given context. */
    public static c_2 p(Context context) {
        return new c_2();
    }
}
