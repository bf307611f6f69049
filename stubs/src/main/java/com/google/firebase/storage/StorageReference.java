// Stand-in for Firebase Storage (com.google.firebase.storage), which no registry serves: a small working
// replacement that keeps objects as files in a local folder (see FirebaseStorage).
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/** Tasks complete at once; their listeners run on the main thread, as the served Tasks post them. */
public class StorageReference {
  private final FirebaseStorage storage;
  private final String path;

  StorageReference(FirebaseStorage storage, String path) {
    this.storage = storage;
    this.path = path;
  }

  public StorageReference child(String pathString) {
    String child = pathString.replaceAll("^/+|/+$", "");
    return new StorageReference(storage, path.isEmpty() ? child : path + "/" + child);
  }

  public Task<Void> putBytes(byte[] bytes) {
    try {
      File file = file();
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), bytes);
      return Tasks.forResult(null);
    } catch (IOException e) {
      return Tasks.forException(e);
    }
  }

  /** Fails when the object is missing or larger than maxDownloadSizeBytes. */
  public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
    try {
      File file = existingFile();
      if (file.length() > maxDownloadSizeBytes) {
        throw new IOException("Object at " + path + " is larger than " + maxDownloadSizeBytes + " bytes");
      }
      return Tasks.forResult(Files.readAllBytes(file.toPath()));
    } catch (IOException e) {
      return Tasks.forException(e);
    }
  }

  public Task<Uri> getDownloadUrl() {
    try {
      existingFile();
      return Tasks.forResult(storage.urlOf(path));
    } catch (IOException e) {
      return Tasks.forException(e);
    }
  }

  private File file() {
    return new File(storage.root, path);
  }

  private File existingFile() throws FileNotFoundException {
    File file = file();
    if (!file.isFile()) {
      throw new FileNotFoundException("Object does not exist at location: " + path);
    }
    return file;
  }
}
