/*
 * Shows one PDF page as a low-resolution image with a high-quality HQImageView render over it, or
 * a rotate hint image when the page is a rotation page. setupView finds the views, picks the
 * low-res or thumbnail file by screen density and, if the file exists and is an image, decodes it,
 * initialises hqView and posts showInteractiveLayer and showHQView. showHQView builds a patch
 * sized by addHQImage and renders it; imageLoaded then hides the low-res image.
 * hideInteractiveLayer and removeHQImage drop the hqView and lowResView references, which are
 * looked up again by id when next needed.
 */
package com.alrefen.imcreader.renderer.pageviews;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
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
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.SupportUtilities;

public class SinglePageView extends BasePageView implements ImageDelegate {

    private static final String TAG = "IMCR.SinPagView";
	
	private HQImageView 		hqView;
	private ImageView   		lowResView;
	/**
	 * Only set on rotation pages, holding the decoded rotate hint drawable.
	 */
	private Bitmap				lowResBitmap;
	private RelativeLayout		underPage;
	
	/**
	 * File of the low-res or thumbnail image chosen in setupView; stays empty on rotation pages.
	 */
	private String				path = "";
	
	public SinglePageView(final Activity context, final LayoutInflater inflater, final ViewGroup container, final int position) {
		super(context, inflater, container, position);
	}

