/*
 * RecyclerView adapter that reports a fixed count of 5002 items, each a horizontal LinearLayout
 * holding one ImageView per bitmap in the list passed to the constructor. The row is built in
 * onCreateViewHolder and onBindViewHolder changes nothing, so every position shows the same images
 * in list order.
 */
package com.alrefen.imcreader.renderer.objects;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class FullScreenCycleAdapter extends RecyclerView.Adapter<FullScreenCycleAdapter.Holder> implements View.OnClickListener{
    public static final int NON_VISIBLE_ITEMS = 50;
    public static final int VISIBLE_ITEMS = 2;

    /**
     * Works out to ceil(2 / 2) + 50 = 51.
     */
    public static final int ITEM_IN_CENTER = (int) Math.ceil(VISIBLE_ITEMS/2f) + NON_VISIBLE_ITEMS;
    private final static int TOTAL_ITEMS = 5002;

    private final static String TAG = "IMCR.FuScCyAd";

    private ArrayList<Bitmap> bitmaps;

    /**
     * Holds only the row most recently created; onClick logs its width.
     */
    LinearLayout linearLayout;

    public FullScreenCycleAdapter (ArrayList<Bitmap> bitmaps){
        setHasStableIds(true);
        this.bitmaps = bitmaps;

    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {


        linearLayout = new LinearLayout(parent.getContext());
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        for(int i = 0; i < bitmaps.size(); i++) {
            ImageView v = new ImageView(parent.getContext());
            v.setImageBitmap(bitmaps.get(i));
            // Each image view is sized to its bitmap's own pixel width and height.
            v.setLayoutParams(new ViewGroup.LayoutParams(bitmaps.get(i).getWidth(), bitmaps.get(i).getHeight()));
            v.setBackgroundColor(Color.BLUE);
            v.setAdjustViewBounds(true);

            linearLayout.addView(v);
        }

        return new Holder(linearLayout);
    }

    @Override
    public long getItemId(int position){
        // Ids equal positions, which matches the stable ids enabled in the constructor.
        return position;
    }

    @Override
    public int getItemCount() {
        return TOTAL_ITEMS;
    }

    @Override
    public void onClick(View view) {

        Log.v(TAG, "[][] " + linearLayout.getWidth());
    }

    public class Holder extends RecyclerView.ViewHolder{

        private Holder(LinearLayout itemView) {
            super(itemView);
        }

        public void update(){

        }
    }
}
