/*
 * Shows a stack of PDF pages one under another inside a vertical scroller, first as low-resolution
 * bitmaps and then as high-quality renders laid over them. setupView finds the scroller and the
 * two LinearLayout containers, fills the low-res container with one ImageView per stacked page,
 * and posts showInteractiveLayer, which builds one HQImageView per page once, guarded by
 * imagesLoaded. Each vertical scroll calls lazyLoadHQImages, which renders the HQ views that are
 * on screen and clears those that are not, showing their low-res image again. Children in both
 * containers are found by a tag made of a prefix plus the page index, so index i in one container
 * pairs with index i in the other.
 */
package com.alrefen.imcreader.renderer.pageviews;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.objects.ObservableScroller;
import com.alrefen.imcreader.renderer.HQImageView;
import com.alrefen.imcreader.renderer.ImageDelegate;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.util.SupportUtilities;

import java.util.ArrayList;

public class ScrollPageView extends  BasePageView implements ObservableScroller.OnScrollViewListener, ImageDelegate {

    /**
     * Holds the HQImageView for each page of the stack, tagged HIGH_RES_TAG plus its index; null
     * after cleanUp until setupView finds it again.
     */
    private LinearLayout 	hqContainer;
    private LinearLayout 	lowResContainer;

    private ObservableScroller scrollView;

    /**
     * Set once addHQImages has run, so repeated showInteractiveLayer calls do not add the HQ views
     * twice; cleanUp and removeHQImage reset it.
     */
    private boolean		 imagesLoaded = false;
    private ArrayList<PDFPatch> patches = new ArrayList<PDFPatch>();

    int y = 0;
    private static final String HIGH_RES_TAG 	= "HIGH_RES_TAG";
    private static final String LOW_RES_TAG	 	= "LOW_RES_TAG";

    public ScrollPageView(final Activity context, final LayoutInflater inflater, final ViewGroup container, final int position) {
        super(context, inflater, container, position);
    }

    /**
     * Adds one low-res ImageView per page of the stack, in index order, each as tall as its page
     * scaled to the screen width, so the stack's height matches what setViewLayoutParameters gives
     * the containers.
     */
    private void loadPDFIntoImageView() {

        int count = IssuePDF.getInstance().pageCountForStack(page);

        for (int i = 0; i < count; i++) {

            final String lowResPath 				= IssuePDF.getInstance().getLowResPathForPage(page, i);
            final ImageView 	lowResImageView 	= new ImageView(rendererActivity);

            lowResImageView.setTag(LOW_RES_TAG + i);

            final Bitmap lowResImage = BitmapFactory.decodeFile(lowResPath);

            // Scale fits the page width to the screen width; e.g. a page 540 wide and 800 high on
            // a 1080-wide screen gives scale 2 and a view 1600 high.
            float scale 		= SupportUtilities.getScreenWidth(rendererActivity) / IssuePDF.getInstance().getWidth(page, i);
            int 	pdfWidth 	= Math.round(IssuePDF.getInstance().getWidth(page, i) * scale);
            int   	pdfHeight 	= Math.round(IssuePDF.getInstance().getHeight(page, i) * scale);

            lowResImageView.setImageBitmap(lowResImage);
            lowResImageView.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pdfHeight));
            lowResImageView.setAdjustViewBounds(true);

