// Stand-in for Firebase Authentication, a sign-in service: nobody is ever signed in.
package com.google.firebase.auth;

public final class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /** Listener of the sign-in state (AuthStateListener). */
    public interface a_2 {
        void a(FirebaseAuth auth);
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Adds the listener and tells it the current state. */
    public void c(a_2 listener) {
        listener.a(this);
    }

    /** The signed-in user: none. */
    public f d() {
        return null;
    }
}
