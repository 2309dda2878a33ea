/*
 * Builds an Android view for one page object described by a JSON record and a PDFPatch giving
 * scale, offset and size limits. Callers set the JSON with setObjectJson and a delegate with
 * addClickDelegate, then call initWithPatch, which installs the tap listener, reads position,
 * look, flags and actions, creates child objects and sizes the view. Child objects from "contents"
 * are added at once. Objects loaded from a separate JSON file are held through soft references and
 * attached, along with any onLoad actions, when a global layout pass calls addObjects. Tap and
 * load actions are parsed into EventAction objects and passed to the shared ObjectDelegate, and
 * removeObjects tears the tree down and drops all state.
 */
package com.alrefen.imcreader.renderer.objects;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.JsonHelper;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Map;

public class InteractiveObject extends ObjectView implements ViewTreeObserver.OnGlobalLayoutListener, Serializable {

    /**
     * Multiplying by this converts radians to degrees (180/π), since setRotation takes degrees.
     */
    private static float RADIAN_CONVERSION = 57.29578f;
    public Context context;
    protected PDFPatch patch;
    /**
     * The object's JSON record, plus the tap and load action maps copied out of it in
     * setUpStandardProperties.
     */
    protected JsonObject objectJson, onTapActionJson, onLoadActionJson;
    protected int objectId = 0;
    protected int objectGroupId = 0;
    protected String objectType;
    /**
     * Strong list of children built from "contents"; the soft list holds the same objects and is
     * the one walked to attach and remove them.
     */
    protected ArrayList<InteractiveObject> contentObjectList;
    protected ArrayList<SoftReference<InteractiveObject>> softContentList = new ArrayList<SoftReference<InteractiveObject>>();
    /**
     * Children loaded from a separate JSON file; they are attached only later, by addObjects.
     */
    protected ArrayList<InteractiveObject> nestedObjectList;
    protected ArrayList<SoftReference<InteractiveObject>> softNestedList = new ArrayList<SoftReference<InteractiveObject>>();
    protected ObjectDelegate objectDelegate;
    protected boolean isActivated = true;
    protected boolean onLoadCalled = false;
    protected boolean addedNestedObjects = false;
    protected boolean userInteractionEnabled = true;
    protected float layoutWidth = 0;
    protected float layoutHeight = 0;
    protected String friendlyName = "";
    protected String uriPath;
    /**
     * Copied from the patch in initWithPatch and applied to each size, position, border weight and
     * corner radius read from JSON.
     */
    protected float objectScale;

