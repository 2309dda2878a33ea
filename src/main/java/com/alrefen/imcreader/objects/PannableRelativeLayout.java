/*
 * Relative layout that pans its drawn children vertically to follow a finger drag, without moving
 * the child views themselves. The touch listener set in the context-only constructor tracks a mode
 * (NONE, CLICK, DRAG) and the previous pointer position. Each qualifying move passes its delta to
 * setMovingPosition, which limits the vertical offset, and dispatchDraw translates the canvas by
 * that offset. The other constructors install no listener.
 */
package com.alrefen.imcreader.objects;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class PannableRelativeLayout extends RelativeLayout{

	public View.OnTouchListener mTouchListener;
	public static final String TAG = "IMCR.PanRelLay";
	public PannableRelativeLayout(Context context) {
	        super(context);
	        setOnTouchListener(mTouchListener = new View.OnTouchListener() {
	            public boolean onTouch(View v, MotionEvent event) {
	            	float mCurrentX = event.getX();
	            	float mCurrentY = event.getY();
	                switch (event.getAction()) {

	                case MotionEvent.ACTION_POINTER_2_UP:
	                	mode = NONE;                 
	                        break;
	                case MotionEvent.ACTION_DOWN:
	                	mode = CLICK;
	                        break;
	                case MotionEvent.ACTION_UP:
	                	mode = NONE;
	                        break;
	                case MotionEvent.ACTION_MOVE:
	        
	                     // DOWN sets CLICK, so the first move pans and switches to DRAG; after UP
	                     // or the second pointer lifting, moves are ignored until the next DOWN.
	                     if (mode == CLICK || mode == DRAG) {
		                      float dx = mCurrentX - mPreviousX;
		                      float dy = mCurrentY - mPreviousY;	                     
		                      setMovingPosition(dx,dy);
		                      invalidate();
		                      mode = DRAG;
	                     }
	                }
	                // Updated on every event, DOWN included, so the first move delta is measured
	                // from the touch-down point.
	                mPreviousX = mCurrentX;
	                mPreviousY = mCurrentY;
	                return true;
	            }
	        });
	    }
	    private float mOldDist;
	    private float mNewDist;
	    private float spacing(MotionEvent event) {
	        float x = event.getX(0) - event.getX(1);
	        float y = event.getY(0) - event.getY(1);
	        return (float) Math.sqrt(x * x + y * y);
	      }
	    private final int NONE = 0;
	    private final int DRAG = 1;
	    private final int CLICK = 3;
	    
	    int mode = NONE;
	    private float mPreviousX;
	    private float mPreviousY;
	    private float mPositionX=0;
	    private float mPositionY=0;
	    
	    @Override
	    protected void dispatchDraw(Canvas canvas) {
	        canvas.save();
	        canvas.translate(0, 0);
	        // Children draw shifted by the pan offset; save and restore keep the translation from
	        // leaking past this dispatch.
	        canvas.translate(mPositionX, mPositionY);
	        super.dispatchDraw(canvas);
	        canvas.restore();
	    }
	    public void setMovingPosition(float xp,float yp) {
	    	Log.e(TAG,mPositionX+"XPOS");
	    	Log.e(TAG,mPositionY+"YPOS");
	    	//Only vertical offsets are applied//
	        if (yp < 0 && mPositionY + getMeasuredHeight() > 0) {
	        	//Move up
	        	mPositionY += yp;
	        	if(mPositionY + getMeasuredHeight() < 0){
	        	}
	            }
	      // Downward drags apply only while content is shifted up and stop at 0: offset -10 with
	      // delta 25 gives 15, reset to 0.
	      if (yp > 0 && mPositionY < 0) {
	        //Move down
	    	mPositionY += yp;
	        if (mPositionY > 0){
	        	//set to 0
	            mPositionY = 0;
	        }
	            }
	            }
	    
	    /**
	     * Sets both offsets directly, skipping the limits in setMovingPosition.
	     */
	    public void setPosition(float x, float y) {
	    	mPositionX = x;
	    	mPositionY = y;
	    }
	    
	    
	    
	    
}
