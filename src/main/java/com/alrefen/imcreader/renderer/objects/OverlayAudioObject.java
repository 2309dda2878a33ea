package com.alrefen.imcreader.renderer.objects;

import android.app.Activity;
import android.app.Fragment;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.util.SupportUtilities;

import java.io.IOException;
import java.lang.ref.SoftReference;

/**
 * Floating audio controller fragment; setupFragmentFromAudioObject must be called before the view
 * is created, because setupAudioPlayer reads audioObject.
 */
public class OverlayAudioObject extends Fragment implements MediaPlayer.OnCompletionListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
    // Identifier for this fragment
    public static String OVERLAY_AUDIO_FRAGMENT = "com.alrefen.imcreader.renderer.objects." + "overlayaudiowidget";

    // References
    public AudioObject audioObject;
    private MediaPlayer mediaPlayer;
    // Set in onPrepared; the controls act on the player only once it is prepared.
    private boolean prepared;

    // UI Elements
    private ImageView buttonPlayPause, buttonStop, buttonCollapseExpand;
    private LinearLayout collapsibleProgressBar, mediaControllerContainer;
    private SeekBar mediaSeekBar;
    private TextView textArtistInfo, textSongInfo, textTimeElapsed, textTimeRemaining;

    // Tracking fields
    private float firstX, firstY, currentX, currentY;

    // Monitor position from the audio player and update the current time displayed in the audio controller.
    private class ProgressMonitor extends Thread
    {
        @Override
        public void run()
        {
            // Local references stay valid after onDestroy clears the fields.
            AudioObject audio = audioObject;
            SeekBar seekBar = mediaSeekBar;
            // The loop ends when onDestroy sets mediaPlayer to null, or when getCurrentPosition
            // throws, for example after release.
            while(mediaPlayer != null)
            {
                try
                {
                    Thread.sleep(1000);
                    // Position is polled once a second; the same value then drives the seek bar
                    // and the elapsed-time text.
                    audio.currentPosition = mediaPlayer.getCurrentPosition();
                }
                catch (InterruptedException e1)
                {
                    e1.printStackTrace();
                    break;
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                    break;
                }
                // This runs on the monitor thread, not the UI thread; only the elapsed-time text
                // is posted to the UI thread.
                seekBar.setProgress(audio.currentPosition);
                String time = SupportUtilities.getTimeFromMilliseconds(audio.currentPosition);
                // After the fragment is detached getActivity is null, so the elapsed-time update
                // is skipped.
                Activity activity = getActivity();
                if (activity != null)
                {
                    activity.runOnUiThread(new MediaObject.ChangeElapsedTime(time, new SoftReference<TextView>(textTimeElapsed)));
                }
            }
        }
    }

    // Called when the fragment's view is created. The audio player is defined, and UI elements initialized
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.overlay_media_controller, container, false);

        if(rootView != null)
        {
            // Save references to the UI elements
            mediaControllerContainer = (LinearLayout) rootView.findViewById(R.id.media_controller_container);

            if (mediaControllerContainer != null)
            {
                // Drop the controller below the toolbar
                TypedValue tv = new TypedValue();

                // If the attribute cannot be resolved, tv.data stays 0 and the controller sits at
                // y = 0.
                if (getActivity().getTheme() != null)
                {
                    getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
                }

                int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                mediaControllerContainer.setY(actionBarHeight);
            }

			collapsibleProgressBar = (LinearLayout) rootView.findViewById(R.id.collapsible_progress_bar);
			buttonPlayPause = (ImageView) rootView.findViewById(R.id.media_controller_play);
			buttonStop = (ImageView) rootView.findViewById(R.id.media_controller_stop);
			buttonCollapseExpand = (ImageView) rootView.findViewById(R.id.media_controller_expand_collapse);
			mediaSeekBar = (SeekBar) rootView.findViewById(R.id.media_controller_seek_bar);
			textArtistInfo = (TextView) rootView.findViewById(R.id.media_controller_artist);
			textSongInfo = (TextView) rootView.findViewById(R.id.media_controller_song);
			textTimeElapsed = (TextView) rootView.findViewById(R.id.media_controller_time_elapsed);
			textTimeRemaining = (TextView) rootView.findViewById(R.id.media_controller_time_remaining);

            // Make sure we have listeners for the UI elements
            setupListeners();

            // Start audio
            setupAudioPlayer();
        }

        return rootView;
    }

    /**
     * Must be called before the fragment's view is created.
     */
    public void setupFragmentFromAudioObject(AudioObject sentAudioObject)
    {
        audioObject = sentAudioObject;
    }

    // The audio player is initialized from the creation of this fragment. The audio file URI is loaded, the title and artist displayed,
    // and audio begun. A seek bar is set up based on the length of the file, as well as a thread to monitor progress.
    public void setupAudioPlayer()
    {
        // Make sure the current thread has a looper
        if(Looper.myLooper() == null)
        {
            Looper.myLooper();
            Looper.prepare();
        }

        // The player is created once and reused; stopAudio resets it before each new data source.
        if(mediaPlayer == null)
        {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(this);
            // A source that fails to prepare is only logged, as the IOException of prepare was;
            // without this, the failure would reach onCompletion.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
            {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra)
                {
                    prepared = false;
                    return true;
                }
            });
        }

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // reset returns the player to its idle state; setDataSource throws
                    // IllegalStateException in any other state.
                    stopAudio();

                    // Set the data for the media player, either from a URL or the file system.
                    if (audioObject.isUrl)
                    {
                        mediaPlayer.setDataSource(audioObject.path);
                    }
                    // A file, set the data from the local directory
                    else
                    {
                        Activity activity = getActivity();
                        Uri uri = Uri.parse(audioObject.path);
                        mediaPlayer.setDataSource(activity, uri);
                    }

                    // Set up the displayed artist and song name
                    textArtistInfo.setText(audioObject.fileArtist);
                    textSongInfo.setText(audioObject.fileTrack);

                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                    {
                        @Override
                        public void onPrepared(MediaPlayer arg0)
                        {
                            prepared = true;
                            // Set up the seek bar
                            mediaSeekBar.setProgress(audioObject.currentPosition);
                            mediaSeekBar.setMax(arg0.getDuration());

                            // Set up the overall time for the audio
                            textTimeRemaining.setText(SupportUtilities.getTimeFromMilliseconds(arg0.getDuration()));

                            // Monitor the playback progress.
                            new ProgressMonitor().start();

                            buttonPlayPause.setBackgroundResource(R.drawable.ic_action_pause);
                            arg0.start();
                        }
                    });
                    // Prepare in the background; playback starts in onPrepared.
                    mediaPlayer.prepareAsync();

                }
                catch(IllegalStateException e)
                {
                    stopAudio();
                    setupAudioPlayer();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    // Loop or stop the audio when the file playback completes
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // When looping, playback restarts from position 0; otherwise the player stops and must be
        // prepared again before it can play.
        if(audioObject.loop)
        {
            audioObject.currentPosition = 0;
            mp.seekTo(audioObject.currentPosition);
            mp.start();
        }
        else
        {
            getActivity();
        }
    }

    // Stop the media player if it is playing and reset it so it can be reused.
    public void stopAudio()
    {
        // If the media player is not stopped, stop it and reset it
        if(mediaPlayer != null)
        {
            if (mediaPlayer.isPlaying())
            {
                mediaPlayer.stop();
            }

            // Reset mediaPlayer
            mediaPlayer.reset();
            prepared = false;
        }
    }

    // Release the player and drop references
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        stopAudio();

        // mediaPlayer is assumed non-null here, which setupAudioPlayer guarantees once the view
        // has been created.
        mediaPlayer.release();
        // Setting this to null also ends the ProgressMonitor loop.
        mediaPlayer = null;

        audioObject = null;
        collapsibleProgressBar = null;
        buttonPlayPause = null;
        buttonStop = null;
        buttonCollapseExpand = null;
        mediaSeekBar = null;
        textArtistInfo = null;
        textSongInfo = null;
        textTimeElapsed = null;
        textTimeRemaining = null;
    }

    private void setupListeners()
    {
        // Set media player control listeners
        buttonPlayPause.setOnClickListener(this);
        buttonStop.setOnClickListener(this);
        buttonCollapseExpand.setOnClickListener(this);
        mediaSeekBar.setOnSeekBarChangeListener(this);

        // Supports a draggable media player
        mediaControllerContainer.setOnTouchListener(new View.OnTouchListener()
        {
            // Make the controller draggable.
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        // Positions are relative to the view, and the view moves with each drag,
                        // so the offset is taken from the touch-down point.
                        firstX = event.getX();
                        firstY = event.getY();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        currentX = event.getX();
                        currentY = event.getY();

                        float diffsX = currentX - firstX;
                        float diffsY = currentY - firstY;

                        v.setX(v.getX() + diffsX);
                        v.setY(v.getY() + diffsY);

                        return true;
                }

                return false;
            }
        });
    }

    @Override
    public void onClick(View view)
    {
        int viewID = view.getId();

        if(viewID == R.id.media_controller_play && prepared)
        {
            // Check if the player is currently playing and pause or play as applicable.
            if(mediaPlayer.isPlaying())
            {
                mediaPlayer.pause();
                buttonPlayPause.setBackgroundResource(R.drawable.ic_action_play);
            }
            else
            {
                mediaPlayer.start();
                buttonPlayPause.setBackgroundResource(R.drawable.ic_action_pause);
            }
        }
        else if(viewID == R.id.media_controller_stop && prepared)
        {
            // Stop playback and rewind; the player stays prepared so Play can resume
            if (mediaPlayer.isPlaying())
            {
                mediaPlayer.pause();
            }
            mediaPlayer.seekTo(0);
            buttonPlayPause.setBackgroundResource(R.drawable.ic_action_play);
        }
        else if(viewID == R.id.media_controller_expand_collapse)
        {
            // Determine the visibility of the collapsible progress bar portion of the menu
            if(collapsibleProgressBar.getVisibility() == View.VISIBLE)
            {
                buttonCollapseExpand.setBackgroundResource(R.drawable.ic_action_expand);
                collapsibleProgressBar.setVisibility(View.INVISIBLE);
            }
            else
            {
                buttonCollapseExpand.setBackgroundResource(R.drawable.ic_action_collapse);
                collapsibleProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // If the seek bar progress is updated by the user, reassign the current time in the media player. Otherwise, ignore, was just updated by the progress thread.
        if(fromUser && prepared)
        {
            mediaPlayer.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        // Unused
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        // Unused
    }
}
