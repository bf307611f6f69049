// Stand-in for Firebase Auth (com.google.firebase.auth), which no registry serves: sign-ins give a local
// user held in memory, and return completed Tasks from the served play-services-tasks.
package com.google.firebase.auth;

public class FirebaseUser {
  private final String email;

  FirebaseUser(String email) {
    this.email = email;
  }

  public String getEmail() {
    return email;
  }
}
