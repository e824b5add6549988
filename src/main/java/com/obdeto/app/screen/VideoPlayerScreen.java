/*
 * Plays the video whose URI string arrives in the INTENT_VIDEO extra, full screen with the system
 * bars hidden. A progress dialog stays up until the player reports it is prepared, and on any
 * playback error the dialog is closed and the activity finishes.
 */
package com.obdeto.app.screen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.obdeto.app.R;
import com.obdeto.app.control.IPCMediaController;
import com.obdeto.app.util.IPLog;

public class VideoPlayerScreen extends Activity {

	public static final String INTENT_VIDEO = "video";
	private VideoView mPlayer;

	/**
	 * These values match View.SYSTEM_UI_FLAG_LAYOUT_STABLE (0x100), LAYOUT_FULLSCREEN (0x400) and
	 * FULLSCREEN (0x4).
	 */
	@SuppressLint("NewApi")
	private static final int SYSTEM_UI_FLAG_LAYOUT_STABLE = 1 << 8;

	@SuppressLint("NewApi")
	private static final int SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN = 1 << 10;

	private static final int SYSTEM_UI_FLAG_FULLSCREEN = 1 << 2;

	ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_player_screen);
		hideSystemBar();
		String video = getIntent().getStringExtra(INTENT_VIDEO);

		progress = ProgressDialog.show(this, null,
				getResources().getText(R.string.loading), true);

		IPLog.d(this.getClass().getSimpleName(), "Request playing " + video);
		mPlayer = (VideoView) findViewById(R.id.video_player);
		MediaController controller = new IPCMediaController(this);
		controller.setAnchorView(mPlayer);
		mPlayer.setMediaController(controller);
		mPlayer.setVideoURI(Uri.parse(video));
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				progress.dismiss();
				finish();
				return false;
			}
		});
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				progress.dismiss();
			}
		});
		// VideoView records the start request and begins playback once preparation completes.
		mPlayer.start();
	}

	/**
	 * Applied only on API 16 and above, where these flags are defined.
	 */
	private void hideSystemBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			getWindow().getDecorView().setSystemUiVisibility(
					SYSTEM_UI_FLAG_LAYOUT_STABLE
							| SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}
}
