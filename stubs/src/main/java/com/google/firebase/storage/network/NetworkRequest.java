// Stand-in for Firebase Storage (com.google.firebase.storage), which no registry serves: a small working
// replacement that keeps objects as files in a local folder (see FirebaseStorage).
package com.google.firebase.storage.network;

import android.net.Uri;

public class NetworkRequest {
  /** The base of the service's object addresses. */
  public static final Uri PROD_BASE_URL = Uri.parse("https://firebasestorage.googleapis.com/v0");
}
