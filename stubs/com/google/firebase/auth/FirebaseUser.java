// Stand-in for Firebase Authentication's user, a sign-in service.
package com.google.firebase.auth;

public abstract class FirebaseUser {
    /** The user's id. */
    public abstract String getUid();
}
