package com.alrefen.imcreader.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * Helper class to take a image URL, and return a scaled, cropped, URL
 */
public class ServerImageResizeHelper {
	
	public static final String TAG = "IMCReader.ReSz";
	
	public static final Boolean RESIZE_GRID_IMAGES = true;
	public static final Boolean RESIZE_SEE_INSIDE_IMAGES = false;
	
	public static final String APSIMAGECONTENTMODEFIT = "fit";
	public static final String APSIMAGECONTENTMODEFILL = "fill";
	
	/**
	 * @param anImageURL The image URL of the full sized image
	 * @param someTargetWidth The target width of the image, in pixels
	 * @param someTargetHeight The Target height of the image, in pixels
	 * @param someType The type of scaling to use, "fit" or "fill" @see ServerImageResizeHelper.APSIMAGECONTENTMODEFIT or APSIMAGECONTENTMODEFILL
	 * @return A scaled, cropped, URL
	 */
	public static String imageURLForString(String anImageURL, 
			Integer someTargetWidth, Integer someTargetHeight, String someType)
	{
		// Sanity check the input, we need an image URL
		if (anImageURL == null || anImageURL.isEmpty())
		{
			Log.w(TAG, "Image URL was null or empty");
			// A null or empty URL returns an empty string, not null.
			return "";
		}
		
		// Check the content mode
		if (!someType.equals(APSIMAGECONTENTMODEFILL) && !someType.equals(APSIMAGECONTENTMODEFIT))
		{
			Log.w(TAG, "Image resize mode was not fit nor fill");
			return anImageURL;
		}
			
		// Parse out a web path and a file name from the input image URL
		String pathSeparator = "/";
		String[] tokens = anImageURL.split(pathSeparator);
		
		// A URL ending in "/" yields an empty last token, which is only logged; processing
		// continues.
		String webFileName = tokens[tokens.length - 1];
		if (tokens.length == 0 || webFileName.isEmpty())
		{
			Log.w(TAG, "Could not split URL properly");
		}
		
		// Construct a unique value for the image to resize
		String resizeString = "w" + someTargetWidth + "xh" + someTargetHeight + "-" + someType + "@";
		
		// Determine if we are only doing width or just height, add that to the scale string 
		if (someTargetWidth == 0)
			resizeString = "h" + someTargetHeight + "-" + someType + "@";
		else if (someTargetHeight == 0)
			resizeString = "w" + someTargetWidth + "-" + someType + "@";
					
		String webFileNameWithResize = resizeString + webFileName;
			
		// Find the original file name, and create a new file name based on the parameters of scaling for it
		int fileNameIndex = anImageURL.lastIndexOf(webFileName);
		String newImageURL = anImageURL.substring(0, fileNameIndex) + webFileNameWithResize
				+ anImageURL.substring(fileNameIndex + webFileName.length());
			
		// Hand back the newImageURL
		return newImageURL;
	}
	
	/**
	 * Converts px to dp.
	 * @param px pixels
	 * @return dp
	 */
	public static int pxToDp(int px) {
	    // Uses the system display density, so the result ignores per-context configuration; the
	    // division truncates toward zero.
	    DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
	    return (int) (px / displayMetrics.density);
	}
}
