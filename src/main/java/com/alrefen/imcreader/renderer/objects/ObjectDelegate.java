/*
 * A single callback through which an object hands on an EventAction.
 */
package com.alrefen.imcreader.renderer.objects;

public interface ObjectDelegate {
	public void processEventAction(EventAction eventAction);
}
