package com.alrefen.imcreader.renderer.objects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.util.SupportUtilities;

import java.io.IOException;
import java.lang.ref.SoftReference;

/**
 * A class for presenting video in a {@link TextureView}, available for
 * both full screen and inline playing of video.
 */
public class VideoObject extends MediaObject implements SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnVideoSizeChangedListener, View.OnClickListener {
    //Static values for storing and retrieving data from Bundles for a Full Screen video.
    public static String VIDEO_FILE = "videoFile";
    public static String VIDEO_LOOPING = "videoLoop";
    public static String VIDEO_TIME = "videoTime";
    public static String VIDEO_URI = "videoUri";

    //Base value for the id given to the texture view.
    private static int VIDEO_IDENTIFIER = 0x39;

    //A TextureView for drawing video in an activity's container.
    private TextureView textureView;
    private MediaPlayer mediaPlayer;

    //Some UI elements to keep track of.
    private FrameLayout mediaController;
    private SeekBar mediaSeekBar;
    private TextView textTimeElapsed;
    private TextView textTimeRemaining;

    //Buttons to control the video.
    private ImageView buttonPlayPause;
    private ImageView fullScreenButton;

    //Whether the video should start as soon as it is prepared.
    private boolean startVideo = false;

    //Keep track if the video is being fired for the first time or not.
    private boolean firstPlay = true;

    //Whether the player has finished preparing.
    private boolean prepared = false;

    //The Surface wrapping the texture the player renders into.
    private Surface videoSurface;

    private int width;
    private int height;

    /**
     * Tags for setting an identifier for a media object.
     */
    private static final String VIDEO_OBJECT_TAG = "com.alrefen.video_object";
    private static final String TEXTURE_VIEW_TAG = "com.alrefen.texture_view";

    /**
     * Constructor, being a direct super call.
     *
     * @param context The context in which this object resides.
     */
    public VideoObject(Context context) {
        super(context);
    }

    /**
     * Scales the layout parameters of this object to fill the screen while keeping the
     * aspect ratio of the given dimensions.
     */
    private void setFitToFillAspectRatio(MediaPlayer mediaPlayer, int width, int height) {
        if (mediaPlayer == null) {
            //do nothing, no video is playing.
        } else {
            // Get the dimensions of the video
            Integer videoWidth = width;
            Integer videoHeight = height;

            // Get the width of the screen
            Integer screenWidth = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth();
            Integer screenHeight = ((Activity)context).getWindowManager().getDefaultDisplay().getHeight();

            // Get the layout parameters
            ViewGroup.LayoutParams lp = getLayoutParams();

            // Landscape video is fitted to the screen width and anything else to the screen
            // height. For example, a 1920x1080 video on a 1080-wide screen gets a height of
            // 1080*1080/1920 = 607. A zero videoHeight in the else branch divides by zero.
            if (videoWidth > videoHeight) {
                // Set the width to the width of the screen
                lp.width = screenWidth;
                // Set the height to match the aspect ratio of the video
                lp.height = (screenWidth * videoHeight) / videoWidth;
            } else {
                // Set the width to match the aspect ratio of the video
                lp.width = (screenHeight * videoWidth) / videoHeight;
                // Set the height to the height of the screen
                lp.height = screenHeight;
            }

            // Commit the layout parameters
            setLayoutParams(lp);
        }
    }

    /**
     * Thread that updates the seek bar and the elapsed time while the player exists.
     */
    private class ProgressMonitor extends Thread {
        public void run(){
            // The loop ends once removeAllViews() nulls mediaPlayer. A call on a released player
            // throws, and the catch below exits the thread the same way.
            while (mediaPlayer!=null){
                int currentPosition;
                try{
                    //Update once a second.
                    sleep(1000);
                    currentPosition = mediaPlayer.getCurrentPosition();
                }
                catch (Exception e){
                    return;
                }
                // The seek bar progress is set from this background thread, but the elapsed-time
                // text is posted to the UI thread through a SoftReference. This lets the TextView
                // be collected after teardown.
                SeekBar seekBar = mediaSeekBar;
                TextView elapsedView = textTimeElapsed;
                if (seekBar != null && elapsedView != null){
                    seekBar.setProgress(currentPosition);
                    String elapsedTime = SupportUtilities.getTimeFromMilliseconds(currentPosition);
                    if (getContext() != null){
                        ((Activity)getContext()).runOnUiThread(new ChangeElapsedTime(elapsedTime, new SoftReference<TextView>(elapsedView)));
                    }
                }
            }
        }
    }

