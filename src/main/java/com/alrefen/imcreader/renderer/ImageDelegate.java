/*
 * Callback receiving the page position that HQImageView reports from cleanUp.
 */
package com.alrefen.imcreader.renderer;

public interface ImageDelegate {
	public void imageLoaded( int position );
}
