/*
 * Computes a preview size for a PDF: the page size read after core.gotoPage(1) is fitted to the
 * default display and then divided by four.
 */
package com.alrefen.imcreader.util;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

import com.alrefen.imcreader.renderer.PDFCore;

public class PDFHelper {

	public static Point getScaledWidthAndHeight(PDFCore core, Context context){
				
		core.gotoPage(1);
		float pageWidth = core.getWidth();
		float pageHeight = core.getHeight(); 
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);  
		
		float scaleValWidth = wm.getDefaultDisplay().getWidth()/pageWidth;
		float scaleValHeight = wm.getDefaultDisplay().getHeight()/pageHeight;
		
		// The smaller ratio keeps the aspect ratio. A 600x800 page on a 1080x1920 display gives
		// ratios 1.8 and 2.4, fits to 1080x1440 and returns 270x360.
		float scaleVal = Math.min(scaleValWidth, scaleValHeight);
		
		// A quarter of the page size fitted to the display
		return new Point((int)((pageWidth*scaleVal)/4.0) , (int)((pageHeight*scaleVal)/4.0));
	
	}
}
