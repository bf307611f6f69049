// Stand-in for Firebase Storage (com.google.firebase.storage), which no registry serves: a small working
// replacement that keeps objects as files in a local folder (see FirebaseStorage).
package com.google.firebase.storage;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Runs callbacks on a daemon thread pool. */
public class StorageTaskScheduler {
  private static final StorageTaskScheduler instance = new StorageTaskScheduler();

  private final Executor callbacks = Executors.newCachedThreadPool(runnable -> {
    Thread thread = new Thread(runnable, "storage-callback");
    thread.setDaemon(true);
    return thread;
  });

  public static StorageTaskScheduler getInstance() {
    return instance;
  }

  public void scheduleCallback(Runnable runnable) {
    callbacks.execute(runnable);
  }
}
