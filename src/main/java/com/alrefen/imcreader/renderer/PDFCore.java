/*
 * Abstracts a PDF rendering backend: page count and size, password checks, link lookup, rendering
 * whole pages, scaled pages or patches into bitmaps, and onDestroy to release it.
 */
package com.alrefen.imcreader.renderer;

import android.graphics.Bitmap;

import com.artifex.mupdfdemo.LinkInfo;

public interface PDFCore {

	void onDestroy();

	Bitmap drawPage(int pageNum, int width, int height, int x, int y, int w, int h);

	Bitmap updatePage(Bitmap bitmap, int width, int height, int x, int y, int w, int h, int patchW);

	Bitmap drawPageToScale(int pageNum, int fullWidth, int fullHeight, int offsetWidth,
						   int offsetHeight);

	Bitmap drawPageToScale(int pageNum, int fullWidth, int fullHeight);

	LinkInfo[] getPageLinks(int pageNumber);

	float getWidth();

	float getHeight();

	void gotoPage(int pageNum);

	int countPages();

	boolean usesPassword();

	boolean validatePassword(String password);


}
