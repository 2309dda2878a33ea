/*
 * Gives a LinearLayout an optional border, rounded corners and tinted background, all drawn by one
 * BackgroundDrawable. The setters only store values. The drawable is built once, on the view's
 * first global layout, so the setters must be called before that layout happens.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.os.Build;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

public class ObjectView extends LinearLayout {
	private Float backgroundAlpha, cornerRadius, borderAlpha, borderWeight;
	private Boolean backgroundSet;
	private String borderColor, backgroundColor;
	private BackgroundDrawable backgroundDrawable;

	public ObjectView(Context context) {
		super(context);

		// The zero defaults mean no background is built unless a setter raises the corner radius
		// or an alpha.
		cornerRadius=0.0f;
		borderWeight=0.0f;
		borderAlpha=0.0f;
		backgroundAlpha=0.0f;
		backgroundSet=false;


		ViewTreeObserver vto = getViewTreeObserver();
		// Waiting for the first layout lets setters called after construction still take part.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (!backgroundSet) {
					// A border weight alone does not trigger a background; the border alpha,
					// background alpha or corner radius must be above zero.
					if (borderAlpha>0.0f||backgroundAlpha>0.0f||cornerRadius>0.0f)
					{
						// The values needed in the BackgroundDrawable class which creates the drawable background for the view
						backgroundDrawable=new BackgroundDrawable();
						// The weight is truncated, so 2.7 becomes a 2-pixel border.
						backgroundDrawable.setBorder(borderWeight.intValue(), borderAlpha, borderColor);
						backgroundDrawable.setCorners(cornerRadius);
						backgroundDrawable.setBackground(backgroundAlpha, backgroundColor);
						// Assign the background drawable

						if (Build.VERSION.SDK_INT < 16) {
							ObjectView.this.setBackgroundDrawable(backgroundDrawable);
						}
						else {
							ObjectView.this.setBackground(backgroundDrawable);
						}
					}

					// The flag is set and the listener removed even when nothing was drawn, so
					// setters called after the first layout never change the background.
					backgroundSet=true;
					ObjectView.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				}
			}
		});
	}

	public void setBackgroundAlpha(Float backgroundAlpha) {
		this.backgroundAlpha = backgroundAlpha;
	}

	public void setBorderAlpha(Float borderAlpha) {
		this.borderAlpha = borderAlpha;
	}

	public void setBorderColor(String borderColor) {
		this.borderColor = borderColor;
	}

	public void setBorderWeight(Float borderWeight) {
		this.borderWeight = borderWeight;
	}

	public void setCornerRadius(Float cornerRadius) {
		this.cornerRadius = cornerRadius;
	}

	public void setObjectBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
}
