/*
 * Renders one or more PDF patches in the background, joins them into one bitmap and shows it in an
 * HQImageView. Each patch is drawn through the shared IssuePDF instance, with drawPage when its
 * scaled flag is set and drawPageToScale otherwise. When more than one bitmap results, they are
 * stitched with ImageHelper along the orientation given to the constructor. On the UI thread the
 * result is set on the view, and the page underneath is painted white whether or not rendering
 * produced a bitmap.
 */
package com.alrefen.imcreader.tasks;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.renderer.HQImageView;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.util.ImageHelper;

import java.util.ArrayList;
import java.util.List;

public class LoadHQViewTask extends AsyncTask<PDFPatch, Void, Bitmap> {

    private HQImageView hqImageView;
    private RelativeLayout underPage;
    private int stitchOrientation;

    public LoadHQViewTask(HQImageView hqImageView, int stitchOrientation, RelativeLayout underPage) {
        this.hqImageView = hqImageView;
        this.stitchOrientation = stitchOrientation;
        this.underPage = underPage;
    }

    @Override
    protected Bitmap doInBackground(PDFPatch... params) {
        Bitmap bitmap = null;
        List<Bitmap> images = new ArrayList<Bitmap>();
        // A patch adds nothing to the list when no IssuePDF instance exists or when drawing it
        // returns null, so the list can be shorter than params.
        for(PDFPatch pdfPatch:params) {

            if (IssuePDF.getInstance() != null) {
                if(pdfPatch.scaled) {
                    bitmap = IssuePDF.getInstance().drawPage(pdfPatch);
                } else {
                    bitmap = IssuePDF.getInstance().drawPageToScale(pdfPatch);
                }
                if (bitmap != null) images.add(bitmap);
            }
        }
        // Stitch bitmaps if we have more than one
        if(images.size() > 0) {
            if (images.size() > 1) {
                return ImageHelper.stitchBitmaps(images, stitchOrientation);
            } else {
                return images.get(0);
            }
        } else {
            // We'll need this to be aware if we've failed
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Set bitmap
        if(bitmap != null && hqImageView != null) {
            if (hqImageView != null && hqImageView != null) {
                hqImageView.setImageBitmap(bitmap);
                hqImageView.cleanUp();

                hqImageView.clearAnimation();
                // Clearing the drawable's callback means the drawable no longer invalidates this
                // view after the new bitmap is set.
                hqImageView.getDrawable().setCallback(null);
            }
        }
        underPage.setBackgroundColor(Color.parseColor("#FFFFFF"));
    }
}
