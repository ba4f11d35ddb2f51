/*
 * Shows the video named by the "URL" extra full-screen in a VideoView built in code, with a
 * MediaController for the playback controls.
 */
package com.wellaren.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/** Plays the video of its "URL" extra. */
public class ExoMediaPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoView videoView = new VideoView(this);
		videoView.setMediaController(new MediaController(this));
		setContentView(videoView);
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("URL")));
		// VideoView allows start before the video is prepared and begins playing once it is ready.
		videoView.start();
	}
}
