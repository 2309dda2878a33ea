/*
 * Click listener that forwards every tap on its view to the action bar's bookmark method.
 */
package com.alrefen.imcreader.renderer;

import android.view.View;

class RendererActionBarClosure2 implements View.OnClickListener {
	final RendererActionBar actionBar;

	RendererActionBarClosure2(RendererActionBar actionBar) {
		this.actionBar = actionBar;
	}

	@Override
	public void onClick(View v) {
		actionBar.showBookmarks();
	}

}