    public InteractiveObject(Context context) {
        super(context);
        this.context = context;
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * customOnClick reads onTapActionJson only when a tap happens, so it sees the actions that
     * setUpStandardProperties stores after this runs.
     */
    private void addHandlers() {
        if (userInteractionEnabled) getOnTapActionJson();
        setOnClickListener(new customOnClick());
    }

    /**
     * Runs on every global layout pass, so both steps are guarded: a nested child is attached only
     * if it is still reachable, visible, not already found by its id and has no parent, and onLoad
     * actions run once.
     */
    private void addObjects() {

        //Add nested objects
        if (!addedNestedObjects) {
            if (softNestedList != null && softNestedList.size() > 0) {
                for (SoftReference<InteractiveObject> ref : softNestedList) {
                    if (ref.get() != null && ref.get().isVisible() && findViewById(ref.get().objectId) == null
                            && ref.get().getParent() == null) {
                        addView(ref.get());
                        // Hands the child this object's current delegate at the time it is
                        // attached.
                        ref.get().addClickDelegate(objectDelegate);
                    }
                }
            }
        }

        //Process onLoadAction
        if (!onLoadCalled) {
            JsonObject actionJson = getOnLoadActionJson();
            if (actionJson != null && actionJson.entrySet().size() > 0) {
                Gson actionGson = new Gson();
                for (Map.Entry<String, JsonElement> entry : actionJson.entrySet()) {
                    EventAction action = actionGson.fromJson(entry.getValue(), EventAction.class);
                    if (action != null && objectDelegate != null) objectDelegate.processEventAction(action);
                }
            }
            // Set even when there were no actions or no delegate, so actions skipped for a missing
            // delegate are not retried.
            onLoadCalled = true;
        }

    }

    /**
     * Last step of removeObjects: drops the delegate, JSON, patch and all four child lists,
     * leaving the lists null rather than empty.
     */
    private void nullObjects() {

        objectDelegate = null;

        objectJson = null;

        patch = null;

        onTapActionJson = null;

        onLoadActionJson = null;

        if (contentObjectList != null) {
            contentObjectList.clear();
            contentObjectList = null;
        }

        if (softContentList != null) {
            softContentList.clear();
            softContentList = null;
        }

        if (nestedObjectList != null) {
            nestedObjectList.clear();
            nestedObjectList = null;
        }

        if (softNestedList != null) {
            softNestedList.clear();
            softNestedList = null;
        }

    }

    public void addClickDelegate(ObjectDelegate delegate) {
        objectDelegate = delegate;
    }

    /**
     * Builds children from the "contents" object and attaches them right away. The cloned patch
     * has originalLeft 0, so each child's objectLeft is measured from this object, not the page:
     * objectLeft 10 at scale 2 gives x 20 inside this view.
     */
    public void createContentObjects() {

        PDFPatch contentPatch = patch.clonePatch();
        contentPatch.originalLeft = 0;

        contentObjectList = new JsonHelper().getObjects(this.getContext(), objectJson.get("contents").getAsJsonObject(), contentPatch);

        if (contentObjectList != null && contentObjectList.size() > 0) {
            for (InteractiveObject object : contentObjectList) {
                SoftReference<InteractiveObject> ref = new SoftReference<InteractiveObject>(object);
                // Children take whatever delegate is set at this point, so addClickDelegate must
                // come before initWithPatch for taps in children to reach it.
                ref.get().addClickDelegate(objectDelegate);
                softContentList.add(ref);
                addView(ref.get());
            }
        }

    }

    /**
     * Loads children from the JSON file named by "objectJson" in the issue's download directory
     * and keeps them detached until a layout pass finds them visible. The container is hidden
     * here, which overrides any "hidden" value applied just before in setUpStandardProperties;
     * showObject reveals it.
     */
    public void createNestedObjects() {
        setVisibility(View.INVISIBLE);
        if (IssuePDF.getInstance().getIssueId() != null) {

            // Only the "/" plus file-name part has doubled slashes collapsed, so "/pages/a.json"
            // stays "/pages/a.json" rather than "//pages/a.json". Nothing loads when there is no
            // current issue id.
            String path = FileHelper.getDownloadDirectory(IssuePDF.getInstance().getIssueId().toString(), false) + ("/" + objectJson.get("objectJson").getAsString()).replace("//", "/");

            // A path with no "json" anywhere in it loads nothing.
            if (path.contains("json")) {
                if (patch != null) {
                    PDFPatch contentPatch = patch.clonePatch();
                    // This clears left as well as originalLeft, which createContentObjects also clears.
                    contentPatch.left = 0;
                    contentPatch.originalLeft = 0;
                    nestedObjectList = new JsonHelper().getObjects(this.getContext(), path, contentPatch);
                    if (nestedObjectList != null && nestedObjectList.size() > 0) {
                        for (InteractiveObject object : nestedObjectList) {
                            SoftReference<InteractiveObject> ref = new SoftReference<InteractiveObject>(object);
                            ref.get().addClickDelegate(objectDelegate);
                            softNestedList.add(ref);
                        }
                    }
                }
            }
        }

    }

    public void disableInteraction() {
        userInteractionEnabled = false;
        setClickable(false);
    }

    public void enableInteraction() {
        userInteractionEnabled = true;
        setClickable(true);
    }

    public JsonObject getOnLoadActionJson() {
        return onLoadActionJson;
    }

    public JsonObject getOnTapActionJson() {
        return onTapActionJson;
    }

    /**
     * Returns the JSON alpha when it is above zero, else 1, so an object stored fully transparent
     * still has an alpha to be shown with: 0 or a missing key gives 1f.
     */
    public Float getVisibleAlpha() {
        if (objectJson.get("alpha") != null && !objectJson.get("alpha").isJsonNull() && objectJson.get("alpha").getAsFloat() > 0) {
            return objectJson.get("alpha").getAsFloat();
        } else {
            return 1f;
        }
    }

    public void hideObject() {
        setVisibility(View.INVISIBLE);
    }

    /**
     * With a null patch, patch and objectScale keep their earlier values, so scale stays 0 unless
     * set before, and setLayout sets no layout params.
     */
    public void initWithPatch(PDFPatch _patch) {
        if (_patch != null) {
            patch = _patch;

            objectScale = patch.objectScale;

            // Prepares a Looper for the calling thread when it has none.
            if (Looper.myLooper() == null) {
                Looper.myLooper();
                Looper.prepare();
            }
        }
        // Properties must come before setLayout, because setLayout uses the scale and the JSON
        // that are read here. The handlers come first, so an object's own click listener or
        // userInteractionEnabled set up with its properties is not overwritten.
        addHandlers();
        setUpStandardProperties();
        setLayout();
    }

    public boolean isActivated() {
        return isActivated;
    }

    public boolean isVisible() {
        // Objects with no "alpha" key get alpha 0 in setUpStandardProperties and so count as not
        // visible here, which keeps addObjects from attaching them.
        return getAlpha() > 0 && getVisibility() == VISIBLE;
    }

    @Override
    public void onGlobalLayout() {
        addObjects();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The constructor already registered this listener; removing it first keeps it from being
        // registered twice on a re-attach.
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops layout callbacks while detached; onAttachedToWindow registers again.
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void removeAllViews() {
        // Children are torn down and state dropped before the views themselves are removed.
        removeObjects();
        destroyDrawingCache();
        removeAllViewsInLayout();
        super.removeAllViews();
    }

    /**
     * Detaches nested and content children, then calls nullObjects. Nested children get
     * removeObjects and removeAllViews, content children only removeAllViews, which in this class
     * also calls removeObjects. On an object already torn down, the null checks mean a second call
     * removes nothing more.
     */
    public void removeObjects() {
        //Remove nested objects
        if (nestedObjectList != null && nestedObjectList.size() > 0) {
            if (softNestedList != null && softNestedList.size() > 0) {
                for (SoftReference<InteractiveObject> ref : softNestedList) {
                    if (ref.get() != null) {
                        ref.get().removeObjects();
                        ref.get().removeAllViews();
                        removeView(ref.get());
                    }
                }
                softNestedList.clear();
            }
            nestedObjectList.clear();
        }

        if (contentObjectList != null && contentObjectList.size() > 0) {
            if (softContentList != null && softContentList.size() > 0) {
                for (SoftReference<InteractiveObject> ref : softContentList) {
                    if (ref.get() != null) {
                        ref.get().removeAllViews();
                        removeView(ref.get());
                    }
                }
                softContentList.clear();
            }
            contentObjectList.clear();
        }

        nullObjects();
    }

    public void resetView() {
    }

    public void setActivated(boolean value) {
        isActivated = value;
    }

    /**
     * Sizes the view from objectWidth and objectHeight times objectScale, capped by the patch
     * limits. Values are read as strings, so numeric text also parses. Layout params are set only
     * when there is a patch, while bringToFront always runs.
     */
    public void setLayout() {
        if (objectJson.get("objectWidth") != null && objectJson.get("objectHeight") != null
                && !objectJson.get("objectWidth").isJsonNull() && !objectJson.get("objectHeight").isJsonNull()) {
            layoutWidth = Float.valueOf(objectJson.get("objectWidth").getAsString()) * objectScale;
            layoutHeight = Float.valueOf(objectJson.get("objectHeight").getAsString()) * objectScale;

            if (patch != null) {
                // Capping reduces to the limit itself: width 400 at scale 1.5 gives 600, and with
                // maxWidth 500 it becomes 600 × 500/600 = 500. A limit of 0 or less means no cap.
                if (patch.maxWidth > 0 && layoutWidth > patch.maxWidth) {
                    layoutWidth = layoutWidth * (patch.maxWidth / layoutWidth);
                }

                if (patch.maxHeight > 0 && layoutHeight > patch.maxHeight) {
                    layoutHeight = layoutHeight * (patch.maxHeight / layoutHeight);
                }

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Math.round(layoutWidth), Math.round(layoutHeight));

                setLayoutParams(layoutParams);
            }
        }

        bringToFront();
    }

    public void setObjectJson(JsonObject json) {
        objectJson = json;
    }

    /**
     * Copies the standard fields from the JSON onto the view. An absent or JSON-null key keeps the
     * current value, except objectGroupId, which resets to 0, and alpha, which becomes 0.
     * Subclasses call this first and then read their own keys.
     */
    public void setUpStandardProperties() {

        if (objectJson.get("objectId") != null && !objectJson.get("objectId").isJsonNull()) {
            objectId = objectJson.get("objectId").getAsInt();
            // The view id is what addObjects matches with findViewById so a nested child is not
            // attached twice.
            setId(objectId);
        }

        if (objectJson.get("objectGroupId") != null && !objectJson.get("objectGroupId").isJsonNull()) {
            objectGroupId = objectJson.get("objectGroupId").getAsInt();
            setTag(objectGroupId);
        } else {
            objectGroupId = 0;
        }

        if (objectJson.get("type") != null && !objectJson.get("type").isJsonNull()) {
            objectType = objectJson.get("type").getAsString();
        }

        if (objectJson.get("rotation") != null && !objectJson.get("rotation").isJsonNull()) {
            // Rotation 1.5708 becomes about 90 degrees.
            setRotation(objectJson.get("rotation").getAsFloat() * RADIAN_CONVERSION);
        }

        if (objectJson.get("alpha") != null && !objectJson.get("alpha").isJsonNull()) {
            setAlpha(objectJson.get("alpha").getAsFloat());
        } else {
            // No alpha means fully transparent, which isVisible treats as not visible.
            setAlpha(0);
        }

        if (objectJson.get("objectLeft") != null && !objectJson.get("objectLeft").isJsonNull()) {

            if (patch != null) {
                // Only x is offset by the patch's originalLeft, and only when a patch is set; y
                // uses objectTop times scale alone.
                setX(patch.originalLeft + (objectJson.get("objectLeft").getAsFloat() * objectScale));
            }
        }

        if (objectJson.get("objectTop") != null && !objectJson.get("objectTop").isJsonNull()) {
            setY(objectJson.get("objectTop").getAsFloat() * objectScale);
        }

        if (objectJson.get("backgroundColor") != null && !objectJson.get("backgroundColor").isJsonNull()) {
            setObjectBackgroundColor(objectJson.get("backgroundColor").getAsString());
        }

        if (objectJson.get("backgroundAlpha") != null && !objectJson.get("backgroundAlpha").isJsonNull()) {
            setBackgroundAlpha(objectJson.get("backgroundAlpha").getAsFloat());
        }

        if (objectJson.get("borderColor") != null && !objectJson.get("borderColor").isJsonNull()) {
            setBorderColor(objectJson.get("borderColor").toString());
        }

        if (objectJson.get("borderWeight") != null && !objectJson.get("borderWeight").isJsonNull()) {
            setBorderWeight(objectJson.get("borderWeight").getAsFloat() * objectScale);
        }

        if (objectJson.get("borderAlpha") != null && !objectJson.get("borderAlpha").isJsonNull()) {
            setBorderAlpha(objectJson.get("borderAlpha").getAsFloat());
        }

        if (objectJson.get("cornerRadius") != null && !objectJson.get("cornerRadius").isJsonNull()) {
            setCornerRadius(objectJson.get("cornerRadius").getAsFloat() * objectScale);
        }

        if (objectJson.get("friendlyName") != null && !objectJson.get("friendlyName").isJsonNull()) {
            friendlyName = objectJson.get("friendlyName").getAsString();
        }

        if (objectJson.get("userInteractionEnabled") != null && !objectJson.get("userInteractionEnabled").isJsonNull()) {
            // 0 disables interaction and any other integer enables it; "hidden" below is read the
            // same way, with 0 meaning visible.
            if (objectJson.get("userInteractionEnabled").getAsInt() == 0) {
                disableInteraction();
            } else {
                enableInteraction();
            }
        }

        if (objectJson.get("hidden") != null && !objectJson.get("hidden").isJsonNull()) {
            if (objectJson.get("hidden").getAsInt() == 0) {
                setVisibility(VISIBLE);
            } else {
                setVisibility(View.INVISIBLE);
            }
        }

        // Empty action objects are not stored, so any earlier value stays.
        if (objectJson.get("onTap") != null && !objectJson.get("onTap").isJsonNull()
                && objectJson.get("onTap").getAsJsonObject().entrySet().size() > 0) {
            onTapActionJson = objectJson.get("onTap").getAsJsonObject();
        }

        if (objectJson.get("onLoad") != null && !objectJson.get("onLoad").isJsonNull()
                && objectJson.get("onLoad").getAsJsonObject().entrySet().size() > 0) {
            onLoadActionJson = objectJson.get("onLoad").getAsJsonObject();
        }

        // Children are built after the fields above, so this object's id, scale and patch are
        // already set when they are created.
        if (objectJson.get("contents") != null && !objectJson.get("contents").isJsonNull()
                && objectJson.get("contents").getAsJsonObject().entrySet().size() > 0) {
            createContentObjects();
        }

        if (objectJson.get("objectJson") != null && !objectJson.get("objectJson").isJsonNull() &&
                !objectJson.get("objectJson").getAsString().equals("")) {
            createNestedObjects();
        }

        if (objectJson.get("uriString") != null && !objectJson.get("uriString").isJsonNull()) {
            uriPath = objectJson.get("uriString").getAsString();
        }

    }

    /**
     * Dispatching a global layout runs addObjects at once, so nested children and onLoad actions
     * do not wait for the next layout pass.
     */
    public void showObject() {
        setVisibility(VISIBLE);
        getViewTreeObserver().dispatchOnGlobalLayout();
    }

    /**
     * Handles a tap by parsing each entry of the onTap object into an EventAction with Gson and
     * passing it to the delegate, redrawing after each. bringToFront runs once per entry even when
     * the action does not parse or there is no delegate.
     */
    public class customOnClick implements OnClickListener {
        public void onClick(View view) {

            JsonObject actionJson = getOnTapActionJson();
            if (actionJson != null && actionJson.entrySet().size() > 0) {

                Gson actionGson = new Gson();

                for (Map.Entry<String, JsonElement> entry : actionJson.entrySet()) {
                    EventAction action = actionGson.fromJson(entry.getValue(), EventAction.class);
                    if (action != null) {
                        if (objectDelegate != null) {
                            objectDelegate.processEventAction(action);
                            invalidate();
                        }
                    }
                    bringToFront();
                }

            }

        }
    }

}
