/*
 * Turns a tap into a hyperlink or page jump through the hosting RendererActivity, which the view's
 * context must be. It tracks one gesture in dispatchTouchEvent: a press records its start, and a
 * second finger or a move too far cancels it. A release still close to the start fires the action
 * for objectType "hyperlink" or "navigation" and consumes the event.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;

import com.alrefen.imcreader.renderer.RendererActivity;

import java.io.Serializable;

public class NavigationObject extends InteractiveObject implements Serializable {

    private String url;
    private int stackOrder, pageOrder;
    private int gestureDistanceTolerance = 50; //How big of a movement we allow
    private Point gestureStart;

    public NavigationObject(Context context) {
        super(context);
    }

    /**
     * Uses the sum of x and y movement: moving 30 and 25 pixels gives 55, which is not under 50,
     * so it is not a tap.
     */
    private boolean eventIsClose(MotionEvent ev) {

        if (gestureStart == null) {
            return false;
        }

        int moveDeltaX = Math.abs(Math.round(ev.getX()) - gestureStart.x);
        int moveDeltaY = Math.abs(Math.round(ev.getY()) - gestureStart.y);

        if (moveDeltaX + moveDeltaY < gestureDistanceTolerance) return true;

        return false;

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                gestureStart = new Point(Math.round(ev.getX()), Math.round(ev.getY()));
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                gestureStart = null; //Ignore multitouches
                break;
            case MotionEvent.ACTION_MOVE:
                if (gestureStart != null) {
                    if (!eventIsClose(ev)) gestureStart = null;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (eventIsClose(ev)) {
                    if (this.objectType.equals("hyperlink")) ((RendererActivity)this.getContext()).goToLink(url);
                    // The page passed is one below stackorder, so stackorder 3 goes to page 2.
                    if (this.objectType.equals("navigation")) ((RendererActivity)this.getContext()).goToPage(stackOrder - 1);
                    return true;
                }
        }
        // Releases that moved too far, and all other actions, go on to normal dispatch.
        return super.dispatchTouchEvent(ev);
    }

    public void removeAllViews() {
        removeObjects();
        destroyDrawingCache();
        removeAllViewsInLayout();
        super.removeAllViews();
    }

    /**
     * Also drops the link target.
     */
    public void removeObjects() {
        super.removeObjects();
        url = null;
    }

    @Override
    public void setUpStandardProperties() {
        super.setUpStandardProperties();
        if (objectJson.get("stackorder") != null && !objectJson.get("stackorder").isJsonNull()) {
            stackOrder = objectJson.get("stackorder").getAsInt();
        }
        if (objectJson.get("pageorder") != null && !objectJson.get("pageorder").isJsonNull()) {
            pageOrder = objectJson.get("pageorder").getAsInt();
        }
        if (objectJson.get("url") != null && !objectJson.get("url").isJsonNull()) {
            url = objectJson.get("url").getAsString();
        }
        // Runs after the base reading, so these objects are clickable whatever
        // "userInteractionEnabled" says.
        enableInteraction();
    }

}
