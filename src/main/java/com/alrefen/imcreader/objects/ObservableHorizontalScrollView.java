/*
 * Horizontal scroll view that forwards each scroll change to an optional ScrollViewListener and
 * only intercepts single-pointer gestures. onScrollChanged runs the base class first, so the
 * listener sees the view already at its new offset.
 */
package com.alrefen.imcreader.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.alrefen.imcreader.renderer.ScrollViewListener;

/**
 * Observable HorizontalScrollView that reports scroll changes to a listener
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {

	private ScrollViewListener scrollViewListener = null;
	
	@Override
	public boolean onInterceptTouchEvent( MotionEvent ev )
	{
		try
		{					
			// Multi-pointer events return false so children get them; an IllegalArgumentException
			// from the base intercept is logged and treated as not intercepted.
			return ev.getPointerCount( ) == 1 && super.onInterceptTouchEvent( ev );
		}
		catch (IllegalArgumentException iae )
		{
			iae.printStackTrace();
			return false;
		}
	}

	public ObservableHorizontalScrollView(Context context) {
		super(context);
	}

	public ObservableHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

}
