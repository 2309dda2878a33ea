/*
 * Keeps one shared list of MediaPlayers so that every sound started through it can be stopped
 * together. initialiseMediaPlayer starts asynchronous playback and records the player, and
 * stopPlaying stops, releases and forgets all of them.
 */
package com.alrefen.imcreader.renderer.objects;

import android.media.MediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SoundManager {
	
	/**
	 * Created lazily on the first getInstance call, without synchronisation.
	 */
	private static SoundManager reference = null;
	private List<MediaPlayer> mediaPlayers = new ArrayList<MediaPlayer>();
	
	public static SoundManager getInstance() {
		if(reference == null) {
			reference = new SoundManager();
		}
		return reference;
	}
	
	public boolean initialiseMediaPlayer(String previousSource, String source, final boolean isLooping) {
		try {
			MediaPlayer mediaPlayer = new MediaPlayer();
			// A source is prepared only when it differs from previousSource, with %20 turned back
			// into spaces. Playback starts in onPrepared, once preparation finishes.
			if(!previousSource.equals(source)) {
				if(mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer.setVolume(0, 0);
				}
				mediaPlayer.release();
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			        @Override
					public void onPrepared(MediaPlayer player) {
			            player.setLooping(isLooping);
			            player.start();
			        }
			    });
				try {
					mediaPlayer.setDataSource(source.replace("%20", " "));
				} catch (IOException e) {
					mediaPlayer.release();
					throw e;
				}
				mediaPlayer.prepareAsync();
			}
			// A player is recorded even when the source is unchanged. Errors are printed, and the
			// method always returns true.
			mediaPlayers.add(mediaPlayer);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	public void stopPlaying() {
		for (MediaPlayer mediaPlayer : mediaPlayers) {
			try {
				mediaPlayer.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			mediaPlayer.release();
		}
		mediaPlayers.clear();
	}
}
