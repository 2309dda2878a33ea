// Stand-in for the native MuPDF core (com.artifex.mupdfdemo.MuPDFCore, a JNI library that runs on a
// device only). It implements the project's PDFCore and hands the work on to Apache PDFBox, a pure
// Java PDF library: page count and size, drawing a page or a patch of it into a Bitmap, the page's
// link annotations, and the document password. PDFBox draws with java.awt, which the JVM host
// (Robolectric) has and a device has not.
package com.artifex.mupdfdemo;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.alrefen.imcreader.renderer.PDFCore;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MuPDFCore implements PDFCore {

    private final File file;
    private PDDocument document;
    private PDFRenderer renderer;
    private boolean needsPassword;
    private int currentPage = 0;

    public MuPDFCore(String filename) throws Exception {
        file = new File(filename);
        try {
            open(Loader.loadPDF(file));
        } catch (InvalidPasswordException e) {
            needsPassword = true;
        }
    }

    private void open(PDDocument doc) {
        document = doc;
        renderer = new PDFRenderer(doc);
    }

    @Override
    public synchronized void onDestroy() {
        if (document != null) {
            try {
                document.close();
            } catch (IOException ignored) {
            }
            document = null;
        }
    }

    // The page drawn at fullWidth x fullHeight; the patch from (x, y) of w x h is returned
    @Override
    public synchronized Bitmap drawPage(int pageNum, int fullWidth, int fullHeight, int x, int y, int w, int h) {
        if (document == null || pageNum < 0 || pageNum >= countPages() || w <= 0 || h <= 0) return null;
        PDRectangle box = document.getPage(pageNum).getCropBox();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, w, h);
            g.translate(-x, -y);
            g.scale(fullWidth / box.getWidth(), fullHeight / box.getHeight());
            renderer.renderPageToGraphics(pageNum, g);
        } catch (IOException e) {
            return null;
        } finally {
            g.dispose();
        }
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    @Override
    public Bitmap updatePage(Bitmap bitmap, int pageNum, int fullWidth, int fullHeight, int x, int y, int w, int h) {
        Bitmap patch = drawPage(pageNum, fullWidth, fullHeight, x, y, w, h);
        if (bitmap == null || patch == null) return patch;
        new Canvas(bitmap).drawBitmap(patch, 0, 0, null);
        return bitmap;
    }

    @Override
    public Bitmap drawPageToScale(int pageNum, int fullWidth, int fullHeight, int offsetWidth, int offsetHeight) {
        return drawPage(pageNum, fullWidth, fullHeight, offsetWidth, offsetHeight, fullWidth, fullHeight);
    }

    @Override
    public Bitmap drawPageToScale(int pageNum, int fullWidth, int fullHeight) {
        return drawPage(pageNum, fullWidth, fullHeight, 0, 0, fullWidth, fullHeight);
    }

    // Link annotations in page space with the origin at the top left
    @Override
    public synchronized LinkInfo[] getPageLinks(int pageNumber) {
        List<LinkInfo> links = new ArrayList<>();
        if (document == null || pageNumber < 0 || pageNumber >= countPages()) return new LinkInfo[0];
        try {
            PDPage page = document.getPage(pageNumber);
            float pageHeight = page.getCropBox().getHeight();
            for (PDAnnotation annotation : page.getAnnotations()) {
                if (!(annotation instanceof PDAnnotationLink)) continue;
                PDRectangle r = annotation.getRectangle();
                float l = r.getLowerLeftX(), t = pageHeight - r.getUpperRightY();
                float right = r.getUpperRightX(), b = pageHeight - r.getLowerLeftY();
                PDAction action = ((PDAnnotationLink) annotation).getAction();
                if (action instanceof PDActionURI) {
                    links.add(new LinkInfoExternal(l, t, right, b, ((PDActionURI) action).getURI()));
                } else if (action instanceof PDActionGoTo && ((PDActionGoTo) action).getDestination() instanceof PDPageDestination) {
                    links.add(new LinkInfoInternal(l, t, right, b, ((PDPageDestination) ((PDActionGoTo) action).getDestination()).retrievePageNumber()));
                }
            }
        } catch (IOException e) {
            return new LinkInfo[0];
        }
        return links.toArray(new LinkInfo[0]);
    }

    @Override
    public synchronized float getWidth() {
        return document == null || countPages() == 0 ? 0 : document.getPage(currentPage).getCropBox().getWidth();
    }

    @Override
    public synchronized float getHeight() {
        return document == null || countPages() == 0 ? 0 : document.getPage(currentPage).getCropBox().getHeight();
    }

    @Override
    public synchronized void gotoPage(int pageNum) {
        // An out-of-range page number leaves the current page unchanged here, whereas MuPDF's core
        // clamps it to the first or last page.
        if (pageNum >= 0 && pageNum < countPages()) currentPage = pageNum;
    }

    @Override
    public synchronized int countPages() {
        return document == null ? 0 : document.getNumberOfPages();
    }

    @Override
    public boolean usesPassword() {
        return needsPassword;
    }

    @Override
    public synchronized boolean validatePassword(String password) {
        if (!needsPassword) return true;
        try {
            open(Loader.loadPDF(file, password));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
