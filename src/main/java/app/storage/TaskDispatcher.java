package app.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executor;

import com.google.firebase.storage.StorageTaskScheduler;

/**
 * Provides an interface for dispatching a Runnable on a specified Executor
 *
 */
public class TaskDispatcher {

    /**
     * Read only in the constructor. Changing it later leaves existing dispatchers as they are.
     */
    static boolean handlerDisabled = false;
    private final Handler handler;
    private final Executor executor;

    /**
     * At most one of executor and handler is non-null. Both are null only when no executor is
     * given and the flag is set.
     */
    public TaskDispatcher(Executor executor) {
        this.executor = executor;
        if (executor == null) {
            if (!handlerDisabled) {
                handler = new Handler(Looper.getMainLooper());
            } else {
                handler = null;
            }
        } else {
            handler = null;
        }
    }


    /**
     * Executes the provided Runnable on the Executor. If no Executor was provided, it is posted to the main thread,
     * or handed to the shared scheduler when the handler is disabled.
     *
     * @param runnable The runnable to execute
     */
    public void execute(Runnable runnable) {
        Preconditions.checkNotNull(runnable);

        if (handler == null) {
            if (executor != null) {
                executor.execute(runnable);
            } else {
                StorageTaskScheduler.getInstance().scheduleCallback(runnable);
            }
        } else {
            handler.post(runnable);
        }
    }

}
