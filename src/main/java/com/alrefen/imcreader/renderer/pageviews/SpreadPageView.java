/*
 * Displays a magazine spread: the first and last positions show one page, every other position
 * shows pages left and right (page and page + 1) side by side. setupView posts
 * loadPDFIntoImageView, which shows low-resolution bitmaps from disk (two pages joined into one
 * bitmap) and then posts showInteractiveLayer. That step renders high-quality patches into hqView
 * and loads interactive objects from JSON into objectContainer, both working from one PDFPatch.
 * When HQImageView reports imageLoaded the low-resolution image is hidden, and
 * hideInteractiveLayer shows it again.
 */
package com.alrefen.imcreader.renderer.pageviews;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.HQImageView;
import com.alrefen.imcreader.renderer.ImageDelegate;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.renderer.RendererActivity;
import com.alrefen.imcreader.renderer.objects.InteractiveObject;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.ImageHelper;
import com.alrefen.imcreader.util.JsonHelper;
import com.alrefen.imcreader.util.SupportUtilities;

import java.util.ArrayList;

/**
 * Passes itself to its own hqView as the ImageDelegate, so HQImageView's imageLoaded callback
 * hides the low-resolution placeholder.
 */
public class SpreadPageView extends BasePageView implements ImageDelegate {
    /**
     * Set in setupView and nulled in cleanUp, so every use is guarded by a null check.
     */
    private HQImageView hqView;
    private ImageView lowResView;
    protected RelativeLayout underPage;
    RelativeLayout.LayoutParams params;

    /**
     * Passed with every page index to IssuePDF lookups for sizes and file paths.
     */
    private int stackPosition;
    /**
     * Both page indices are fixed in setupView from page; right is only used for spreads with two
     * pages.
     */
    private int left;
    private int right;
    /**
     * Set by setPage; 0 and IssuePDF.issuePageCount - 1 select the single-page layout.
     */
    private int position;

    /**
     * Created in setupView; stays null until then, which cancelRunningTask allows for.
     */
    private ArrayList<AsyncTask<Void, Void, ArrayList<InteractiveObject>>> loadObjectsTasks;

    public SpreadPageView(Activity activity, LayoutInflater inflater, ViewGroup parent, int position) {
        super(activity, inflater, parent, position);
    }

    /**
     * Splits hqView's current size into one patch per visible page and asks hqView to render them;
     * it does nothing before hqView is found.
     */
    private void addHQImage(PDFPatch patch) {
        int currentPosition = position;
        int offset = (currentPosition == 0 || currentPosition == IssuePDF.issuePageCount - 1) ? 1 : 2;

        if (hqView != null) {
            int pagePosition = position;
            IssuePDF.getInstance().getBackgroundColorForPage(page, stackPosition);
            hqView.init(this, "00000000", underPage);
            // With hqView 2000 px wide and two pages, each patch is 1000 x height and the PDF is
            // rendered at that same size.
            patch.patchWidth = patch.pdfWidth = hqView.getWidth() / offset;
            patch.patchHeight = patch.pdfHeight = hqView.getHeight();
            patch.orientation = 0;
            patch.spread = true;
            // Clones are taken after the shared fields are set, so both halves inherit size and
            // spread flag; the single-page case renders the original patch.
            PDFPatch leftPatch = patch.clonePatch();
            PDFPatch rightPatch = patch.clonePatch();
            if (position == 0 || position == IssuePDF.issuePageCount - 1) {
                patch.page = left;
                hqView.renderPatches(patch);
            } else {
                leftPatch.page = left;
                rightPatch.page = right;
                // The right patch starts where the left one ends, e.g. x = 1000 in the example
                // above.
                rightPatch.left = leftPatch.patchWidth;
                hqView.renderPatches(leftPatch, rightPatch);
            }
        }
    }

