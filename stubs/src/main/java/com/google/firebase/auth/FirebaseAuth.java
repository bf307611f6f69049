// Stand-in for Firebase Auth (com.google.firebase.auth), which no registry serves: sign-ins give a local
// user held in memory, and return completed Tasks from the served play-services-tasks.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
  private static final FirebaseAuth instance = new FirebaseAuth();

  private FirebaseUser currentUser;

  public static FirebaseAuth getInstance() {
    return instance;
  }

  public synchronized FirebaseUser getCurrentUser() {
    return currentUser;
  }

  public Task<AuthResult> signInAnonymously() {
    return signIn(null);
  }

  /** The user's email is the "email" claim of the credential's ID token, when it has one. */
  public Task<AuthResult> signInWithCredential(AuthCredential credential) {
    return signIn(credential.email());
  }

  public synchronized void signOut() {
    currentUser = null;
  }

  private synchronized Task<AuthResult> signIn(String email) {
    currentUser = new FirebaseUser(email);
    return Tasks.forResult(new AuthResult());
  }
}
