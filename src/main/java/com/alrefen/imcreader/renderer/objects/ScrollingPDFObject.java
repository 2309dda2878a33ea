/*
 * Hosts page content inside a two-way scrollable area that the user pans by dragging. The
 * constructor inflates a vertical scroll view that wraps a horizontal one, which wraps a pan
 * layout. createContentObjects and createNestedObjects build child objects from the JSON, and
 * onGlobalLayout adds the nested ones to the pan layout and runs the on-load actions once.
 * dispatchTouchEvent drives both scroll views by hand from finger deltas, and removeObjects tears
 * the tree down.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.JsonHelper;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.Set;

public class ScrollingPDFObject extends InteractiveObject {

	private RelativeLayout scrollViewContainer;
	private RelativeLayout panningRelativeLayout;

	private HorizontalScrollView horizontalScrollView;

	private boolean hasBeenAdded;
	/**
	 * Value passed to the parent's requestDisallowInterceptTouchEvent after each handled touch. It
	 * starts true and nothing here changes it.
	 */
	private boolean disallowInterceptTouchEvent = true;

	/**
	 * Last finger position (mx, my) and current position (curX, curY); scrolling uses the
	 * difference between successive events.
	 */
	private float mx, my, curX, curY;
	/**
	 * Where the finger went down, and whether the children got a cancel because it moved past
	 * the touch slop: a drag is not a tap.
	 */
	private float downX, downY;
	private boolean childrenCancelled;
	private ScrollView verticalScrollView;
	private RelativeLayout testRelativeLayout;

	public ScrollingPDFObject(Context context) {
		super(context);
		hasBeenAdded = false;

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Instantiate the scroll layout
		scrollViewContainer = (RelativeLayout) inflater.inflate(
				R.layout.scrolling_content_layout, null);
		
		// Instantiate the scroll objects from the scroll layout
		verticalScrollView = (ScrollView) scrollViewContainer
				.findViewById(R.id.verticalScrollView);
		// The lookups follow the nesting, so the layout must keep panLayout inside
		// horizontalScrollView, which must sit inside verticalScrollView.
		horizontalScrollView = (HorizontalScrollView) verticalScrollView
				.findViewById(R.id.horizontalScrollView);
		panningRelativeLayout = (RelativeLayout) horizontalScrollView
				.findViewById(R.id.panLayout);

		// Remove glow effect if scrollView is at end
		verticalScrollView
				.setOverScrollMode(View.OVER_SCROLL_NEVER);
		horizontalScrollView
				.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		
		testRelativeLayout = new RelativeLayout(getContext());
		scrollViewContainer.addView(testRelativeLayout);
		addView(scrollViewContainer);
	}
	
	@Override
	public void createContentObjects() {
		// JSON size times objectScale, rounded: an objectWidth of 300 at scale 1.5 gives 450
		// pixels.
		int objectWidth = Math.round((float) objectJson.get("objectWidth")
				.getAsInt() * objectScale);
		int objectHeight = Math.round((float) objectJson.get("objectHeight")
				.getAsInt() * objectScale);

		// Contents are positioned within a patch anchored at 0,0 that has this object's size.
		PDFPatch patch = new PDFPatch(0, 0, objectWidth, objectHeight);
		patch.objectScale = objectScale;
		JsonHelper loadJsonHelper = new JsonHelper();
		contentObjectList = loadJsonHelper.getObjects(getContext(), objectJson
				.get("contents").getAsJsonObject(), patch);

		if (contentObjectList != null && contentObjectList.size() > 0) {
			for (InteractiveObject contentObject : contentObjectList) {
				// Each child gets this object's click delegate and is held through a soft
				// reference in softContentList.
				SoftReference<InteractiveObject> softInteractiveObject = new SoftReference<InteractiveObject>(
						contentObject);
				softInteractiveObject.get().addClickDelegate(objectDelegate);
				softContentList.add(softInteractiveObject);
				panningRelativeLayout.addView(softInteractiveObject.get());
			}
		}
	}

	@Override
	public void createNestedObjects() {
		if (IssuePDF.getInstance().getIssueId() != null) {
			String filePath = FileHelper.getDownloadDirectory(IssuePDF
					.getInstance().getIssueId().toString(), false)
					+ (("/" + objectJson.get("objectJson").getAsString())
							.replace("//", "/"));

			// Nested objects are loaded only when the issue has an id, the referenced path
			// contains "json", and patch is already set.
			if (filePath.contains("json") && patch != null) {
				JsonHelper loadJsonHelper = new JsonHelper();
				nestedObjectList = loadJsonHelper.getObjects(getContext(),
						filePath, patch);
				if (nestedObjectList != null && nestedObjectList.size() > 0) {
					for (InteractiveObject nestedObject : nestedObjectList) {
						SoftReference<InteractiveObject> softInteractiveObject = new SoftReference<InteractiveObject>(
								nestedObject);
						softInteractiveObject.get().addClickDelegate(
								objectDelegate);
						softNestedList.add(softInteractiveObject);
					}
				}
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// getAction is compared unmasked, so only single-pointer down, move and up events match a
		// case.
		final int action = event.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mx = downX = event.getX();
			my = downY = event.getY();
			childrenCancelled = false;
			super.dispatchTouchEvent(event);
			break;
		case MotionEvent.ACTION_MOVE:
			curX = event.getX();
			curY = event.getY();
			// The scroll views are moved by hand below, so they must not start a drag of their
			// own, and no child click may follow the drag.
			if (!childrenCancelled && Math.hypot(curX - downX, curY - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				childrenCancelled = true;
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
			// Moving the finger 20 pixels left makes mx - curX equal 20, so the content scrolls 20
			// pixels and follows the finger. Both views receive both deltas.
			verticalScrollView.scrollBy((int) (mx - curX), (int) (my - curY));
			horizontalScrollView.scrollBy((int) (mx - curX),
					(int) (my - curY));
			mx = curX;
			my = curY;

			// At a horizontal edge the event is passed on to the children
			if (horizontalScrollView.getScrollX() <= 0
					|| (horizontalScrollView.getScrollX() + horizontalScrollView
							.getWidth()) >= panningRelativeLayout.getWidth()) {

				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}

				// The move has already been scrolled by this point. At scrollX 0, including before
				// any horizontal scroll, every move is also dispatched to the children.
				return super.dispatchTouchEvent(event);
			}
			break;
		case MotionEvent.ACTION_UP:
			curX = event.getX();
			curY = event.getY();
			verticalScrollView.scrollBy((int) (mx - curX), (int) (my - curY));
			horizontalScrollView.scrollBy((int) (mx - curX),
					(int) (my - curY));
			if (!childrenCancelled) {
				super.dispatchTouchEvent(event);
			}
		}

		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(
					disallowInterceptTouchEvent);
		}

		// Any event not forwarded above is consumed here and never reaches the child views.
		return true;
	}

	@Override
	public void onGlobalLayout() {
		if (!addedNestedObjects) {
			if (softNestedList != null && softNestedList.size() > 0) {
				for (SoftReference<InteractiveObject> softInteractiveObject : softNestedList) {
					// Only children that are still held, visible and not already in the tree by
					// objectId are added, so repeated layout passes do not add them twice.
					if (softInteractiveObject.get() != null
							&& softInteractiveObject.get().isVisible()
							&& findViewById(softInteractiveObject
									.get().objectId) == null) {
						panningRelativeLayout
							.addView(softInteractiveObject.get());
						softInteractiveObject.get().addClickDelegate(
								objectDelegate);
					}
				}
			}
		}

		// Each JSON entry is turned into an EventAction by Gson and handed to the delegate.
		// onLoadCalled is set even when there were no actions.
		if (!onLoadCalled) {
			JsonObject eventActions = getOnLoadActionJson();
			if (eventActions != null && eventActions.entrySet().size() > 0) {
				Gson eventGson = new Gson();
				Set<Map.Entry<String, JsonElement>> actionSet = eventActions
						.entrySet();
				for (Map.Entry<String, JsonElement> eventAction : actionSet) {
					EventAction action = eventGson.fromJson(
							eventAction.getValue(), EventAction.class);
					if (action != null && objectDelegate != null) {
						objectDelegate.processEventAction(action);
					}
				}
			}
			onLoadCalled = true;
		}
	}
	
	@Override
	public void removeAllViews() {
		// Nested objects are torn down before the views holding them are detached.
		removeObjects();
		if (scrollViewContainer != null) {
			scrollViewContainer.destroyDrawingCache();
			scrollViewContainer.removeAllViewsInLayout();
			scrollViewContainer.removeAllViews();
			scrollViewContainer = null;
			
			horizontalScrollView.removeAllViews();
			verticalScrollView.removeAllViews();
			horizontalScrollView = null;
			verticalScrollView = null;
			panningRelativeLayout.removeAllViews();
			panningRelativeLayout.destroyDrawingCache();
			panningRelativeLayout.removeAllViews();
			panningRelativeLayout = null;
			testRelativeLayout.destroyDrawingCache();
			testRelativeLayout.removeAllViewsInLayout();
			testRelativeLayout.removeAllViews();
		}
		super.removeAllViews();
	}

	@Override
	public void removeObjects() {
		// Nested objects are cleared recursively only when some were created. The view fields are
		// set to null in every case.
		if (nestedObjectList != null && nestedObjectList.size() > 0) {
			if (softNestedList != null && softNestedList.size() > 0) {
				for (SoftReference<InteractiveObject> object : softNestedList) {
					if (object.get() != null) {
						object.get().removeObjects();
						object.get().removeAllViews();
					}
				}
			}
			nestedObjectList.clear();
			scrollViewContainer.removeAllViews();
		}
		scrollViewContainer = null;
		panningRelativeLayout = null;
		verticalScrollView = null;
		horizontalScrollView = null;
		super.removeObjects();
	}
	
	/**
	 * Sets the layout parameters of the object.
	 */
	@Override
	public void setLayout() {
		// Layout params are replaced only when both dimensions are present and non-null; otherwise
		// the current params stay.
		if (objectJson.get("objectWidth") != null
				&& objectJson.get("objectHeight") != null
				&& !objectJson.get("objectWidth").isJsonNull()
				&& !objectJson.get("objectHeight").isJsonNull()) {
			int objectWidth = Math.round((float) objectJson.get("objectWidth")
					.getAsInt() * objectScale);
			int objectHeight = Math.round((float) objectJson.get("objectHeight")
					.getAsInt() * objectScale);
			setLayoutParams(new LinearLayout.LayoutParams(objectWidth, objectHeight));
		}
	}
}
