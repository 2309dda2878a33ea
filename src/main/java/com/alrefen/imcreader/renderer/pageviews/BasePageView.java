/*
 * Manages one page's layout and its layer of interactive objects. setupView finds the two
 * containers and sizes them from the screen and the page size that IssuePDF reports for page and
 * position. Showing the interactive layer parses the page's object JSON through JsonHelper, adds
 * each object to objectContainer and registers this page as its click delegate; hiding cancels any
 * load task and removes the objects again. processEventAction maps each action type string to
 * fading a single object or a tagged group in or out, or to opening a URI. The objectsLoaded flag,
 * shared by addObjects and removeObjects, keeps a page from being filled twice.
 */
package com.alrefen.imcreader.renderer.pageviews;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import com.alrefen.imcreader.R;
import com.alrefen.imcreader.renderer.ClickDelegate;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.renderer.RendererActivity;
import com.alrefen.imcreader.renderer.objects.EventAction;
import com.alrefen.imcreader.renderer.objects.InteractiveObject;
import com.alrefen.imcreader.renderer.objects.ObjectDelegate;
import com.alrefen.imcreader.util.JsonHelper;
import com.alrefen.imcreader.util.SupportUtilities;
import com.alrefen.imcreader.util.URIHelper;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class BasePageView implements ObjectDelegate, ClickDelegate
{
    /**
     * Root view inflated in the constructor; cleanUp sets it to null, and getView then returns
     * null.
     */
    protected View view;
    protected RelativeLayout interactiveContainer;
    protected RelativeLayout objectContainer;

    /**
     * Both values are passed with every IssuePDF lookup for size, object presence and JSON path;
     * setPage sets them.
     */
    public int page;  //Page Number
    public int position; //Page array position

    /**
     * When true, showInteractiveLayer and hideInteractiveLayer return at once; nothing in this
     * class changes it from false.
     */
    protected boolean rotatePage = false;

    protected RendererActivity rendererActivity;

    /**
     * cancelRunningTask cancels it while pending or running and then drops the reference.
     */
    protected AsyncTask<Void, Void, ArrayList<InteractiveObject>> loadObjectsTask;
    /**
     * Set as soon as addObjects passes its guard, even when the page has no objects, so repeated
     * show calls do nothing until removeObjects resets it.
     */
    protected boolean objectsLoaded = false;

    /**
     * Objects added to objectContainer, kept so removeObjects can detach them; null if JsonHelper
     * returned null.
     */
    protected ArrayList<InteractiveObject> nestedObjectList;


    protected int currentPage = 0;

    /**
     * Inflates the layout from getViewLayoutId without attaching it to container and casts the
     * activity to RendererActivity, so any other Activity type throws ClassCastException here. The
     * containers stay null until setupView is called.
     */
    public BasePageView(Activity activity, LayoutInflater inflater, ViewGroup container, int currentPage)
    {
        this.view = inflater.inflate(this.getViewLayoutId(), container, false);
        this.view.setId(this.page);

        this.currentPage = currentPage;

        this.rendererActivity = (RendererActivity)activity;
    }

    /**
     * Subclasses can override this to inflate another layout; it is called from the constructor,
     * before any subclass fields are initialized.
     */
    protected int getViewLayoutId()
    {
        return R.layout.single_page_fragment;
    }

    /**
     * Call after setPage, because setViewLayoutParameters reads page and position to get the page
     * size.
     */
    protected void setupView()
    {
        this.interactiveContainer = ( RelativeLayout ) this.view.findViewById( R.id.interactiveContainer );
        this.objectContainer = ( RelativeLayout ) this.view.findViewById( R.id.objectContainer );

        this.setViewLayoutParameters();
    }

    /**
     * Releases the objects, both containers and the root view and sets them to null; afterwards
     * addObjects and setViewLayoutParameters skip their container work.
     */
    public void cleanUp()
    {
        // Destroy any memory intensive objects
        if ( this.objectContainer != null)
        {
            // Runs while objectContainer is still set, so each object can be detached from it.
            this.removeObjects();
            this.objectContainer.invalidate();
            this.objectContainer.destroyDrawingCache();
            this.objectContainer.removeAllViewsInLayout();
            this.objectContainer.removeAllViews();
            this.objectContainer = null;
        }

        if ( this.interactiveContainer != null)
        {
            this.interactiveContainer.invalidate();
            this.interactiveContainer.destroyDrawingCache();
            this.interactiveContainer.removeAllViewsInLayout();
            this.interactiveContainer.removeAllViews();
            this.interactiveContainer = null;
        }

        if ( this.view != null)
        {
            this.view.clearFocus();
            this.view.destroyDrawingCache();
            this.view = null;
        }

        // Only a request; the VM may ignore it.
        System.gc();
    }

    // Fit the containers to the screen, keeping the page aspect ratio
    protected void setViewLayoutParameters()
    {
        if ( this.rendererActivity == null )
            return;

        int tempWidth = SupportUtilities.getScreenWidth( this.rendererActivity );
        int tempHeight = SupportUtilities.getScreenHeight( this.rendererActivity );

        float width = IssuePDF.getInstance().getWidth( page, this.position );
        float height = IssuePDF.getInstance().getHeight( page, this.position );

        float widthBounds = tempWidth / width;
        float heightBounds = tempHeight / height;

        // Picks the smaller factor so the page fits both ways: for a 1080x1920 screen and a
        // 600x800 page, widthBounds is 1.8 and heightBounds 2.4, so 1.8 gives a 1080x1440 target.
        float conversionRatio = Math.min ( widthBounds, heightBounds );

        float targetWidth = width * conversionRatio;
        float targetHeight = height * conversionRatio;

        // Leaves the existing layout params untouched when the computed size is not positive.
        if ( targetWidth <= 0 || targetHeight <= 0 )
            return;

        RelativeLayout.LayoutParams params;

        if ( this.interactiveContainer != null )
        {
            params = ( RelativeLayout.LayoutParams ) this.interactiveContainer.getLayoutParams();
            // Only existing params are changed; a container without layout params keeps its size.
            if ( params != null )
            {
                // The cast truncates, so 1440.7 becomes 1440.
                params.width = ( int ) targetWidth;
                params.height = ( int ) targetHeight;
                this.interactiveContainer.setLayoutParams( params );
            }
        }

        if ( this.objectContainer != null )
        {
            params = ( RelativeLayout.LayoutParams ) this.objectContainer.getLayoutParams();
            if ( params != null )
            {
                params.width = ( int ) targetWidth;
                params.height = ( int ) targetHeight;
                this.objectContainer.setLayoutParams( params );
            }
        }
    }

    // Set the position and page numbers
    public void setPage( int _page, int _position)
    {
        // Only stores the values; the containers are not resized until setViewLayoutParameters
        // runs again.
        this.page = _page;
        this.position = _position;
    }

    // ClickDelegate Methods
    @Override
    public void showInteractiveLayer()
    {
        if (rotatePage) return;

        // A fresh default PDFPatch; addObjects fills in its position and objectScale.
        this.addObjects(new PDFPatch());
    }

    @Override
    public void hideInteractiveLayer()
    {
        if (rotatePage) return;

        // Any load task is cancelled before the objects already added are removed.
        this.cancelRunningTask();
        this.removeObjects();
    }

    public void cancelRunningTask()
    {
        if ( this.loadObjectsTask != null )
        {
            // A finished task is not cancelled, but the reference is dropped in every case.
            if ( this.loadObjectsTask.getStatus() == AsyncTask.Status.RUNNING || this.loadObjectsTask.getStatus() == AsyncTask.Status.PENDING )
                this.loadObjectsTask.cancel( true );

            this.loadObjectsTask = null;
        }
    }

    public void addObjects( PDFPatch patch )
    {
        // Returns when objects are already in place or after cleanUp has set the container to
        // null.
        if ( this.objectsLoaded || this.objectContainer == null )
            return;

        this.objectsLoaded = true;

        // Objects load only for manifest issues whose page reports objects; otherwise
        // objectsLoaded stays true with nothing added.
        if ( IssuePDF.getInstance().getIssue().isManifest() && IssuePDF.getInstance().hasObjects( this.page, this.position ))
        {
            patch.position = this.position;

            if ( patch != null && this.objectContainer != null )
            {
                // objectScale maps JSON coordinates to on-screen pixels: a container laid out at
                // 1080 px for a 600-unit-wide page with patch.scale 1 gives 1.8. getWidth returns
                // 0 before layout, which gives a scale of 0.
                int targetWidth = this.objectContainer.getWidth();
                float sourceWidth = IssuePDF.getInstance().getWidth( this.page, this.position );

                // Scale for json objects
                patch.objectScale = ( targetWidth / sourceWidth ) * patch.scale;
            }

            // Parsed synchronously on the calling thread; the list is kept so removeObjects can
            // find the same objects.
            final ArrayList<InteractiveObject> objects = new JsonHelper().getObjects( this.rendererActivity, IssuePDF.getInstance().getObjectJsonPathForPage( this.page, this.position ), patch );
            this.nestedObjectList = objects;

            if ( objects != null )
            {
                for(InteractiveObject io : objects)
                {
                    if ( io != null )
                    {
                        io.addClickDelegate(this);
                        this.objectContainer.addView(io);
                    }
                }
            }
        }
    }

    /**
     * Detaches the entries in nestedObjectList from the container, then clears nestedObjectList.
     * objectsLoaded is reset every time, so the layer can be loaded again.
     */
    public void removeObjects()
    {
        if ( this.nestedObjectList != null && this.nestedObjectList.size() > 0 )
        {
            for(InteractiveObject io : this.nestedObjectList)
            {
                if(io != null)
                {
                    // Beyond detaching, each object's own nested objects and child views are
                    // removed and its drawing cache freed.
                    if(this.objectContainer != null) this.objectContainer.removeView(io);
                    io.removeObjects();
                    io.removeAllViews();
                    io.destroyDrawingCache();
                }
            }

            this.nestedObjectList.clear();
        }

        this.objectsLoaded = false;
    }

    // ObjectDelegate Methods
    @Override
    public void processEventAction(EventAction action)
    {
        // Action types are first mapped to numbers and then dispatched; an unknown type leaves -1
        // and matches no case, so it does nothing. A null type makes the string switch throw
        // NullPointerException.
        int actionInt = -1;
        final String thisAction =  action.getActionType();
        switch(thisAction)
        {
            case "showObject":
                actionInt = 0;
                break;
            case "hideObject":
                actionInt = 1;
                break;
            case "showGroup":
                actionInt = 2;
                break;
            case "hideGroup":
                actionInt = 3;
                break;
            case "showObjectHideGroup":
                actionInt = 4;
                break;
            case "uriString" :
                actionInt = 5;
                break;
            // Recognised but mapped to case 6, which does nothing.
            case "transitionDuration" :
                actionInt = 6;
                break;
        }

        switch(actionInt)
        {
            case 0:
                this.showObject( action );
                break;
            case 1:
                this.hideObject( action );
                break;
            case 2:
                this.showGroup( action );
                break;
            case 3:
                this.hideGroup( action );
                break;
            case 4:
                // The group is hidden first and the object shown after, so an object that belongs
                // to that group ends up visible.
                this.hideGroup( action );
                this.showObject( action );
                break;
            case 5:
                this.navigateAction( action );
                break;
            case 6:
                break;
        }
    }

    protected void showObject( EventAction action )
    {
        // Looks the id up only inside objectContainer; the cast throws ClassCastException if that
        // id belongs to a view of another type.
        final SoftReference<InteractiveObject> object = new SoftReference<>(  (InteractiveObject) this.objectContainer.findViewById( action.getObjectId() ));

        if ( object.get() != null )
        {
            AlphaAnimation fadeIn = new AlphaAnimation( 0.0f, object.get().getVisibleAlpha() );
            // Duration is in seconds: 0.5 becomes 500 ms, and fractions of a millisecond are
            // dropped.
            fadeIn.setDuration( (long)(action.getTransitionDuration()*1000) );

            object.get().showObject();
            object.get().startAnimation( fadeIn );
        }
    }

    protected void hideObject( EventAction action )
    {
        final SoftReference<InteractiveObject> object = new SoftReference<>(  (InteractiveObject) this.objectContainer.findViewById( action.getObjectId() ));

        // Objects that are already hidden are skipped, so no fade-out plays for them.
        if ( object.get() != null && object.get().isVisible() )
        {
            AlphaAnimation fadeOut = new AlphaAnimation( object.get().getVisibleAlpha(), 0.0f );
            fadeOut.setDuration( (long)(action.getTransitionDuration()*1000) );

            object.get().startAnimation( fadeOut );
            object.get().hideObject();

            for( int i = 0; i < object.get().getChildCount(); i++ )
            {
            }

        }
    }

    protected void showGroup( final EventAction action )
    {
        // Entries whose reference is null or cleared, or which are not InteractiveObjects, are
        // skipped.
        final ArrayList<SoftReference<View>> views = SupportUtilities.findViewsByTag( this.objectContainer, action.getGroupId() );

        for ( SoftReference<View> view : views )
        {
            if ( view != null && view.get() != null && view.get() instanceof InteractiveObject )
            {
                AlphaAnimation fadeIn = new AlphaAnimation( 0.0f, ( ( InteractiveObject ) view.get() ).getVisibleAlpha() );
                fadeIn.setDuration( ( long ) ( action.getTransitionDuration() * 1000 ) );

                ( ( InteractiveObject ) view.get() ).showObject();
                view.get().startAnimation( fadeIn );
            }
        }
    }

    protected void hideGroup( EventAction action )
    {
        final ArrayList<SoftReference<View>> views = SupportUtilities.findViewsByTag( this.objectContainer, action.getGroupId() );

        for ( SoftReference<View> view : views )
        {
            if ( view != null && view.get() != null && view.get() instanceof InteractiveObject )
            {
                // Only visible members fade out; here hideObject runs before the animation starts,
                // the reverse of hideObject(EventAction).
                if ( ( ( InteractiveObject ) view.get() ).isVisible() )
                {
                    AlphaAnimation fadeOut = new AlphaAnimation( ( ( InteractiveObject ) view.get() ).getVisibleAlpha(), 0.0f );
                    fadeOut.setDuration( ( long ) ( action.getTransitionDuration() * 1000 ) );

                    ( ( InteractiveObject ) view.get() ).hideObject();
                    view.get().startAnimation( fadeOut );
                }
            }
        }
    }

    protected void navigateAction( EventAction action )
    {
        // URIHelper receives the action's URI path and the activity and decides what to open.
        URIHelper.getInstance().processURIStream( action.getUriPath(), this.rendererActivity );
    }

    // Access methods
    public View getView()
    {
        // Null after cleanUp.
        return view;
    }
}
