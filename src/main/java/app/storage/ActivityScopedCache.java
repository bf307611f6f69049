/*
 * Keeps a process-wide map from caller keys to runnables that are tied to an activity, and runs a
 * runnable when its activity stops. subscribe records an entry in the map and also in the
 * lifecycle callback found or created for that activity. unsubscribe drops the entry from both
 * places. When the activity stops, the callback takes its whole list, clears it, runs each
 * runnable and then unsubscribes its key, so an entry fires at most once. The cache-wide lock
 * guards the map, and each callback guards its own list.
 */
package app.storage;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.api.internal.LifecycleCallback;

import com.google.android.gms.common.api.internal.LifecycleActivity;
import com.google.android.gms.common.api.internal.LifecycleFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Cache that can be used to store data/runnables when the app is open/on the app and those methods are removed whenever the app is not open
 *
 */
public class ActivityScopedCache {

  private static final ActivityScopedCache instance = new ActivityScopedCache();

  /**
   * Holds one entry per key; subscribing again with an existing key replaces the map entry.
   */
  private final Map<Object, Subscription> subscriptions = new HashMap<>();

  private final Object lock = new Object();

  private ActivityScopedCache() {
  }

  public static ActivityScopedCache getInstance() {
    return instance;
  }

  /**
   * A key with no entry does nothing; otherwise the entry leaves the map and the equal item is
   * removed from its activity's callback list.
   */
  public void unsubscribe(Object key) {
    synchronized (lock) {
      Subscription subscription = subscriptions.remove(key);

      if (subscription != null) {
        ActivityScopedCache.ActivityStopCallback.attach(subscription.getActivity()).removeSubscription(subscription);
      }
    }
  }

  public void subscribe(Activity activity, Object key, Runnable runOnActivityStop) {
    synchronized (lock) {
      Subscription subscription = new Subscription(activity, runOnActivityStop, key);
      // attach returns the callback already registered for this activity, so a single callback
      // collects all of that activity's entries.
      ActivityScopedCache.ActivityStopCallback.attach(activity).addSubscription(subscription);
      subscriptions.put(key, subscription);
    }
  }

  private static class Subscription {
    private final Activity activity;
    private final Runnable callback;
    private final Object key;

    public Subscription(Activity activity, Runnable callback, Object key) {
      this.activity = activity;
      this.callback = callback;
      this.key = key;
    }

    public Activity getActivity() {
      return activity;
    }

    public Object getKey() {
      return key;
    }

    public Runnable getCallback() {
      return callback;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof Subscription)) {
        return false;
      }
      Subscription that = (Subscription) o;
      // The key is compared with equals, while the runnable and activity are compared by identity.
      // hashCode uses only the key, which stays consistent because equal entries always have equal
      // keys.
      return that.key.equals(this.key) && that.callback == this.callback && that.activity == this.activity;
    }

    @Override
    public int hashCode() {
      return key.hashCode();
    }
  }

  private static class ActivityStopCallback extends LifecycleCallback {

    private final List<ActivityScopedCache.Subscription> subscriptions = new ArrayList<>();

    private ActivityStopCallback(LifecycleFragment fragment) {
      super(fragment);
      // Registering under this tag is what lets attach find this same instance later through
      // getCallbackOrNull.
      mLifecycleFragment.addCallback("StorageOnStopCallback", this);
    }

    public static ActivityScopedCache.ActivityStopCallback attach(Activity activity) {
      LifecycleActivity fragmentHandler = new LifecycleActivity(activity);
      LifecycleFragment fragment = LifecycleCallback.getFragment(fragmentHandler);
      ActivityScopedCache.ActivityStopCallback callback =
          fragment.getCallbackOrNull("StorageOnStopCallback", ActivityScopedCache.ActivityStopCallback.class);
      // The first attach for an activity builds the callback, and its constructor registers it;
      // later calls return that one.
      if (callback == null) {
        callback = new ActivityScopedCache.ActivityStopCallback(fragment);
      }

      return callback;
    }

    /**
     * Runs the callbacks of the subscriptions and removes them.
     */
    @Override
    public void onStop() {
      ArrayList<ActivityScopedCache.Subscription> toRemove;
      synchronized (subscriptions) {
        // Copying and clearing under the list lock lets the runnables run outside it, so a
        // runnable that subscribes or unsubscribes does not alter the list being walked.
        toRemove = new ArrayList<>(subscriptions);
        subscriptions.clear();
      }

      for (ActivityScopedCache.Subscription unused : toRemove) {
        if (unused != null) {
          Log.d("StorageOnStopCallback", "removing subscription from activity.");
          unused.getCallback().run();
          // The list is already cleared by this point, so this step mainly removes the key from
          // the cache map.
          ActivityScopedCache.getInstance().unsubscribe(unused.getKey());
        }
      }
    }

    public void addSubscription(ActivityScopedCache.Subscription subscription) {
      synchronized (subscriptions) {
        subscriptions.add(subscription);
      }
    }

    public void removeSubscription(ActivityScopedCache.Subscription subscription) {
      synchronized (subscriptions) {
        // ArrayList.remove matches through Subscription.equals and drops only the first equal
        // item.
        subscriptions.remove(subscription);
      }
    }
  }

}
