/*
 * An InteractiveObject that, after the parent's setup, attaches a customOnClick click listener;
 * the other overrides only delegate to the parent.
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
		setOnClickListener(new customOnClick());
	}
}
