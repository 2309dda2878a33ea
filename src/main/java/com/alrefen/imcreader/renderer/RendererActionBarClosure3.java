/*
 * Click listener that forwards every tap on its view to the action bar's timer method.
 */
package com.alrefen.imcreader.renderer;

import android.view.View;

class RendererActionBarClosure3 implements View.OnClickListener {
	final RendererActionBar actionBar;

	RendererActionBarClosure3(RendererActionBar actionBar) {
		this.actionBar = actionBar;
	}

	@Override
	public void onClick(View v) {
		actionBar.showTimer();
	}

}