            lowResContainer.addView(lowResImageView);
        }

        // Deferred to the view's message queue rather than run during setup; addHQImages, reached
        // from there, reads hqContainer's width.
        lowResContainer.post(new Runnable() {
            @Override
            public void run() {
                showInteractiveLayer();
            }
        });
    }

        /**
         * Builds one HQImageView per stacked page from a copy of templatePatch, each patch as wide
         * as hqContainer and as tall as its page scaled by the page-0 width-to-screen ratio, and
         * starts rendering it at once. Each view is initialised with this object as its
         * ImageDelegate and with the underPage layout.
         */
        private void addHQImages(final PDFPatch     templatePatch) {
        if (!imagesLoaded) {

            final int	count 		= IssuePDF.getInstance().pageCountForStack(page);

            if (hqContainer != null ) {

                templatePatch.pdfWidth 		= hqContainer.getWidth();
                templatePatch.patchWidth 	= hqContainer.getWidth();

                templatePatch.orientation = 1;
                templatePatch.page		  = page;

                // One scale for the whole stack, taken from page 0, so every patch uses the same
                // ratio.
                final float	scale 		= (float) SupportUtilities.getScreenWidth(rendererActivity) / IssuePDF.getInstance().getWidth(page, 0);

                for (int i = 0; i < count; i++) {

                    final PDFPatch newPatch 		= templatePatch.clonePatch();
                    newPatch.patchHeight 	= Math.round(IssuePDF.getInstance().getHeight(page, i) * scale);
                    newPatch.pdfHeight		= newPatch.patchHeight;
                    newPatch.position 		= i;
                    final HQImageView	imageView 	= new com.alrefen.imcreader.renderer.HQImageView(rendererActivity, null);

                    imageView.setTag(HIGH_RES_TAG + i);
                    imageView.setAdjustViewBounds(true);

                    imageView.init(this, IssuePDF.getInstance().getBackgroundColorForPage(page, i), (RelativeLayout) view.findViewById(R.id.underPage));

                        imageView.renderPatches(newPatch);

                    hqContainer.addView(imageView);
                }
            }

            // Set even when hqContainer is null, so a later call does nothing until cleanUp or
            // removeHQImage clears the flag.
            imagesLoaded = true;
        }
    }

    @Override
    public void cleanUp() {
        
        // Clean up HQViews
        
        if (hqContainer != null && hqContainer.getChildCount() > 0) {
            
            // Children are looked up by tag rather than by position; addHQImages tags them from 0
            // up to the child count minus one.
            for (int i = 0; i < hqContainer.getChildCount(); i++) {
                
                final View childView = hqContainer.findViewWithTag(HIGH_RES_TAG + i);
                
                if (childView instanceof HQImageView) {
                    ((HQImageView) childView).cleanUp();
                }
            }

            hqContainer.destroyDrawingCache();
            // Nulling the container makes addHQImages, lazyLoadHQImages and removeHQImage skip
            // their work until setupView finds it again.
            hqContainer = null;
        }
        
        imagesLoaded = false;
        
        // Clean lowres views
        
        if (lowResContainer != null && lowResContainer.getChildCount() > 0) {
            
            for (int i = 0; i < lowResContainer.getChildCount(); i++) {
                
                final View view = lowResContainer.findViewWithTag(LOW_RES_TAG + i);
                
                if (view instanceof ImageView) {
                    
                    final ImageView imageView = (ImageView)view;

                    // Drops the view's reference to the bitmap decoded in loadPDFIntoImageView.
                    imageView.setImageBitmap(null);
                    imageView.setImageDrawable(null);
                    view.destroyDrawingCache();
                    view.invalidate();
                    view.removeCallbacks(null);
                }
            }

            lowResContainer.destroyDrawingCache();
            lowResContainer = null;
        }
        
        super.cleanUp();
    }
    
    @Override
    public int getViewLayoutId() {
        return R.layout.scroll_page_fragment;
    }

    @Override
    public View getView() {
		setupView();
        return view;
    }
    
    @Override
    public void hideInteractiveLayer() {
    	super.hideInteractiveLayer();

		// Rotation pages keep their own display, so only normal pages bring the low-res stack back
		// into view.
		if (!rotatePage) {

			if (lowResContainer != null) {
				lowResContainer.setVisibility(View.VISIBLE);
			}
		}
    }
    
    // ImageDelegate Methods
    
    @Override
    public void imageLoaded(final int position) {
        // position is taken as the child index in lowResContainer, which matches page order since
        // loadPDFIntoImageView adds children in index order; that page's low-res image is hidden
        // once its HQ image is ready.
        if (lowResContainer != null) {
            ((ImageView) lowResContainer.getChildAt(position)).setVisibility(View.INVISIBLE);
        }
    }

    
    /**
     * Called on every vertical scroll: for each page, renders a fresh patch into its HQ view when
     * any part of it is visible and it is not already drawing, and otherwise clears an HQ view
     * that holds an image and shows its low-res image again. Does nothing until addHQImages has
     * filled hqContainer.
     */
    public void lazyLoadHQImages() {
        
        if (hqContainer != null && hqContainer.getChildCount() > 0) {

            final PDFPatch	patch = new PDFPatch();
            patch.pdfWidth		= hqContainer.getWidth();
            patch.patchWidth 	= hqContainer.getWidth();
            patch.orientation 	= 1;
            patch.page			= page;

            int count = IssuePDF.getInstance().pageCountForStack(page);

            final float	scale = (float) SupportUtilities.getScreenWidth(rendererActivity) / IssuePDF.getInstance().getWidth(page, 0);
            
            for (int i = 0; i < count; i++) {
                
                final PDFPatch 	newPatch 		= patch.clonePatch();
                newPatch.patchHeight 	= Math.round(IssuePDF.getInstance().getHeight(page, i) * scale);
                newPatch.pdfHeight		= newPatch.patchHeight;
                newPatch.position 		= i;
                
                final ImageView lowResChildView 	= (ImageView) lowResContainer.findViewWithTag(LOW_RES_TAG + i);
                final View childView 		= hqContainer.findViewWithTag(HIGH_RES_TAG + i);
                
                if (childView instanceof HQImageView) {
                    
                    if (scrollView != null) {
                        
                        final Rect currentVisible = new Rect();
                        scrollView.getHitRect(currentVisible);

                        // getLocalVisibleRect overwrites currentVisible with the child's visible
                        // part and returns false when none of the child is on screen.
                        if (childView.getLocalVisibleRect(currentVisible)) {
                            // Skipping views already drawing stops each scroll event from starting
                            // another render of the same page.
                            if (!((HQImageView)childView).isDrawing) {
                                ((HQImageView)childView).renderPatches(newPatch);
                            }
                        }
                        else {
                            if (((HQImageView)childView).getDrawable() != null) {
                                if (lowResChildView != null) {
                                    lowResChildView.setVisibility(View.VISIBLE);
                                }

                                ((HQImageView)childView).clearPatch();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears every HQ view's patch and image and shows the matching low-res image; the HQ views
     * themselves stay in the container.
     */
    public void removeHQImage() {
        if (hqContainer != null && hqContainer.getChildCount() > 0) {
            for (int i = 0; i < hqContainer.getChildCount(); i++) {
                
                final View childView 		= hqContainer.findViewWithTag(HIGH_RES_TAG + i);
                final ImageView lowResChildView 	= (ImageView) lowResContainer.findViewWithTag(LOW_RES_TAG + i);
                
                if (childView instanceof HQImageView) {
                    ((HQImageView)childView).clearPatch();
                    ((HQImageView)childView).setImageDrawable(null);

                    if (lowResChildView != null) {
                        lowResChildView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // Reset so the next showInteractiveLayer call runs addHQImages again.
        imagesLoaded = false;
    }

    @Override
    protected void setViewLayoutParameters() {

        if (rendererActivity != null) {

            // Sizes the interactive, object, low-res and HQ containers to the whole stack: the sum
            // of page heights times the page-0 scale. E.g. heights 800 and 600 with a 540-wide
            // page on a 1080-wide screen give scale 2, height 2800 and width 1080.
            float scale = SupportUtilities.getScreenWidth(rendererActivity) / IssuePDF.getInstance().getWidth(page, 0);
            int count = IssuePDF.getInstance().pageCountForStack(page);

            int 	pdfHeightTotal = 0;

            for (int i = 0; i < count; i++) {
                pdfHeightTotal = (int) (pdfHeightTotal + IssuePDF.getInstance().getHeight(page, i));
            }

            pdfHeightTotal = (int) (pdfHeightTotal * scale);

            int pdfWidth  = Math.round(IssuePDF.getInstance().getWidth(page, 0) * scale);
            int pdfHeight = pdfHeightTotal;

            if (pdfWidth > 0 && pdfHeight > 0) {

                if (interactiveContainer != null) {

                    FrameLayout.LayoutParams intLayout = (FrameLayout.LayoutParams) interactiveContainer.getLayoutParams();

                    if (intLayout != null) {
                        intLayout.width = pdfWidth;
                        intLayout.height = pdfHeight;

                        interactiveContainer.setLayoutParams(intLayout);
                    }
                }

                if (objectContainer != null) {

                    RelativeLayout.LayoutParams intLayout = (RelativeLayout.LayoutParams) objectContainer.getLayoutParams();

                    if (intLayout != null) {
                        intLayout.width = pdfWidth;
                        intLayout.height = pdfHeight;

                        objectContainer.setLayoutParams(intLayout);
                        // The same LayoutParams object is given to all three views, so they share
                        // one size.
                        lowResContainer.setLayoutParams(intLayout);
                        hqContainer.setLayoutParams(intLayout);
                    }
                }
            }
        }
    }

    @Override
    public void onScrollerChanged(final ObservableScroller scrollView, final int currentX, final int currentY, final int oldX, final int oldY) {
        // start the lazy load of patches
        if (scrollView.equals(this.scrollView) && currentY != oldY) {
            lazyLoadHQImages();
        }
    }

    @Override
    public void setupView() {

        // The root view is itself cast to ObservableScroller and gets the listener, while
        // scrollView is the child found by id; onScrollerChanged only acts when the event's
        // scroller equals scrollView.
        scrollView = (ObservableScroller)view.findViewById(R.id.pdfFragmentFrame);
        ((ObservableScroller)view).setOnScrollViewListener(this);

        hqContainer = (LinearLayout)view.findViewById(R.id.hqContainer);
        hqContainer.setClickable(false);
        hqContainer.setEnabled(false);

        lowResContainer = (LinearLayout)view.findViewById(R.id.lowResContainer);

        if (lowResContainer != null) {
            loadPDFIntoImageView();
        }

        super.setupView();
    }

    @Override
    public void showInteractiveLayer() {

        super.showInteractiveLayer();

		if (!rotatePage) {

            // A new empty patch is the template; addHQImages fills in width, orientation and page
            // before cloning it per page.
            addHQImages(new PDFPatch());

			// Only the page now on screen loads its custom interface.
			if (rendererActivity != null && rendererActivity.getCurrentPage() == page) {
				rendererActivity.loadCustomInterfaceWithId(IssuePDF.getInstance().getCustomInterfaceIdForPage(page, position));
			}
		}
    }
}
