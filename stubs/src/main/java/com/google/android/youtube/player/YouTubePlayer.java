// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no registry
// serves: a plain player that plays nothing and records what the app asks of it.
package com.google.android.youtube.player;

/** Records the calls; tests feed the listeners it keeps. */
public class YouTubePlayer {
  public interface Provider {
  }

  public interface OnInitializedListener {
    void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

    void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
  }

  public interface OnFullscreenListener {
    void onFullscreen(boolean isFullscreen);
  }

  public interface PlayerStateChangeListener {
    void onLoading();

    void onLoaded(String videoId);

    void onAdStarted();

    void onVideoStarted();

    void onVideoEnded();

    void onError(ErrorReason reason);
  }

  public enum PlayerStyle { DEFAULT, MINIMAL }

  public enum ErrorReason { NOT_PLAYABLE, NETWORK_ERROR, INTERNAL_ERROR, UNKNOWN }

  private PlayerStyle style = PlayerStyle.DEFAULT;
  private String videoId;
  private boolean released;
  private OnFullscreenListener fullscreenListener;
  private PlayerStateChangeListener stateChangeListener;

  YouTubePlayer() {
  }

  public void setPlayerStyle(PlayerStyle style) {
    this.style = style;
  }

  public void setOnFullscreenListener(OnFullscreenListener listener) {
    fullscreenListener = listener;
  }

  public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
    stateChangeListener = listener;
  }

  /**
   * Only the id is kept: nothing loads or plays, and no state or fullscreen listener is called,
   * unlike the YouTube player, which loads and plays the video.
   */
  public void loadVideo(String videoId) {
    this.videoId = videoId;
  }

  public void release() {
    released = true;
  }

  public PlayerStyle getPlayerStyle() {
    return style;
  }

  public String getVideoId() {
    return videoId;
  }

  public boolean isReleased() {
    return released;
  }

  public OnFullscreenListener getOnFullscreenListener() {
    return fullscreenListener;
  }

  public PlayerStateChangeListener getPlayerStateChangeListener() {
    return stateChangeListener;
  }
}
