// Stand-in for Firebase Auth (com.google.firebase.auth), which no registry serves: sign-ins give a local
// user held in memory, and return completed Tasks from the served play-services-tasks.
package com.google.firebase.auth;

import android.util.Base64;

import org.json.JSONObject;

public class AuthCredential {
  private final String idToken;

  AuthCredential(String idToken) {
    this.idToken = idToken;
  }

  /** The "email" claim of a JWT ID token (header.payload.signature), or null. */
  String email() {
    try {
      String payload = idToken.split("\\.")[1];
      String json = new String(Base64.decode(payload, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8");
      return new JSONObject(json).optString("email", null);
    } catch (Exception notAJwt) {
      return null;
    }
  }
}
