// Stand-in for Firebase Storage (com.google.firebase.storage), which no registry serves: a small working
// replacement that keeps objects as files in a local folder (see FirebaseStorage).
package com.google.firebase.storage;

import android.app.ActivityThread;
import android.content.Context;
import android.net.Uri;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Objects are files under one folder: the system property "jalranix.storage.dir" when set, otherwise
 * the app's files dir + "/storage". Download URLs are http://127.0.0.1:PORT/PATH, served from that
 * folder by a small HTTP server on a loopback port, started on first use in a daemon thread.
 */
public class FirebaseStorage {
  private static FirebaseStorage instance;

  final File root;
  private int port;
  private long maxUploadRetryTimeMillis;

  private FirebaseStorage(File root) {
    this.root = root;
  }

  public static synchronized FirebaseStorage getInstance() {
    if (instance == null) {
      String dir = System.getProperty("jalranix.storage.dir");
      instance = new FirebaseStorage(dir != null ? new File(dir) : new File(appContext().getFilesDir(), "storage"));
    }
    return instance;
  }

  private static Context appContext() {
    try {
      return FirebaseApp.getInstance().getApplicationContext();
    } catch (IllegalStateException notInitialized) {
      return ActivityThread.currentApplication();
    }
  }

  public StorageReference getReference() {
    return new StorageReference(this, "");
  }

  /** Kept only to be read back: uploads here never retry. */
  public void setMaxUploadRetryTimeMillis(long maxTransferRetryMillis) {
    maxUploadRetryTimeMillis = maxTransferRetryMillis;
  }

  public long getMaxUploadRetryTimeMillis() {
    return maxUploadRetryTimeMillis;
  }

  synchronized Uri urlOf(String path) throws IOException {
    if (port == 0) {
      ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
      port = server.getLocalPort();
      Thread thread = new Thread(() -> serve(server), "storage-http");
      thread.setDaemon(true);
      thread.start();
    }
    return Uri.parse("http://127.0.0.1:" + port + "/" + Uri.encode(path, "/"));
  }

  /** Answers GET /PATH with the file's bytes, or 404. One request per connection. */
  private void serve(ServerSocket server) {
    while (true) {
      try (Socket socket = server.accept()) {
        InputStream in = socket.getInputStream();
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
          line.append((char) c);
        }
        String[] request = line.toString().trim().split(" ");
        File file = request.length > 1 ? new File(root, Uri.decode(request[1])) : root;
        boolean found = file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
        byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
        String head = (found ? "HTTP/1.0 200 OK" : "HTTP/1.0 404 Not Found")
            + "\r\nContent-Type: application/octet-stream\r\nContent-Length: " + body.length
            + "\r\nConnection: close\r\n\r\n";
        OutputStream out = socket.getOutputStream();
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
      } catch (IOException e) {
        // one failed connection; keep serving the next
      }
    }
  }
}
