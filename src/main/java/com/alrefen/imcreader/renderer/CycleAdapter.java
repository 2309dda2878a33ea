/*
 * RecyclerView adapter that reports a fixed 5002 items with stable ids equal to their positions.
 * Each created row is a LinearLayout holding one ImageView per supplied bitmap, sized to that
 * bitmap. Binding does nothing, so every row shows the same bitmap strip whatever its position.
 * linearLayout is overwritten on each row creation, so onClick logs the width of the last row
 * created.
 */
package com.alrefen.imcreader.renderer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class CycleAdapter  extends RecyclerView.Adapter<CycleAdapter.Holder> implements View.OnClickListener{
	
	private static final String TAG = "IMCR.CycleAd";
	LinearLayout linearLayout;
	private int height;
	private int width;
	
    public class Holder extends RecyclerView.ViewHolder {
        private Holder(LinearLayout v) {
            super(v);
        }
        public void update(){
        	
        }
    }
    private ArrayList<Bitmap> bitmaps;
    
    public CycleAdapter(ArrayList<Bitmap> bm, int bmWidth, int bmHeight) {
    	// Ids can be declared stable because getItemId returns the position itself.
    	setHasStableIds(true);
    	bitmaps = bm;
    	width = bmWidth;
    	height = bmHeight;
    }
  
    public static final int VISIBLE_ITEMS = 2;
    public static final int NON_VISIBLE_ITEMS = VISIBLE_ITEMS * 25;
    /**
     * With VISIBLE_ITEMS = 2, NON_VISIBLE_ITEMS is 50 and ITEM_IN_CENTER is 50 + ceil(2 / 2) = 51.
     */
    public static final int ITEM_IN_CENTER = NON_VISIBLE_ITEMS + ((int)Math.ceil( VISIBLE_ITEMS / 2d ) );
    private static final int TOTAL_ITEMS = 5002;
    
	@Override
	public int getItemCount() {
		return TOTAL_ITEMS;
	}
	 
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public void onBindViewHolder(Holder holder, int position) {
	}
  
	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		linearLayout = new LinearLayout(parent.getContext());
		linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		for(int i = 0; i < bitmaps.size(); i++){
			ImageView v = new ImageView(parent.getContext());
			v.setImageBitmap(bitmaps.get(i));
			v.setLayoutParams(new ViewGroup.LayoutParams(bitmaps.get(i).getWidth(), bitmaps.get(i).getHeight()));
			v.setBackgroundColor(Color.BLUE);
			v.setAdjustViewBounds(true);
			linearLayout.addView(v);
		}
		
		return new Holder( linearLayout );
	}
	
	
	public void onClick(View v)
	{
			Log.v(TAG, "[][] " + linearLayout.getWidth());
	}
}
