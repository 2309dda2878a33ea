/*
 * Image view that loads PDF patches through a LoadHQViewTask and holds one task reference,
 * cancelling it before starting another. init must supply the delegate, background colour and
 * underlying page before renderPatches runs. cleanUp cancels work and reports the last rendered
 * position to the ImageDelegate; destroy also drops the bitmap, drawable and drawing cache.
 */
package com.alrefen.imcreader.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.tasks.LoadHQViewTask;

public class HQImageView extends ImageView {	

	private int position;

	public boolean isDrawing = false;
	
	private RelativeLayout underPage;
	private ImageDelegate imageDelegate;
	private String backgroundColor;
	private AsyncTask<PDFPatch, Void, Bitmap> currentTask;
	
	public HQImageView(Context context) {
		super( context );
	}
	
	public HQImageView(Context context, AttributeSet attrs)
	{
		super( context, attrs );
	}
		
	public void cancelAllTasks( )
	{
		if( currentTask != null )
		{
			currentTask.cancel(true);
			currentTask = null;
		}
	}

	public void cleanUp( )
	{
		cancelAllTasks( );

		if( imageDelegate != null )
		{
			imageDelegate.imageLoaded( position );
		}
	}

	public void clearPatch( )
	{		
		cancelAllTasks( );
		invalidate( );
		isDrawing = false;
	}
	
	public void destroy( )
	{
		cancelAllTasks( );
		setImageBitmap( null );
		setImageDrawable( null );
		destroyDrawingCache( );
	}
	
	public void init( ImageDelegate imageDelegate, String backgroundColor, RelativeLayout underPage )
	{
		setClickable(false);
		setEnabled(false);
		this.imageDelegate = imageDelegate;
		this.backgroundColor = backgroundColor;
		this.underPage = underPage;
	}
	
	public void renderPatches(PDFPatch... patches) {	
		isDrawing = true;
		cancelAllTasks( );
		// Patches must be non-empty: position and orientation come from the first patch only.
		position = patches[0].position;
		currentTask = new LoadHQViewTask(HQImageView.this, patches[0].orientation, underPage ).execute(patches);
	}
	
	@Override
	public void setImageBitmap( Bitmap bm )
	{
		if( bm != null && backgroundColor != null )
		{
			setBackgroundColor( Color.TRANSPARENT );
		}
		else
		{
			setBackgroundColor( Color.TRANSPARENT );
		}
		
		super.setImageBitmap( bm );
	}
}
