/*
 * Declares an empty class with no fields or methods.
 */
package com.alrefen.imcreader.renderer.objects;

public class LinkManager {
}
