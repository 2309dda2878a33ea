/*
 * Handles an audio media item. setUpStandardProperties reads the optional artist and track from
 * the object JSON, then setupView acts on autoplay. With controls shown, it opens the host's
 * overlay player; without them, it tries inline playback. A touch takes the same two paths. The
 * context must be a RendererActivity, because every action casts it.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;

import com.alrefen.imcreader.renderer.RendererActivity;

public class AudioObject extends MediaObject {
	public String fileArtist;
	public String fileTrack;
	public int currentPosition = 0;
	
	public AudioObject(Context context) {
		super(context);
	}
	
	private void playAudio() {
		// Inline playback loops when loop is set, and otherwise plays once.
		if(loop)
			((RendererActivity)getContext()).playInlineAudioWithLoop(path,isUrl);
		else
			((RendererActivity)getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((RendererActivity)getContext()).playInlineAudio(path,isUrl);
				}
			});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(showControls) {
			((RendererActivity)getContext()).startOverlayAudioPlayer(this);		
		} else {
			playAudio();
		}
		
		// Returning false never intercepts, so touches still reach the child views.
		return false;
	}
	
	@Override
	public void removeAllViews() {
		((RendererActivity)getContext()).stopInlineAudio();
		// Inline audio is stopped before the views are cleared.
		super.removeAllViews();
	}
	
	@Override
	public void setUpStandardProperties() {
		
		super.setUpStandardProperties();
		
		/* optional fields */
		if(objectJson.get("artist") != null && !objectJson.get("artist").isJsonNull())
			fileArtist = objectJson.get("artist").getAsString();

		if(objectJson.get("track") != null && !objectJson.get("track").isJsonNull())
			fileTrack = objectJson.get("track").getAsString();
		
		setupView();
	}
	
	public void setupView() {
        // Prepares a Looper for the calling thread if it has none; Looper.prepare throws if the
        // thread already has one.
        if(Looper.myLooper() == null)
        {
            Looper.myLooper();
            Looper.prepare();
        }

        if(autoPlay && showControls) {
			((RendererActivity)getContext()).startOverlayAudioPlayer(this);		
        } else if(!showControls && autoPlay) {
        	
        	playAudio();
        }
	}
}
