/*
 * A RelativeLayout that hosts an interface overlay of interactive objects chosen by an interface
 * id. setupViewWithId clears earlier content, sizes the view to a 1024x768 or 768x1024 frame
 * scaled to the screen and centred in its parent, then starts a LoadObjectsTask on the thread
 * pool. The task parses the interface's JSON in the background and, on the UI thread, adds each
 * object as a child, registers this view as its click delegate and records it in nestedObjectList
 * and softObjectList. processEventAction fades objects or tagged groups in or out, or opens a URI.
 */
package com.alrefen.imcreader.renderer.pageviews;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.renderer.objects.EventAction;
import com.alrefen.imcreader.renderer.objects.InteractiveObject;
import com.alrefen.imcreader.renderer.objects.ObjectDelegate;
import com.alrefen.imcreader.util.JsonHelper;
import com.alrefen.imcreader.util.SupportUtilities;
import com.alrefen.imcreader.util.URIHelper;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class CustomInterfaceView extends RelativeLayout implements ObjectDelegate
{
    /**
     * Set only by setupViewWithId, after cleanUp has run.
     */
    private String interfaceId;

    /**
     * Most recent load task; cancelRunningTask cancels it and drops the reference.
     */
    private AsyncTask<Void, Void, ArrayList<InteractiveObject>> loadObjectsTask;

    /**
     * Replaced by the task result in onPostExecute; removeObjectsFromView acts only while it is
     * non-empty.
     */
    private ArrayList<InteractiveObject> nestedObjectList = new ArrayList<>();
    /**
     * Soft references to the objects added as children; removal detaches those still reachable,
     * and onPostExecute appends to the list without clearing it.
     */
    private ArrayList<SoftReference<InteractiveObject>> softObjectList = new ArrayList<>();

    private int width;
    private int height;
    /**
     * Factor that fits the reference frame in width and height to the screen.
     */
    private float scale;

    public CustomInterfaceView(Context context)
    {
        super(context);
    }

    public CustomInterfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomInterfaceView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A null or empty id only clears the view; any other id replaces the current interface. Call
     * on the UI thread, since layout params change and an AsyncTask is started here. scale must be
     * computed before the view is resized and the patch is built.
     */
    public void setupViewWithId(String id)
    {
        if (id == null)
        {
            cleanUp();
            return;
        }
        if (id.isEmpty())
        {
            cleanUp();
            return;
        }

        // Cancels any earlier load and removes its objects before the new id is stored.
        cleanUp();

        interfaceId = id;

        calculateViewDimensions();

        adjustViewDimensions();

        addObjectsToView();
    }

    private void calculateViewDimensions()
    {
        // Fixed 4:3 reference size, scaled to fit the screen
        if (SupportUtilities.isLandscape(getContext()))
        {
            width = 1024;
            height = 768;
        }
        else
        {
            width = 768;
            height = 1024;
        }

        float ratio = (float) SupportUtilities.getScreenWidth(getContext()) / width;

        // Width is fitted first and height only when it would overflow: on a 1920x1080 landscape
        // screen, 1920/1024 gives 1.875, 768*1.875 = 1440 exceeds 1080, so scale becomes 1080/768
        // = 1.40625.
        if (height * ratio > SupportUtilities.getScreenHeight(getContext()))
        {
            ratio = (float) SupportUtilities.getScreenHeight(getContext()) / height;
        }

        scale = ratio;
    }

    private void adjustViewDimensions()
    {
        // Rounded scaled size, centred in the parent: 1024x768 at 1.40625 gives 1440x1080. Any
        // params set before, such as from XML, are replaced.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Math.round(width * scale), Math.round(height * scale));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(params);
    }

    private void addObjectsToView()
    {
        PDFPatch patch = new PDFPatch();
        // Patch and PDF sizes are both the scaled frame, and objectScale is set straight to scale
        // instead of being derived from the view width.
        patch.pdfWidth = patch.patchWidth = Math.round(width * scale);
        patch.pdfHeight = patch.patchHeight = Math.round(height * scale);
        patch.objectScale = scale;

        // The task gets this view through a SoftReference and uses it as the click delegate.
        SoftReference<CustomInterfaceView> temp = new SoftReference<>(this);

        // THREAD_POOL_EXECUTOR lets loads run in parallel instead of queueing on the serial
        // default executor.
        loadObjectsTask = new LoadObjectsTask(temp, patch).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void removeObjectsFromView()
    {
        if (nestedObjectList != null && nestedObjectList.size() > 0)
        {
            if (softObjectList != null && softObjectList.size() > 0)
            {
                for (SoftReference<InteractiveObject> io : softObjectList)
                {
                    if (io.get() != null)
                    {
                        // Cleared referents are skipped, so those objects are not detached here.
                        removeView(io.get());
                        io.get().removeObjects();
                        io.get().removeAllViews();
                        io.get().destroyDrawingCache();
                    }
                }

                softObjectList.clear();
            }

            nestedObjectList.clear();
        }
    }

    public void cancelRunningTask()
    {
        if (loadObjectsTask != null)
        {
            // A finished task is not cancelled, but the reference is dropped in every case.
            if (loadObjectsTask.getStatus() == AsyncTask.Status.RUNNING || loadObjectsTask.getStatus() == AsyncTask.Status.PENDING)
                loadObjectsTask.cancel(true);

            loadObjectsTask = null;
        }
    }

    public void cleanUp()
    {
        // Cancelling first means a cancelled task's onPostExecute never runs, since AsyncTask
        // calls onCancelled instead, so it cannot add objects after they are removed.
        cancelRunningTask();
        removeObjectsFromView();
    }

    // ObjectDelegate Methods
    @Override
    public void processEventAction(EventAction action)
    {
        // A null type throws NullPointerException from equals; unknown types, transitionDuration
        // among them, do nothing.
        if (action.getActionType().equals("showObject"))
        {
            showObject(action);
        }
        else if (action.getActionType().equals("hideObject"))
        {
            hideObject(action);
        }
        else if (action.getActionType().equals("showGroup"))
        {
            showGroup(action);
        }
        else if (action.getActionType().equals("hideGroup"))
        {
            hideGroup(action);

        }
        else if (action.getActionType().equals("showObjectHideGroup"))
        {
            // The group is hidden before the object is shown, so the object stays visible if it is
            // part of that group.
            hideGroup(action);
            showObject(action);
        }
        else if (action.getActionType().equals("uriString"))
        {
            navigateAction(action);
        }
    }

    private void showObject(EventAction action)
    {
        // Searches this view's hierarchy by id; a view of another type under that id throws
        // ClassCastException.
        final SoftReference<InteractiveObject> object = new SoftReference<>((InteractiveObject) findViewById(action.getObjectId()));

        if (object.get() != null)
        {
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, object.get().getVisibleAlpha());
            // Seconds to milliseconds: 0.25 becomes 250.
            fadeIn.setDuration((long) (action.getTransitionDuration() * 1000));

            object.get().showObject();
            object.get().startAnimation(fadeIn);
        }
    }

    private void hideObject(EventAction action)
    {
        final SoftReference<InteractiveObject> object = new SoftReference<>((InteractiveObject) findViewById(action.getObjectId()));

        if (object.get() != null && object.get().isVisible())
        {
            AlphaAnimation fadeOut = new AlphaAnimation(object.get().getVisibleAlpha(), 0.0f);
            fadeOut.setDuration((long) (action.getTransitionDuration() * 1000));

            object.get().startAnimation(fadeOut);
            object.get().hideObject();
        }
    }

    private void showGroup(final EventAction action)
    {
        // Views found by tag under this view; only InteractiveObjects among them are shown.
        final ArrayList<SoftReference<View>> views = SupportUtilities.findViewsByTag(this, action.getGroupId());

        for (SoftReference<View> view : views)
        {
            if (view != null && view.get() != null && view.get() instanceof InteractiveObject)
            {
                AlphaAnimation fadeIn = new AlphaAnimation(0.0f, ((InteractiveObject) view.get()).getVisibleAlpha());
                fadeIn.setDuration((long) (action.getTransitionDuration() * 1000));

                ((InteractiveObject) view.get()).showObject();
                view.get().startAnimation(fadeIn);
            }
        }
    }

    private void hideGroup(EventAction action)
    {
        final ArrayList<SoftReference<View>> views = SupportUtilities.findViewsByTag(this, action.getGroupId());

        for (SoftReference<View> view : views)
        {
            if (view != null && view.get() != null && view.get() instanceof InteractiveObject)
            {
                // Only visible members fade out; hideObject runs before the animation starts.
                if (((InteractiveObject) view.get()).isVisible())
                {
                    AlphaAnimation fadeOut = new AlphaAnimation(((InteractiveObject) view.get()).getVisibleAlpha(), 0.0f);
                    fadeOut.setDuration((long) (action.getTransitionDuration() * 1000));

                    ((InteractiveObject) view.get()).hideObject();
                    view.get().startAnimation(fadeOut);
                }
            }
        }
    }

    private void navigateAction(EventAction action)
    {
        // The view's context must be an Activity, or the cast throws ClassCastException.
        URIHelper.getInstance().processURIStream(action.getUriPath(), (Activity) this.getContext());

    }

    /**
     * As an inner class it uses the enclosing view's getContext, nestedObjectList, softObjectList
     * and addView directly; the SoftReference only supplies the click delegate.
     */
    private class LoadObjectsTask extends AsyncTask<Void, Void, ArrayList<InteractiveObject>>
    {
        private SoftReference<CustomInterfaceView> customInterface;
        private PDFPatch patch;
        private final String taskInterfaceId = interfaceId;

        public LoadObjectsTask(SoftReference<CustomInterfaceView> customInterface, PDFPatch patch)
        {
            this.customInterface = customInterface;
            this.patch = patch;
        }

        /**
         * Runs on a pool thread, so JSON parsing and object construction stay off the UI thread.
         */
        @Override
        protected ArrayList<InteractiveObject> doInBackground(Void... params)
        {
            // interfaceId is captured from the enclosing view when the task is created.
            return new JsonHelper().getObjects(getContext(), IssuePDF.getInstance().getObjectJsonPathForInterface(taskInterfaceId), patch);
        }

        @Override
        protected void onPostExecute(ArrayList<InteractiveObject> interactiveObjects)
        {
            // Runs on the UI thread after a normal finish; a null result leaves nestedObjectList
            // null and adds nothing.
            nestedObjectList = interactiveObjects;

            if (nestedObjectList != null)
            {
                for (InteractiveObject o : nestedObjectList)
                {
                    if (o != null)
                    {
                        SoftReference<InteractiveObject> temp = new SoftReference<>(o);
                        softObjectList.add(temp);
                        temp.get().addClickDelegate(customInterface.get());

                        // Each object becomes a direct child of this view, where findViewById and
                        // the tag search later find it.
                        addView(temp.get());
                    }
                }
            }
        }
    }
}
