/*
 * Implements the PDFCore renderer contract with fixed results: password checks return false, page
 * count and sizes return zero, every drawing method returns null, getPageLinks returns an empty
 * array, and gotoPage and onDestroy do nothing.
 */
package com.alrefen.impdfcore;

import android.graphics.Bitmap;

import com.artifex.mupdfdemo.LinkInfo;
import com.alrefen.imcreader.renderer.PDFCore;

public class ImPDFCore implements PDFCore {
    @Override
    public boolean validatePassword(String password) {
        return false;
    }

    @Override
    public int countPages() {
        return 0;
    }

    @Override
    public boolean usesPassword() {
        return false;
    }

    @Override
    public Bitmap drawPage(int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
        // Returns null for any page or patch rectangle, so a caller must cope with having no
        // bitmap.
        return null;
    }

    @Override
    public Bitmap updatePage(Bitmap bitmap, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
        return null;
    }

    @Override
    public Bitmap drawPageToScale(int page, int pageW, int pageH) {
        return null;
    }

    @Override
    public Bitmap drawPageToScale(int page, int width, int height, int scrollX, int scrollY) {
        return null;
    }

    @Override
    public float getWidth() {
        return 0;
    }

    @Override
    public float getHeight() {
        return 0;
    }

    @Override
    public LinkInfo[] getPageLinks(int page) {
        // Returns an empty array rather than null, so callers can loop over the result without a
        // null check.
        return new LinkInfo[0];
    }

    @Override
    public void gotoPage(int page) {

    }

    @Override
    public void onDestroy() {

    }
}
