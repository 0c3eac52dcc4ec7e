/*
 * Starts Firebase once per process and passes the signed-in user's id to a UserIdListener. The
 * constructor sets up the shared FirebaseApp if needed and registers an auth-state listener on
 * FirebaseAuth. Each auth change with a current user forwards its uid; a signed-out state is only
 * logged.
 */
package com.brilavan.android.screenbuddy.controller;

import android.content.Context;

import app.util.FileLogger;

import com.google.firebase.auth.FirebaseAuth;

/**
 * Initializes Firebase, listens for the signed-in user and provides the firebase database instance.
 */
public class FirebaseHelper implements com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener {
  public interface UserIdListener {
    public void onUserIdReceived(String userId);
  }
  /**
   * Static, so the app is set up once however many helpers are created.
   */
  private static com.google.firebase.FirebaseApp firebaseApp = null;

  private UserIdListener listener = null;
  private AuthStateListener authStateListener = new AuthStateListener();
  private FileLogger log = new FileLogger("ScreenBuddy-FirebaseHelper");

  public FirebaseHelper(Context context, UserIdListener listener) {
    if (firebaseApp == null) {
      // The application context is used so the Firebase app does not hold on to the caller's
      // context.
      firebaseApp = com.google.firebase.FirebaseApp.initializeApp(context.getApplicationContext());
    }
    this.listener = listener;
    // Each new helper registers its own auth-state listener.
    FirebaseAuth.getInstance().addAuthStateListener(authStateListener);
  }
  public com.google.firebase.database.FirebaseDatabase getDatabaseInstance() {
    // Returns the default database instance, not one tied to firebaseApp.
    return com.google.firebase.database.FirebaseDatabase.getInstance();
  }
  @Override
  public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {
    log.error("onConnectionFailed = " + connectionResult);
  }
  private class AuthStateListener implements FirebaseAuth.AuthStateListener {
    @Override
    public void onAuthStateChanged(FirebaseAuth auth) {
      log.debug("Firebase authuser = " + auth.getCurrentUser());
      com.google.firebase.auth.FirebaseUser user = auth.getCurrentUser();
      // A signed-out state does not reach the listener; only a present user's id is forwarded.
      if (user != null) {
        log.debug("user signed in, id = " + user.getUid());
        if (listener != null) {
          listener.onUserIdReceived(user.getUid());
        }
      } else {
        log.error("user NOT signed in");
      }
    }
  }
}
