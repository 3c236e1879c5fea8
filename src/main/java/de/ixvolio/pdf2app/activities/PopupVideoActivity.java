package de.ixvolio.pdf2app.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import de.ixvolio.pdf2app.debug.MY_DEBUG;
import de.ixvolio.wintech.R;

/**
 * Plays the video file named by the extra "media path" (the callers send "media type" 2, a video
 * file) with playback controls, and closes when it has played to the end.
 */
public class PopupVideoActivity extends Activity {

	public static int VIEW_ID = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_video);

		String path = getIntent().getStringExtra("media path");
		MY_DEBUG.LOG(getClass(), "playing " + path + " type " + getIntent().getIntExtra("media type", 0));

		VideoView video = (VideoView) findViewById(R.id.video);
		MediaController controller = new MediaController(this);
		controller.setAnchorView(video);
		video.setMediaController(controller);
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		video.setVideoPath(path);
		video.start();
	}
}
