/*
 * Shows the shared media player's title as centred text and starts playback; the player and its
 * source live in the application's MediaPlayerManager, which outlives this screen.
 */
package com.wellaren.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.wellaren.context.ApplicationContext;
import com.wellaren.manager.MediaPlayerManager;

/** Plays the media player manager's source and shows its title. */
public class MediaPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MediaPlayerManager mediaPlayerManager = ((ApplicationContext) getApplicationContext()).mediaPlayerManager;
		TextView title = new TextView(this);
		title.setGravity(Gravity.CENTER);
		title.setText(mediaPlayerManager.title);
		setContentView(title);
		// A re-created screen skips play, so a rotation does not prepare the shared player a
		// second time.
		if (savedInstanceState == null)
			mediaPlayerManager.play();
	}
}