    /**
     * Fits one page into half the screen width and the full height. Screen 2048 x 1536 with a 768
     * x 1024 page gives min(1024 / 768, 1536 / 1024) = 1.333.
     */
    private float calculateScale() {
        float pdfPageWidth = IssuePDF.getInstance().getWidth(page, stackPosition);
        float pdfPageHeight = IssuePDF.getInstance().getHeight(page, stackPosition);
        int screenWidth = SupportUtilities.getScreenWidth(rendererActivity);
        int screenHeight = SupportUtilities.getScreenHeight(rendererActivity);

        // screenWidth / 2 is integer division, so an odd width loses half a pixel before the cast.
        float scale = Math.min((float) (screenWidth / 2) / pdfPageWidth, (float) screenHeight / pdfPageHeight);

        return scale;
    }

    /**
     * gets the gap (left) between the side of the non-centered object and its container.
     * @return "left" distance in pixels
     */
    private float getLeftGap() {
        float gap = 0;
        // Returns 0 unless page equals left.
        if (page == left) {
            float scale = calculateScale();
            // Free space in one half of the screen: screen 2048 x 1200 with a 768 x 1024 page
            // gives scale 1.172, scaled width 900, gap 1024 - 900 = 124.
            float pdfWidth = SupportUtilities.getScreenWidth(rendererActivity) / 2 - IssuePDF.getInstance().getWidth(page, stackPosition) * scale;
            gap = pdfWidth;
        }

        return gap;
    }

    /**
     * Computes the same leftover half-screen width as getLeftGap, without the page check, not the
     * scaled page width itself.
     */
    private float getPDFScaledWidth() {
        float scale = calculateScale();
        float pdfWidth = SupportUtilities.getScreenWidth(rendererActivity) / 2 - IssuePDF.getInstance().getWidth(page, stackPosition) * scale;

        return pdfWidth;
    }

    /**
     * Runs from a posted Runnable so the view exists; images missing on disk leave the view empty
     * but still trigger the interactive layer.
     */
    private void loadPDFIntoImageView() {
        if (view != null) {
            if (lowResView == null) {
                lowResView = (ImageView) view.findViewById(R.id.pdfImage);
            }

            if (lowResView != null && IssuePDF.getInstance() != null) {
                String pdfPath = null;
                String leftPagePdfPath = null;
                String rightPagePdfPath = null;
                // The first and last positions show only page left.
                if (position == 0) {
                    pdfPath = IssuePDF.getInstance().getLowResPathForPage(left, stackPosition);
                    if (FileHelper.fileExists(pdfPath)) {
                        lowResView.setImageBitmap(BitmapFactory.decodeFile(pdfPath));
                    }
                } else if (position == IssuePDF.issuePageCount - 1) {
                    pdfPath = IssuePDF.getInstance().getLowResPathForPage(left, stackPosition);
                    if (FileHelper.fileExists(pdfPath)) {
                        lowResView.setImageBitmap(BitmapFactory.decodeFile(pdfPath));
                    }
                } else {
                    leftPagePdfPath = IssuePDF.getInstance().getLowResPathForPage(left, stackPosition);
                    rightPagePdfPath = IssuePDF.getInstance().getLowResPathForPage(right, stackPosition);
                    // The combined image is shown only when both page files exist, so one missing
                    // file shows neither page.
                    if (FileHelper.fileExists(leftPagePdfPath) && FileHelper.fileExists(rightPagePdfPath)) {
                        Bitmap leftPagePdfBitmap = BitmapFactory.decodeFile(leftPagePdfPath);
                        Bitmap rightPagePdfBitmap = BitmapFactory.decodeFile(rightPagePdfPath);
                        Bitmap combinedBitmap = null;

                        combinedBitmap = ImageHelper.createSpreadBitmap(leftPagePdfBitmap, rightPagePdfBitmap);

                        if (combinedBitmap != null) {
                            lowResView.setImageBitmap(combinedBitmap);
                        }
                    }
                }
            }

            // Posted to run after the bitmap has been set, so the high-quality render and objects
            // start from the laid-out view.
            lowResView.post(new Runnable() {
                @Override
                public void run() {
                    showInteractiveLayer();
                }
            });
        }
    }

