/*
 * Shows a horizontal strip of page thumbnails inside a fragment. The host activity supplies the
 * page count and thumbnail paths, and receives page taps, through RendererScrubberListener;
 * onAttach casts the activity to that listener, so it must run before onCreateView. onCreateView
 * builds one view per page, all sized from the first page's thumbnail. Scroll callbacks from the
 * ObservableHorizontalScrollView call loadScrubberImages, which decodes bitmaps only for
 * thumbnails inside the visible window and clears the rest. setScrubberToCurrentPage scrolls a
 * chosen page to the centre of the screen.
 */
package com.alrefen.imcreader.renderer;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.objects.ObservableHorizontalScrollView;
import com.alrefen.imcreader.util.SupportUtilities;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class RendererScrubber extends Fragment implements ScrollViewListener {
	
    // layouts
    private LinearLayout linearLayout;
 
    // services
    private final static ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    
    // views
    private ObservableHorizontalScrollView observableHorizontalScrollView = null;
    
    // listeners
    private RendererScrubberListener scrubberListener;

	/**
	 * A child counts as visible when its span from left to right overlaps the window from scrollX
	 * to scrollX plus width. For example, scrollX 300 and width 800 keep children with right >=
	 * 300 and left <= 1100. Visible children with no drawable get a bitmap and all others lose
	 * theirs, so only visible thumbnails stay decoded. This does nothing until onCreateView has
	 * set both views.
	 */
	public void loadScrubberImages() {
		if(linearLayout != null) {
			for(int index = 0; index < linearLayout.getChildCount(); index++) {	
				// onCreateView sets each child's id to its page number, so the id is the page
				// index passed to IssuePDF and to the listener.
				ImageView rsiv = (ImageView)linearLayout.getChildAt(index);			
				if(rsiv != null && observableHorizontalScrollView != null) {
					if(observableHorizontalScrollView.getScrollX() <= rsiv.getRight() && (observableHorizontalScrollView.getScrollX() + observableHorizontalScrollView.getWidth()) >= rsiv.getLeft()) {
						if(rsiv.getDrawable() == null) {

	    				 	// check if a rotation page or not
							if(IssuePDF.getInstance().isRotationPage(rsiv.getId(),0)) {
		  				 		// Rotation pages show the bundled rotate_thumb drawable instead of
		  				 		// their own thumbnail.
		  				 		rsiv.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.rotate_thumb));
							} else {
		  				 		// This decodes on the UI thread each time a thumbnail scrolls back
		  				 		// into view.
		  				 		rsiv.setImageBitmap(BitmapFactory.decodeFile(scrubberListener.scrubberGetPathForThumbnailAtPosition(rsiv.getId())));
							}
						}
					} else {
						// Dropping the drawable for an off-screen thumbnail makes the drawable
						// check above decode it again when it returns.
						if(rsiv.getDrawable() != null)
							rsiv.setImageDrawable(null);
					}
				}
			}
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try{
			// The host activity must implement the listener; otherwise attaching fails with a
			// ClassCastException that names the activity.
			scrubberListener = (RendererScrubberListener) activity;
		} catch(ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement RendererScrubberListener");
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
        // Inflate the layout for this fragment
    	View v = inflater.inflate(R.layout.renderer_scrubber, container, false);
    	
    	//check if view is null
    	if (v != null) {
        	
        	// make sure the outer layout is visible
    	 	RelativeLayout rendererScrubberWrapper = (RelativeLayout)v.findViewById(R.id.rendererScrubberWrapper);
    	 	// A visibility of 0 equals View.VISIBLE.
    	 	if(rendererScrubberWrapper != null)
    	 		rendererScrubberWrapper.setVisibility(0);
    	 	
        	//setup scrubber
    	 	observableHorizontalScrollView = (ObservableHorizontalScrollView) v.findViewById(R.id.scrubberHorizontalScrollView);
    	 	// Registering here makes scrolling drive lazy loading through onScrollChanged.
    	 	observableHorizontalScrollView.setScrollViewListener(this);
    	 	linearLayout = (LinearLayout) v.findViewById(R.id.scrubberInnerLinearLayout);
        	// The target thumbnail height is a third of the screen height in landscape or a fifth
        	// in portrait, minus 40. For example, a portrait screen 1200 high gives 240 - 40 =
        	// 200.
        	int scrubberImageHeight = (SupportUtilities.isLandscape(getActivity())? (SupportUtilities.getScreenHeight(getActivity())/3):(SupportUtilities.getScreenHeight(getActivity())/5)) - 40;
        	int firstImage = 0;
    		int	scrubberImageWidth = 0;
    		int	scaledImageHeight = 0;
        	
    		int pageCount = scrubberListener.scrubberGetPageCount();
    		
    		for(int pageNumber = 0; pageNumber < pageCount; pageNumber++) {	
    			RendererScrubberImageView scrubberImage = new RendererScrubberImageView(getActivity());

    			// only load scrubber for page 1
    	    	if(pageNumber < 1) {
    				// Only page 0 is decoded here. Its scaled width and height keep their values
    				// through later iterations, so every page view gets the same size.
    				String tmpImagePath = scrubberListener.scrubberGetPathForThumbnailAtPosition(pageNumber);
    				Bitmap	cacheImage;
    				if(tmpImagePath != null && !tmpImagePath.isEmpty()) {
    					cacheImage = BitmapFactory.decodeFile(tmpImagePath);
    				} else {
    					// A null or empty path falls back to the bundled cover_unavailable image.
    					cacheImage = BitmapFactory.decodeResource(getResources(), R.drawable.cover_unavailable);
    				}
	
    				// If decoding fails, width and height stay 0 and every page view is laid out
    				// at zero size.
    				if(cacheImage != null) {
    					// scale image
    					double ratio = (double)scrubberImageHeight / (double)cacheImage.getHeight();
    					
    					//resize image based on calculated ratio
    					//Constants are added to accommodate the white borders and add a slight tint
    					scaledImageHeight = (int)(cacheImage.getHeight() * ratio);
    					// The ratio scales the image to the target height. For example, a
    					// 1000x1400 image with target 200 gives a ratio of about 0.1429, a height
    					// of 200 and a width of 142 + 10 = 152.
    					scrubberImageWidth = (int)(cacheImage.getWidth() * ratio) + 10;
    				}
    	    	}
    			// No bitmap is set here; loadScrubberImages fills it in once layout has given the
    			// view a position.
    			scrubberImage.setLayoutParams(new LinearLayout.LayoutParams(scrubberImageWidth, scaledImageHeight));
    	    	
    	    	// Save first scrubber width
    	    	if(firstImage == 0)
    	    		firstImage = scrubberImageWidth;
    	    							
    	    	// The click listener and loadScrubberImages read this id back as the page number.
    	    	scrubberImage.setId(pageNumber);

    	    	//track portrait and landscape pages
    	    	scrubberImage.setPortraitPosition(scrubberListener.getPortraitPosition(pageNumber));
    	    	scrubberImage.setLandscapePosition(scrubberListener.getLandscapePosition(pageNumber));
    	    	 	    	
    	    	// add click listener	    	
    	    	scrubberImage.setOnClickListener(new View.OnClickListener() {                    
                    public void onClick(View v) {
                    	// Reports the tapped page through the view's id.
                    	scrubberListener.scrubberPageSelected(v.getId());
                    }
                });

    	    	linearLayout.addView(scrubberImage);
    		}
    		
    		// change padding
    		int scrubberStartXPosition = (int)((float)(SupportUtilities.getScreenWidth(getActivity())/2) - firstImage/2);
    		// Side padding is half the screen width minus half the first thumbnail, so the first
    		// and last thumbnails can sit centred. For example, a 1080 width and a 152 thumbnail
    		// give 540 - 76 = 464. Vertical padding is 20 on high-density screens and 10
    		// otherwise.
    		if(SupportUtilities.isHighDensity(getActivity()))
    			linearLayout.setPadding(scrubberStartXPosition, 20, scrubberStartXPosition,20); 
    		else
    			linearLayout.setPadding(scrubberStartXPosition, 10, scrubberStartXPosition, 10);    		
    		
    		// handle layout change complete
    		linearLayout.post(new Runnable() {
    		    public void run() {
    		    	// This is posted so it runs after layout, when the children's left and right
    		    	// positions are known; before layout they are all 0.
    		    	loadScrubberImages();
    		    }
    		});
        }    	
    	
    	return v;
    }
	
	
	/**
	 * Detaches the scroll listener and drops the view and host references. loadScrubberImages and
	 * the delayed scroll both check linearLayout for null before using it.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if(observableHorizontalScrollView != null) {
			// clear overall views
			observableHorizontalScrollView.destroyDrawingCache();
			observableHorizontalScrollView.removeAllViewsInLayout();
			observableHorizontalScrollView.removeAllViews();
			observableHorizontalScrollView.setScrollViewListener(null);
			observableHorizontalScrollView = null;
		}
		
		if(linearLayout != null) {
			linearLayout = null;
		}

		if(scrubberListener != null) {
			scrubberListener = null;
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}
	
	@Override
	public void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {
        // Reacts only to this fragment's own scroll view, and only when the horizontal offset
        // changed.
        if(scrollView == observableHorizontalScrollView && x != oldx) {
    		loadScrubberImages();
        }
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
    /**
     * Switches to the UI thread, then waits 100 ms before centring the page's thumbnail. It calls
     * getActivity, so the fragment must still be attached.
     */
    public void setScrubberToCurrentPage(final int page) {
    	getActivity().runOnUiThread(new Runnable() {
    		@Override
    		public void run() {

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {

						//run on main UI thread
						int scrubberPageNumber = page;
						
						// translate page from actual pdf to scrubber page if not in portrait
						if(SupportUtilities.isLandscape(getActivity()) && page > 0) {
							// In landscape, a page above 0 maps to child (page * 2) - 1, so page 3
							// maps to child 5; page 0 stays child 0.
							scrubberPageNumber = ((page * 2) - 1);
						}
						
						if(linearLayout != null) {
							View scrubberImage = linearLayout.getChildAt(scrubberPageNumber);
							
							if(scrubberImage != null) {
								
								//figure out how much to offset scrubber by
								int extraPadding = SupportUtilities.getScreenWidth(getActivity())/2 - scrubberImage.getWidth()/2; 
								
								// getLeft already includes the strip's padding, so subtracting
								// half the screen width minus half the thumbnail puts the
								// thumbnail's centre at the screen centre. For example, left 1000,
								// screen 1080 and thumbnail 152 give 1000 - 464 = 536.
								observableHorizontalScrollView.smoothScrollTo(scrubberImage.getLeft() - extraPadding, 0);
							}
						}
					}
				}, 100);
				
    		}
    	});
    }

    /**
     * Positions passed through these callbacks are child indexes in the strip, which equal page
     * numbers as built in onCreateView.
     */
    public interface RendererScrubberListener {
		void scrubberPageSelected(int position);
		String scrubberGetPathForThumbnailAtPosition(int position);
		int getPortraitPosition(int scrubberPosition);
		int getLandscapePosition(int scrubberPosition);
		void scrubberSetOrientation();
		int scrubberCurrentPage();
		int scrubberGetPageCount();
    }

}