    /**
     * Registers this object as listener on the controller's views.
     */
    private void setupControllerListeners() {
        if (mediaSeekBar != null) {
            mediaSeekBar.setOnSeekBarChangeListener(this);
        }
        if (buttonPlayPause != null) {
            buttonPlayPause.setOnClickListener(this);
        }
        if (fullScreenButton != null) {
            fullScreenButton.setOnClickListener(this);
        }
    }

    /**
     * Registers this object as listener on the {@link MediaPlayer} and builds the controller.
     */
    private void setupVideoListeners() {
        // A tap on the video reveals the controller, or toggles playback for looping, non-autoplay,
        // inline videos without controls.
        if (showControls || !autoPlay && loop && !isFullScreen) {
            textureView.setOnClickListener(this);
        }
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        if (showControls) {
            // from xml inflate our custom controller
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mediaController = (FrameLayout) inflater.inflate(
                    R.layout.media_controller, null);
            if (mediaController != null) {
                mediaSeekBar = (SeekBar) mediaController
                        .findViewById(R.id.media_controller_seek_bar);
                textTimeElapsed = (TextView) mediaController
                        .findViewById(R.id.media_controller_time_elapsed);
                textTimeRemaining = (TextView) mediaController
                        .findViewById(R.id.media_controller_time_remaining);
                buttonPlayPause = (ImageView) mediaController
                        .findViewById(R.id.media_controller_play);
                fullScreenButton = (ImageView) mediaController
                        .findViewById(R.id.media_controller_full_screen);
                // The controller starts hidden and the first tap on the video reveals it. It is
                // sized to the video and, as this object lays its children side by side, moved
                // back by the video's width so it overlays it exactly.
                mediaController.setVisibility(View.INVISIBLE);
                mediaController.setLayoutParams(new ViewGroup.LayoutParams(width, height));
                mediaController.setTranslationX(-width);
                setupControllerListeners();
                addView(mediaController);
            }
        }
        //Asynchronous call to prepare the video.
        mediaPlayer.prepareAsync();
    }

