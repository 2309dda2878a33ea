/*
 * Callback for hiding or showing an interactive layer on demand.
 */
package com.alrefen.imcreader.renderer;

public interface ClickDelegate {
	public void hideInteractiveLayer();
	public void showInteractiveLayer();
}
