/*
 * An ImageView thumbnail that also stores the portrait and landscape positions reported for its
 * scrubber index.
 */
package com.alrefen.imcreader.renderer;

import android.content.Context;
import android.widget.ImageView;

public class RendererScrubberImageView extends ImageView {
	
	int portraitPosition;
	int landscapePosition;
	
	public RendererScrubberImageView(Context context) {
		super(context);
	}
	
	public int getLandscapePosition() {
		return landscapePosition;
	}

	public int getPortraitPosition() {
		return portraitPosition;
	}


	public void setLandscapePosition(int landscapePosition) {
		this.landscapePosition = landscapePosition;
	}


	public void setPortraitPosition(int portraitPosition) {
		this.portraitPosition = portraitPosition;
	}
}
