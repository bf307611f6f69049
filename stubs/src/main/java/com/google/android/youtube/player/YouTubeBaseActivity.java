// Stand-in for the YouTube Android Player API (com.google.android.youtube.player), which no registry
// serves: a plain player that plays nothing and records what the app asks of it.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