    @Override
    public void cleanUp() {
		
		if (hqView != null) {
			hqView.cleanUp();
			
			hqView.setImageDrawable(null);
			hqView.setImageBitmap(null);
			hqView.destroyDrawingCache();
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
		
		// lowResBitmap is only set on rotation pages, so this branch only runs for them.
		if (lowResBitmap != null) {
			interactiveContainer.clearAnimation();
		}
		
		super.cleanUp();
	}

    @Override
	public int getViewLayoutId() {
		return R.layout.single_page_fragment;
	}

    @Override
	public View getView() {
		setupView();
		return view;
	}
	
	@Override
	public void hideInteractiveLayer() {
		
		super.hideInteractiveLayer();

		// Rotation pages have no HQ render to remove.
		if (!rotatePage) {
			removeHQImage();

			if (lowResView != null) {
				lowResView.setVisibility(View.VISIBLE);
				// Nulled so loadPDFIntoImageView looks the view up again by id.
				lowResView = null;
			}

		}
	}

    // ImageDelegate Methods
    
    @Override
    public void imageLoaded(final int position) {
    	if (lowResView != null) {
    		lowResView.setVisibility(View.INVISIBLE);
    	}
    }
    
    private void loadPDFIntoImageView() {

		Log.v(TAG, "?? SinglePage loadPDFIntoImageView start");

		Log.v(TAG, "- Loading PDF from file: '" + path + "'");
		
		if (view != null) {
			
			if (lowResView == null) {
				lowResView = (ImageView)view.findViewById(R.id.pdfImage);
			}
			
			if (lowResView != null && IssuePDF.getInstance() != null) {
				final String backgroundColor = IssuePDF.getInstance().getBackgroundColorForPage(page, position);

				// Only decodes when the file exists and is an image; otherwise hqView is not
				// initialised and nothing is posted, so the HQ render never starts.
				if (FileHelper.fileExists(path) && FileHelper.checkFileIsImage(path)) {

					final Bitmap lowResImage = BitmapFactory.decodeFile(path);
					lowResView.setImageBitmap(lowResImage);

                    Log.v(TAG, "?? SinglePage loadPDFIntoImageView end");

					hqView.init(this, backgroundColor, underPage);

					// Posted to the view's queue so the interactive layer and the HQ render start
					// after setup rather than during it.
					lowResView.post(new Runnable() {
						@Override
						public void run() {
							showInteractiveLayer();

							showHQView();
						}
					});
				}
			}
		}
	}
    
    /**
     * Fills in the patch's page, position and size, then renders it only when both sizes came out
     * positive. Width: a positive pdfWidth that fits in hqView is used whole from left 0; else
     * hqView's width if over 1 pixel; else the screen width. Height follows the same chain. E.g.
     * pdfWidth 0 with hqView 1080 wide gives patchWidth 1080.
     */
    protected void addHQImage(final PDFPatch patch) {
        
		if (view != null) {
			
			if (hqView == null) {
				// hqView is nulled by removeHQImage, so it is looked up again here.
				hqView = (HQImageView)view.findViewById(R.id.hqView);
			}

            if (patch != null && hqView != null) {
            	
                patch.page 		= page;
                patch.position	= position;

                if (patch.pdfWidth > 0 && patch.pdfWidth <= hqView.getWidth()) {
                    patch.left 		= 0;
                    patch.patchWidth 	= patch.pdfWidth;
                }
                else if (hqView.getWidth() > 1) {
                    patch.patchWidth 	= hqView.getWidth();
                }
                else if (rendererActivity != null){
                    patch.patchWidth = SupportUtilities.getScreenWidth(rendererActivity);
                }
                else if (view != null && view.getContext() != null) {
                    patch.patchWidth = SupportUtilities.getScreenWidth(view.getContext());
                }
                
                if (patch.pdfHeight > 0 && patch.pdfHeight <= hqView.getHeight()) {
                    patch.top 		 	= 0;
                    patch.patchHeight 	= patch.pdfHeight;
                }
                else if (hqView.getHeight() > 1) {
                    patch.patchHeight = hqView.getHeight();
                }
                else if (rendererActivity != null){
                    patch.patchHeight = SupportUtilities.getScreenHeight(rendererActivity);
                }
                else if (view != null && view.getContext() != null) {
                    patch.patchHeight = SupportUtilities.getScreenHeight(view.getContext());
                }
                
                
                patch.orientation = 4545;
    
                if (patch.patchWidth > 0 && patch.patchHeight > 0) {
                    hqView.renderPatches(patch);
                }
            }
        }
    }

    public void removeHQImage() {

    	// After this, hqView stays null until setupView or addHQImage finds it again, and
    	// objectContainer loses all its children.
    	if (hqView != null) {
    		hqView.clearPatch();
    		hqView.clearAnimation();
    		hqView.cleanUp();
    		hqView = null;
		}

		if (objectContainer != null) {
			objectContainer.removeAllViews();
		}
    }
    
    @Override
    protected void setViewLayoutParameters() {
    	super.setViewLayoutParameters();
    	
		if (rendererActivity != null && lowResView != null) {

			// Fits the page inside the screen: scale to the screen width, and if the height then
			// overflows, scale to the screen height instead. E.g. a 600x1200 page on a 1080x1920
			// screen gives 1.8, height 2160 is too tall, so 1.6 and a 960x1920 view.
			float scale = (float) SupportUtilities.getScreenWidth(rendererActivity) / IssuePDF.getInstance().getWidth(page, position);

			if (IssuePDF.getInstance().getHeight(page, position) * scale > SupportUtilities.getScreenHeight(rendererActivity)) {
				scale = (float) SupportUtilities.getScreenHeight(rendererActivity) / IssuePDF.getInstance().getHeight(page, position);
			}

			int pdfWidth  = Math.round(IssuePDF.getInstance().getWidth(page, position) * scale);
			int pdfHeight = Math.round(IssuePDF.getInstance().getHeight(page, position) * scale);

            lowResView.setLayoutParams(new RelativeLayout.LayoutParams(pdfWidth, pdfHeight));
		}
    }
    
    @Override
	public void setupView() {

		Log.v(TAG, "?? SinglePage setupView start");

        hqView 		= (HQImageView)view.findViewById(R.id.hqView);
		underPage	= (RelativeLayout)view.findViewById(R.id.underPage);

		if (lowResView == null) {
			lowResView = (ImageView)view.findViewById(R.id.pdfImage);
		}

		// lowResView is looked up above, so a first setup can take this branch too.
		if (lowResView != null && IssuePDF.getInstance().isRotationPage(page, position)) {
			
			// Marks the page so showHQView and the layer methods skip HQ work.
			rotatePage = true;

			final int imageId;
			if (SupportUtilities.isLandscape(rendererActivity)) {
				imageId = R.drawable.rotate_landscape;
			}
			else {
				imageId = R.drawable.rotate_portrait;
			}

			lowResBitmap = BitmapFactory.decodeResource(rendererActivity.getResources(), imageId);
            lowResView.setImageBitmap(lowResBitmap);
			
		}
		else if (view != null) {

			// High-density screens get the low-res file; others use the thumbnail.
			if (SupportUtilities.isHighDensity(view.getContext())) {
				path = IssuePDF.getInstance().getLowResPathForPage(page, position);
			}
			else {
				path = IssuePDF.getInstance().getThumbnailPathForPage(page, position);
			}
			
			// Nothing is loaded when no path is given for the page.
			if (path != null && !path.equals("")) {
				loadPDFIntoImageView();
			}
		}

		Log.v(TAG, "?? SinglePage setupView End");

		super.setupView();
	}
    
    public void showHQView(){
        // Rotation pages only show the hint image, so no HQ patch is rendered.
        if (!rotatePage) {

			PDFPatch patch = new PDFPatch();

			Log.v(TAG, path);
			addHQImage(patch);

			// Only the page on screen puts its custom interface over the reader
			if (rendererActivity != null && rendererActivity.getCurrentPage() == page) {
				rendererActivity.loadCustomInterfaceWithId(IssuePDF.getInstance().getCustomInterfaceIdForPage(page, position));
			}
        }
    }
}
