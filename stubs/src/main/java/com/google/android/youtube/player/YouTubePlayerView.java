// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no registry
// serves: a plain player that plays nothing and records what the app asks of it.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** initialize() hands the listener a new player (posted on the main thread), and keeps it for tests. */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
  private YouTubePlayer player;

  public YouTubePlayerView(Context context) {
    super(context);
  }

  public YouTubePlayerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
    new Handler(Looper.getMainLooper()).post(() -> {
      player = new YouTubePlayer();
      listener.onInitializationSuccess(this, player, false);
    });
  }

  public YouTubePlayer getPlayer() {
    return player;
  }
}
