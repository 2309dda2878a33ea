/*
 * Click listener that forwards every tap on its view to the action bar's shopping-list method.
 */
package com.alrefen.imcreader.renderer;

import android.view.View;

class RendererActionBarClosure4 implements View.OnClickListener {
	final RendererActionBar actionBar;

	RendererActionBarClosure4(RendererActionBar actionBar) {
		this.actionBar = actionBar;
	}

	@Override
	public void onClick(View v) {
		actionBar.showShoppingList();
	}

}
