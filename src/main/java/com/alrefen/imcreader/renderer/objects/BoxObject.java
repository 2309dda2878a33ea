/*
 * An InteractiveObject whose overrides only delegate to the parent, which attaches the
 * customOnClick click listener.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;

import java.io.Serializable;

public class BoxObject extends InteractiveObject implements Serializable {

	public BoxObject(Context context) {
		super(context);
	}

	@Override
	public void removeAllViews() {
		super.removeAllViews();
	}
	
	@Override
	public void removeObjects() {
		super.removeObjects();
	}

	@Override
	public void setUpStandardProperties() {

		// setup/execute parent properties
		super.setUpStandardProperties();
	}
}
