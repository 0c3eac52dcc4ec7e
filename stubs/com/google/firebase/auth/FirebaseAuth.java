// Stand-in for Firebase Authentication, a sign-in service: nobody is ever signed in.
package com.google.firebase.auth;

public final class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /** Listener of the sign-in state. */
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Adds the listener and tells it the current state. */
    public void addAuthStateListener(AuthStateListener listener) {
        listener.onAuthStateChanged(this);
    }

    /** The signed-in user: none. */
    public FirebaseUser getCurrentUser() {
        return null;
    }
}