    @Override
    public void addObjects(final PDFPatch patch) {
        // Objects are only loaded for issues whose isManifest returns true.
        if (IssuePDF.getInstance() != null && IssuePDF.getInstance().getIssue() != null && IssuePDF.getInstance().getIssue().isManifest()) {
            ArrayList<PDFPatch> pdfPatches = new ArrayList<PDFPatch>();
            // Unlike the other methods this tests page rather than position, with the same result
            // while setPage keeps them equal.
            final int side = (page == 0 || page + 1 == IssuePDF.issuePageCount) ? 1 : 2;
            if (hqView != null) {
                float pdfWidth = IssuePDF.getInstance().getWidth(page, stackPosition);
                // The container's width is divided evenly between the visible pages.
                float patchWidth = (float)objectContainer.getWidth() / side;

                patch.patchWidth = patch.pdfWidth = Math.round(patchWidth);
                patch.patchHeight = patch.pdfHeight = hqView.getHeight();

                float scale = 1;
                if (objectContainer != null) {
                    // Converts PDF units to pixels for object placement: container 2048 px, two
                    // pages, PDF width 768 gives patchWidth 1024 and scale 1.333.
                    scale = patchWidth / pdfWidth;
                }
                patch.objectScale = scale;
                patch.spread = true;
                PDFPatch leftPatch = patch.clonePatch();
                PDFPatch rightPatch = patch.clonePatch();
                // A single page is centred in its parent, so its objects follow the centred page.
                if (position == 0 || position == IssuePDF.issuePageCount - 1) {
                    patch.page = left;
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) objectContainer.getLayoutParams();
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    objectContainer.setLayoutParams(params);
                    pdfPatches.add(patch);
                } else {
                    leftPatch.page = left;
                    rightPatch.page = right;
                    // The right patch is placed after the left one's width plus its offset, and
                    // originalLeft keeps that start value.
                    rightPatch.left = Math.round(leftPatch.patchWidth + leftPatch.left);
                    rightPatch.originalLeft = rightPatch.left;
                    pdfPatches.add(leftPatch);
                    pdfPatches.add(rightPatch);
                }

                for (PDFPatch pdfPatch : pdfPatches) {
                    RelativeLayout objectLayout = new RelativeLayout(rendererActivity);
                    objectLayout.setLayoutParams(new ViewGroup.LayoutParams(Math.round(pdfPatch.patchWidth), Math.round(pdfPatch.patchHeight)));
                    objectLayout.setX(pdfPatch.left);
                    objectLayout.setY(pdfPatch.top);
                    JsonHelper jsonHelper = new JsonHelper();
                    // Each patch reads the object file for its own page, so the two halves of a
                    // spread get separate objects.
                    String objectFile = IssuePDF.getInstance().getObjectJsonPathForPage(pdfPatch.page, pdfPatch.position);
                    if (jsonHelper.getObjects(rendererActivity, objectFile, pdfPatch) != null) {
                        for (InteractiveObject object : jsonHelper.getObjects(rendererActivity, objectFile, pdfPatch)) {
                            if (object != null) {
                                // Every object added is also kept in nestedObjectList and wired to
                                // this view for clicks before joining objectContainer.
                                if (nestedObjectList == null) nestedObjectList = new ArrayList<InteractiveObject>();
                                nestedObjectList.add(object);
                                object.addClickDelegate(this);
                                if (objectContainer != null) {
                                    objectContainer.addView(object);
                                }
                            }
                        }
                    }

                    RendererActivity.pinchZoomEnabled = true;
                }
            }
        }
    }

    @Override
    public void cancelRunningTask() {
        // Does nothing before setupView has created the list.
        if (loadObjectsTasks != null) {
            for(AsyncTask<Void, Void, ArrayList<InteractiveObject>> task : loadObjectsTasks) {
                // Only tasks still pending or running are cancelled, with interruption; finished
                // ones are simply dropped when the list is cleared.
                if (task != null && (task.getStatus() == AsyncTask.Status.RUNNING || task.getStatus() == AsyncTask.Status.PENDING)) {
                    task.cancel(true);
                }
            }

            loadObjectsTasks.clear();
        }
    }

    @Override
    public void cleanUp() {
        // Background tasks are stopped before the views they work with are released and nulled.
        cancelRunningTask();

        if (hqView != null) {
            hqView.destroy();
            hqView.invalidate();
            hqView = null;
        }

        if (lowResView != null) {
            lowResView.setImageBitmap(null);
            lowResView.destroyDrawingCache();
            lowResView.invalidate();
            lowResView = null;
        }

        super.cleanUp();
    }

    @Override
    public View getView() {
        // setupView runs on every call, so each call looks the views up again, replaces the task
        // list and posts a new low-resolution load.
        setupView();
        return view;
    }

    @Override
    public int getViewLayoutId() {
        return R.layout.spread_page_fragment;
    }

    @Override
    public void hideInteractiveLayer() {
        super.hideInteractiveLayer();

        // While rotatePage is set, the high-quality patches and hidden placeholder are left as
        // they are.
        if (!rotatePage) {
            removeHQImage();

            if (lowResView != null) {
                lowResView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void imageLoaded(int page) {
        if (lowResView != null) {
            // INVISIBLE rather than GONE keeps the placeholder's layout space, so hqView's size is
            // not affected.
            lowResView.setVisibility(View.INVISIBLE);
        }
    }

    public void removeHQImage() {
        if (hqView != null) {
            hqView.clearPatch();
        }
    }

    @Override
    public void setPage(int position, int stackPosition) {
        this.position = position;
        // page and position always hold the same value here; left and right are derived from page
        // later in setupView.
        page = position;
        this.stackPosition = stackPosition;
    }

    @Override
    protected void setViewLayoutParameters() {
        if (rendererActivity != null) {
            float scale = calculateScale();

            int side = (position == 0 || position == IssuePDF.issuePageCount - 1) ? 1 : 2;
            // pageWidth always spans two pages; scaledPageWidth spans one or two. With scale 1.333
            // and width 768: 2048 and 1024 for a single page, 2048 for a spread, height 1365.
            int pageWidth = Math.round((IssuePDF.getInstance().getWidth(page, stackPosition) * scale) * 2);
            int scaledPageWidth = Math.round((IssuePDF.getInstance().getWidth(page, stackPosition) * scale) * side);
            int pageHeight = Math.round(IssuePDF.getInstance().getHeight(page, stackPosition) * scale);

            // A zero scaled size, e.g. when IssuePDF reports no page size yet, leaves the layout
            // unchanged.
            if (scaledPageWidth > 0 && pageHeight > 0) {
                if (interactiveContainer != null) {
                    if (params != null) {
                        params.width = pageWidth;
                        params.height = pageHeight;
                    }
                }

                if (objectContainer != null) {
                    params = (RelativeLayout.LayoutParams)objectContainer.getLayoutParams();
                    if (params != null) {
                        params.width = scaledPageWidth;
                        params.height = pageHeight;
                    }

                    if (hqView != null) {
                        int leftSide = Math.round(((pageWidth - scaledPageWidth) / 2));

                        // For a spread, objectContainer and underPage are shifted by the same gap,
                        // and underPage takes the container's LayoutParams object.
                        if (side > 1) {
                            objectContainer.setX(getLeftGap());
                            underPage.setLayoutParams(params);
                            underPage.setX(getLeftGap());
                        } else {
                            // A single page has no under-page layer, so it is hidden.
                            underPage.setVisibility(View.INVISIBLE);
                        }

                        hqView.setX(0);
                    }
                }
            }
        }

    }

    @Override
    public void setupView() {
        // Requires view to be set already; these lookups run before the null check below.
        hqView = (HQImageView)view.findViewById(R.id.hqView);
        lowResView = (ImageView)view.findViewById(R.id.pdfImage);
        underPage = (RelativeLayout)view.findViewById(R.id.underPage);
        // left and right come from the page set by setPage, so setPage has to be called before
        // setupView.
        left = page;
        right = left + 1;

        // A fresh list replaces any earlier one.
        loadObjectsTasks = new ArrayList<AsyncTask<Void, Void, ArrayList<InteractiveObject>>>();

        if (lowResView != null && this.view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    loadPDFIntoImageView();
                }
            });
        }

        super.setupView();
    }

    @Override
    public void showInteractiveLayer() {
        // While rotatePage is set, neither the high-quality render nor the objects are added.
        if (!rotatePage) {
            // One patch is shared: addHQImage sizes it from hqView, then addObjects resizes it
            // from objectContainer before cloning it.
            PDFPatch patch = new PDFPatch();
            addHQImage(patch);
            addObjects(patch);
        }
    }
}
