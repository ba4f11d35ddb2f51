package com.wellaren.manager;

import android.media.MediaPlayer;

import java.io.IOException;

/** The app's one media player and what it plays. */
public final class MediaPlayerManager {
	private final MediaPlayer player = new MediaPlayer();
	public String title;
	public boolean isVideo;

	public void setDataSource(String url, String title) throws IOException {
		player.reset();
		player.setDataSource(url);
		this.title = title;
	}

	public void setVideo(boolean isVideo) {
		this.isVideo = isVideo;
	}

	/** Prepares the source off the main thread and starts it once ready. */
	public void play() {
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				mediaPlayer.start();
			}
		});
		player.prepareAsync();
	}
}
