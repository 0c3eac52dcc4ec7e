// Stand-in for Firebase Authentication's user (FirebaseUser), a sign-in service.
package com.google.firebase.auth;

public abstract class f {
    /** The user's id. */
    public abstract String P();
}
