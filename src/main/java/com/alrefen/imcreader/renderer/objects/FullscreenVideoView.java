/*
 * Plays a video full screen under an inflated controller overlay with play/pause, a seek bar,
 * elapsed and total time, and an exit button. onCreate reads the file or URI, the looping flag and
 * the start time from intent extras, and a saved time overrides the start time. It then inflates
 * the controller and wires listeners. Once the player is prepared, it sizes the seek bar, starts a
 * ProgressMonitor thread, seeks to the stored position and plays. currentPosition, in
 * milliseconds, is shared by the monitor thread, the prepared callback and saved state. At the end
 * the video either restarts or closes the activity.
 */
package com.alrefen.imcreader.renderer.objects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.util.SupportUtilities;

import java.lang.ref.SoftReference;

public class FullscreenVideoView extends Activity implements SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener {
	/**
	 * Playback position in milliseconds. The monitor thread refreshes it about once a second.
	 */
	private int currentPosition = 0;
	private FrameLayout mediaController;
	private ImageView buttonPlayPause;
	private SeekBar mediaSeekBar;
	private TextView textTimeElapsed, textTimeRemaining;
	private VideoView videoView;
	private boolean loop = false;
	private Thread monitor;
	/**
	 * Requires buttonPlayPause and mediaController to be set already, which is why onCreate calls
	 * it after inflating the controller.
	 */
	private void setListeners(final FullscreenVideoView activity){
		// button to play or pause
		buttonPlayPause.setBackgroundResource(R.drawable.ic_action_pause);

		buttonPlayPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both branches require the position to be before the end. For example, with
				// duration 60000 and position 60000, a tap changes nothing.
				if (videoView.isPlaying() && videoView.getCurrentPosition() < videoView.getDuration()) {
					videoView.pause();
					v.setBackgroundResource(R.drawable.ic_action_play);
				} else if(!videoView.isPlaying() && videoView.getCurrentPosition() < videoView.getDuration()) {
					videoView.start();
					v.setBackgroundResource(R.drawable.ic_action_pause);
				}
			}
		});
		// leave full screen; part of R.layout.media_controller
		ImageView buttonFullScreen = (ImageView)mediaController.findViewById(R.id.media_controller_full_screen);
		buttonFullScreen.setBackgroundResource(R.drawable.ic_action_return_from_full_screen);
		buttonFullScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.finish();
			}
		});
		videoView.setOnCompletionListener(this);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// When looping, playback restarts from 0 and the pause icon is restored. Otherwise the
		// activity closes.
		if(loop) {
			videoView.seekTo(0);
			buttonPlayPause.setBackgroundResource(R.drawable.ic_action_pause);
			videoView.start();
		} else {
			finish();
		}
	}

	// thread to update progress
	private class ProgressMonitor extends Thread {
		@Override
		public void run() {
			// The sleep throws when the thread is interrupted, as onDestroy and a new prepare both
			// do, and the break then ends the loop.
			while (videoView != null) {
				if(mediaController!=null) {
					// Shows the last reading before sleeping and taking a new one, so the display
					// can lag by up to a second.
					mediaSeekBar.setProgress(currentPosition);
					String timeElapsed = SupportUtilities.getTimeFromMilliseconds(
							currentPosition);
					// The elapsed-time text is handed to the UI thread through
					// MediaObject.ChangeElapsedTime.
					runOnUiThread(new MediaObject.ChangeElapsedTime(timeElapsed,
									new SoftReference<TextView>(textTimeElapsed)));
				}
				try {
					Thread.sleep(1000);
					currentPosition = videoView.getCurrentPosition();
				} catch (Exception e) {
					break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// put the video layout (xml) into the view
		setContentView(R.layout.fullscreen_video_view);
		videoView = (VideoView)findViewById(R.id.videoActivityFullScreen);
		// Read the name of the video file from our parent
		Intent intent = getIntent();
		String fileName = intent.getStringExtra(VideoObject.VIDEO_FILE);
		boolean isUri = intent.getBooleanExtra(VideoObject.VIDEO_URI, false);
		loop = intent.getBooleanExtra(VideoObject.VIDEO_LOOPING, false);
		// The intent's VIDEO_TIME is the start point, but a saved CURRENT_TIME replaces it. For
		// example, 5000 from the intent and 12000 saved starts at 12000.
		currentPosition = intent.getIntExtra(VideoObject.VIDEO_TIME, 0);
		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey("CURRENT_TIME")) {
				currentPosition = savedInstanceState.getInt("CURRENT_TIME");
			}
		}
		if(isUri) {
			Uri uri = Uri.parse(fileName);
			videoView.setVideoURI(uri);
		} else {
			videoView.setVideoPath(fileName);
		}
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mediaController =
				(FrameLayout)inflater.inflate(R.layout.media_controller, null);
		// The controller views are looked up only after a successful inflation.
		if (mediaController != null) {
			RelativeLayout.LayoutParams params =
					new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
			addContentView(mediaController, params);
			buttonPlayPause = (ImageView)mediaController.findViewById(R.id.media_controller_play);
			mediaSeekBar = (SeekBar)mediaController.findViewById(
					R.id.media_controller_seek_bar);
			textTimeElapsed = (TextView)mediaController.findViewById(
					R.id.media_controller_time_elapsed);
			textTimeRemaining =  (TextView)mediaController.findViewById(
					R.id.media_controller_time_remaining);
			mediaSeekBar.setOnSeekBarChangeListener(this);
		}
		// catch various events
		setListeners(this);
		// the prepared listener needs the controller views
		if (mediaSeekBar != null) {
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				// called once the video is ready to play
				@Override
				public void onPrepared(MediaPlayer mp) {
					mediaSeekBar.setProgress(currentPosition);
					// The seek bar's range is the duration in milliseconds, so progress maps one
					// to one onto playback position.
					mediaSeekBar.setMax(mp.getDuration());
					textTimeRemaining.setText(SupportUtilities.
							getTimeFromMilliseconds(mp.getDuration()));
					// Any earlier monitor is interrupted, so only one runs if the player is
					// prepared again.
					if (monitor != null) monitor.interrupt();
					monitor = new ProgressMonitor();
					monitor.start();
					videoView.seekTo(currentPosition);
					buttonPlayPause.setBackgroundResource(R.drawable.ic_action_pause);
					videoView.start();
				}
			});
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
								  boolean fromUser) {
		// Only user drags seek. The monitor's own setProgress calls arrive with fromUser false and
		// cause no seek.
		if (fromUser) videoView.seekTo(progress);
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) { }
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { }

	@Override
	protected void onDestroy() {
		// Interrupting wakes the monitor from its sleep so its loop exits.
		if (monitor != null) monitor.interrupt();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the monitor's last reading, which can be up to a second old.
		outState.putInt("CURRENT_TIME", currentPosition);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restoring the video on instance state is the onPrepared logic.
		currentPosition = savedInstanceState.getInt("CURRENT_TIME", currentPosition);
		videoView.seekTo(currentPosition);
		buttonPlayPause.setBackgroundResource(R.drawable.ic_action_pause);
		videoView.start();
	}
}
