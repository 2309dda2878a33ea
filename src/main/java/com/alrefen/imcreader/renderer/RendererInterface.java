/*
 * Navigation callbacks for following a link, opening email, or changing page.
 */
package com.alrefen.imcreader.renderer;

public interface RendererInterface {
	void goToLink(String nextUrl);

	void goToEmailClient(String nextUrl);

	void goToPage(int nextPage);

}