    /**
     * Starts a full screen video in a new activity.
     */
    private void startFullScreenVideo() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                if (buttonPlayPause != null) {
                    buttonPlayPause.setBackgroundResource(R.drawable.ic_action_play);
                }
            }
        }
        Intent videoPlayerIntent = new Intent(getContext(), FullscreenVideoView.class);
        videoPlayerIntent.putExtra(VIDEO_FILE, path);
        videoPlayerIntent.putExtra(VIDEO_LOOPING, loop);
        videoPlayerIntent.putExtra(VIDEO_URI, isUrl);
        // The current position is passed along so the full screen activity can resume from where
        // inline playback was paused.
        if (mediaPlayer != null) {
            videoPlayerIntent.putExtra(VIDEO_TIME, mediaPlayer.getCurrentPosition());
        }
        getContext().startActivity(videoPlayerIntent);
    }

    /**
     * Implemented as part of the View.OnClickListener interface.
     * Handles clicks on this object, its texture view and the controller buttons.
     */
    @Override
    public void onClick(View view) {
        //If the view is an object, create an inline video.
        if (view instanceof VideoObject){
            if (isFullScreen) {
                startFullScreenVideo();
            }
            else{
                if(!autoPlay && textureView == null) {
                    // On the first click the TextureView is created. The player is built once
                    // its surface is available, and startVideo makes onPrepared start playback.
                    textureView = new TextureView(getContext());
                    if (textureView != null) {
                        startVideo = true;
                        textureView.setTag(TEXTURE_VIEW_TAG + objectId);
                        textureView.setSurfaceTextureListener(mTextureListener);
                        textureView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
                        textureView.setVisibility(View.VISIBLE);
                        addView(textureView);
                    }
                }
                // Without autoplay or controls, a click toggles between pause and play and hides
                // the video while it is paused. This happens only once the player is prepared.
                if(!autoPlay && !showControls) {
                    if (mediaPlayer != null && prepared) {
                        if (mediaPlayer.isPlaying()) {
                            textureView.setVisibility(View.INVISIBLE);
                            mediaPlayer.pause();
                        } else {
                            textureView.setVisibility(View.VISIBLE);
                            mediaPlayer.start();
                        }
                    }
                }
            }
        }
        else if (view instanceof TextureView) {
            if(mediaPlayer != null) {
                // With controls, a tap toggles the controller's visibility. The first time it is
                // revealed, a player that has not started yet is started.
                if(mediaController != null && showControls) {
                    if (mediaController.getVisibility() == View.VISIBLE) {
                        mediaController.setVisibility(View.INVISIBLE);
                    } else if (mediaController.getVisibility() == View.INVISIBLE) {
                        mediaController.setVisibility(View.VISIBLE);
                        if(firstPlay && prepared){
                            mediaPlayer.start();
                            if (buttonPlayPause != null) {
                                buttonPlayPause.setBackgroundResource(R.drawable.ic_action_pause);
                            }
                            firstPlay = false;
                        }
                    }
                }
                else if(!autoPlay && prepared) {
                    if (mediaPlayer.isPlaying()) {
                        view.setVisibility(View.INVISIBLE);
                        mediaPlayer.pause();
                    } else {
                        view.setVisibility(View.VISIBLE);
                        mediaPlayer.start();
                    }
                }
            }
        //Otherwise the click came from one of the controller buttons.
        } else {
            int id = view.getId();
            if (id == R.id.media_controller_full_screen) {
                startFullScreenVideo();
            } else if (id == R.id.media_controller_play && prepared) {
                // The play button flips between pause and play and swaps its icon to show the
                // action that will happen next.
                if (mediaPlayer.isPlaying()){
                    mediaPlayer.pause();
                    view.setBackgroundResource(R.drawable.ic_action_play);
                } else if (!mediaPlayer.isPlaying()){
                    mediaPlayer.start();
                    view.setBackgroundResource(R.drawable.ic_action_pause);
                }
            }
        }
    }

    /**
     * Implemented as part of the MediaPlayer.OnCompletionListener interface.
     * Resets the play button or hides the video when a non-looping video ends.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Looping videos never complete, so this runs only for one-shot playback. An autoplay
        // video without controls is hidden at the end, with nothing left to restart it.
        if (!loop){
            if (showControls && buttonPlayPause != null){
                buttonPlayPause.setBackgroundResource(R.drawable.ic_action_play);
            } else if (autoPlay && !showControls){
                textureView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Implemented as part of the MediaPlayer.OnPreparedListener interface.
     * Starts video if requested and sets up the seek bar and progress tracking.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        prepared = true;
        // Playback starts here only when a click requested it (startVideo) or autoPlay is set;
        // clearing firstPlay stops the first controller tap from calling start() a second time.
        if (startVideo || autoPlay) {
            startVideo = false;
            firstPlay = false;
            if (mediaPlayer != null) {
                mediaPlayer.start();
                if (showControls && buttonPlayPause != null){
                    buttonPlayPause.setBackgroundResource(R.drawable.ic_action_pause);
                }
            }
        }

        // The seek bar exists only when showControls inflated the controller. Its max is the
        // duration in milliseconds, so progress values and seekTo() share the same unit.
        if (mediaSeekBar != null){
            mediaSeekBar.setProgress(0);
            mediaSeekBar.setMax(player.getDuration());
            textTimeRemaining.setText(SupportUtilities.getTimeFromMilliseconds(player.getDuration()));
            // A new monitor thread is started on each prepare. Every thread runs until mediaPlayer
            // becomes null or a player call throws.
            ProgressMonitor monitor = new ProgressMonitor();
            monitor.start();
        }
    }

    /**
     * Implemented as part of the SeekBar.OnSeekBarChangeListener interface.
     * Seeks the video when the user moves the seek bar.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek the player. Progress set by the monitor thread also triggers this
        // callback, and that must not seek.
        if (fromUser && prepared){
            mediaPlayer.seekTo(progress);
        }
    }

    /**
     * Implemented as part of the SeekBar.OnSeekBarChangeListener interface.
     * Not currently used but available in case it needs to be implemented.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Implemented as part of the SeekBar.OnSeekBarChangeListener interface.
     * Not currently used but available in case it needs to be implemented.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Implemented as part of the MediaPlayer.OnBufferingUpdateListener interface.
     * Not currently used but available in case it needs to be implemented.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
    }

    /**
     * Implemented as part of the MediaPlayer.OnVideoSizeChangedListener interface.
     * Not currently used but available in case it needs to be implemented.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
    }

    /**
     * Removes all views associated with this object and then calls super's implementation.
     */
    @Override
    public void removeAllViews() {
        // The player is stopped if prepared and released before references are dropped. A nulled
        // mediaPlayer is also the signal that ends the ProgressMonitor thread.
        removeObjects();
        mediaController = null;
        if (mediaPlayer != null){
            if (prepared) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        mediaPlayer = null;
        mediaController = null;
        mediaSeekBar = null;
        textTimeElapsed = null;
        textTimeRemaining = null;
        buttonPlayPause = null;
        fullScreenButton = null;
        if (textureView != null) {
            textureView.invalidate();
            textureView.clearAnimation();
            textureView.clearFocus();
        }
        textureView = null;
        super.removeAllViews();
    }

    /**
     * Pauses the video when the view is reset.
     */
    @Override
    public void resetView() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void setLayout() {
        // Both dimensions must be present and non-null. Each is scaled by objectScale, then
        // clamped to the patch maximums when these are positive.
        if (objectJson.get("objectWidth") != null && objectJson.get("objectHeight") != null) {
            if (!objectJson.get("objectWidth").isJsonNull() && !objectJson.get("objectHeight").isJsonNull()) {
                float widthVal = Float.valueOf(objectJson.get("objectWidth").getAsString()) * objectScale;
                float heightVal = Float.valueOf(objectJson.get("objectHeight").getAsString()) * objectScale;
                // Layout parameters are applied only when a patch is set. Without one, the view
                // keeps its current parameters.
                if(patch != null) {
                    if (patch.maxWidth > 0 && widthVal > patch.maxWidth) {
                        // The result equals the maximum. For example, a width of 800 with a
                        // maximum of 600 becomes 800*(600/800) = 600.
                        widthVal = widthVal * ((float) patch.maxWidth / widthVal);
                    }
                    if (patch.maxHeight > 0 && heightVal > patch.maxHeight) {
                        heightVal = heightVal * ((float) patch.maxHeight / heightVal);
                    }
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Math.round(widthVal), Math.round(heightVal));
                    setLayoutParams(layoutParams);
                }
            }
        }
        bringToFront();
    }

    /**
     * Sets up all standard properties by calling super's method, adds final media objects
     * and then calls the setupView() method.
     */
    @Override
    public void setUpStandardProperties() {
        super.setUpStandardProperties();
        //Set the size parameters for the media objects.
        if (objectJson.get("objectWidth")!=null  && objectJson.get("objectHeight")!=null) {
            if (!objectJson.get("objectWidth").isJsonNull() && !objectJson.get("objectHeight").isJsonNull()) {
                // These values size the TextureView and the controller. They stay 0 when either
                // dimension is missing or null.
                width = Math.round(objectJson.get("objectWidth").getAsInt() * objectScale);
                height = Math.round(objectJson.get("objectHeight").getAsInt() * objectScale);
            }
        }
        bringToFront();
        setupView();
    }

    /**
     * Creates the texture view for an inline autoplaying video, otherwise tags this object
     * so the video can be started on click.
     */
    public void setupView() {
        // Looper.prepare() is called only on a thread that has no looper yet, since calling it
        // twice on one thread throws.
        if(Looper.myLooper() == null) {
            Looper.myLooper();
            Looper.prepare();
        }
        // Full screen and click-to-play videos are tagged and wait for a click. Only inline
        // autoplay creates its TextureView at once, on the UI thread.
        if(isFullScreen || !autoPlay) {
            setTag(VIDEO_OBJECT_TAG + objectId);
        }
        else {
            ((Activity)getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textureView = new TextureView(getContext());
                    if (textureView != null) {
                        textureView.setTag(TEXTURE_VIEW_TAG + objectId);
                        textureView.setSurfaceTextureListener(mTextureListener);
                        textureView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                        addView(textureView);
                        // This call runs right after the view is created, when mediaPlayer is
                        // usually still null, so it normally leaves the layout unchanged.
                        setFitToFillAspectRatio(mediaPlayer, width, height);
                    }
                }
            });
        }
        setOnClickListener(this);
    }
    TextureView.SurfaceTextureListener mTextureListener = new TextureView.SurfaceTextureListener() {
        public void onSurfaceTextureAvailable(SurfaceTexture surface,
                                              int width, int height) {
            // A Surface wraps the texture so MediaPlayer can render into the TextureView.
            Surface playerSurface = new Surface(surface);

            // A player is created only once. Later surface callbacks for the same object reuse the
            // existing player and do not reattach the new surface.
            if (mediaPlayer == null){
                mediaPlayer = new MediaPlayer();
                try {
                    // The data source is either a network string or a content/file Uri, depending
                    // on isUrl. An IOException is printed and the player is released.
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    if(isUrl){
                        mediaPlayer.setDataSource(path);
                    }
                    else{
                        mediaPlayer.setDataSource(getContext(), Uri.parse(path));
                    }
                    mediaPlayer.setSurface(playerSurface);
                    videoSurface = playerSurface;
                    mediaPlayer.setLooping(loop);
                    // The view id is the base value plus objectId, so each object on a page gets a
                    // distinct id as long as objectIds are distinct.
                    textureView.setId(VIDEO_IDENTIFIER+objectId);
                    // Listeners must be registered before setupVideoListeners() calls
                    // prepareAsync(), because onPrepared may fire as soon as preparation finishes.
                    setupVideoListeners();
                } catch (IOException e) {
                    e.printStackTrace();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        }

        public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
                                                int width, int height) {

        }

        // Returning true lets the TextureView release the SurfaceTexture; the wrapping Surface
        // is released here.
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            if (videoSurface != null) {
                videoSurface.release();
                videoSurface = null;
            }
            return true;
        }

        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };
}
