/*
 * Vertical scroll view that reports each scroll change to an optional OnScrollViewListener; unlike
 * the horizontal variant, the listener is called before the base onScrollChanged runs.
 */
package com.alrefen.imcreader.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ObservableScroller extends ScrollView {
	private OnScrollViewListener onScrollViewListener;
	
	public ObservableScroller(Context context, AttributeSet attrs) {
		super( context, attrs );		
	}
	
	@Override
	public boolean onInterceptTouchEvent( MotionEvent event )
	{
		return super.onInterceptTouchEvent( event );
	}
	
	@Override
	protected void onScrollChanged( int l, int t, int oldl, int oldt )
	{
		if( onScrollViewListener != null )
		{
			onScrollViewListener.onScrollerChanged(this, l, t, oldl, oldt);
		}
		
		super.onScrollChanged(l, t, oldl, oldt);
	}
	
	public void setOnScrollViewListener( OnScrollViewListener listener )
	{
		onScrollViewListener = listener;
	}
	
	public interface OnScrollViewListener
	{
		/**
		 * Receives the scroller that moved, its new left and top offsets, and the previous ones.
		 */
		public void onScrollerChanged( ObservableScroller scroller, int l, int t, int oldl, int oldt );
	}
}
