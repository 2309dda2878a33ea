package com.alrefen.imcreader.renderer.objects;

import com.google.gson.annotations.SerializedName;

public class EventAction {

    @SerializedName("action")
    private String actionType;
    @SerializedName("transition")
    private String transitionType;

    private Integer transitionDelay;
    private Float transitionDuration;

    @SerializedName("uriString")
    private String uriPath;

    private int groupId;
    private int objectId;

    /**
     * URIPath Constructor
     * @param objectId to attach action to.
     * @param uriPath to store.
     */
    public EventAction(int objectId, String uriPath) {
        this.objectId = objectId;
        this.uriPath = uriPath;
    }

    /**
     * Transition constructor.
     * @param objectId of object that action is attached to.
     * @param actionType of action.
     * @param transitionType type that we are performing.
     * @param transitionDelay delay before the transition.
     * @param transitionDuration duration of the transition.
     */
    public EventAction(int objectId,
                       String actionType, String transitionType,
                       int transitionDelay, Float transitionDuration) {
        this.objectId = objectId;
        this.actionType = actionType;
        this.transitionType = transitionType;
        this.transitionDelay = transitionDelay;
        this.transitionDuration = transitionDuration;
    }

    /**
     *
     * @return Action Type.
     */
    public String getActionType() {
        return this.actionType != null ? this.actionType : "";
    }

    /**
     *
     * @return Group ID.
     */
    public int getGroupId() {
        return groupId;
    }

    /**
     *
     * @return Object ID.
     */
    public int getObjectId() {
        return objectId;
    }

    /**
     *
     * @return Transition Delay.
     */
    public int getTransitionDelay() {
        return transitionDelay;
    }

    /**
     *
     * @return Transition Duration.
     */
    public Float getTransitionDuration() {
        return transitionDuration;
    }

    /**
     *
     * @return Transition Type.
     */
    public String getTransitionType() {
        return transitionType;
    }

    /**
     *
     * @return URI Path.
     */
    public String getUriPath() {
        return uriPath;
    }

    /**
     *
     * @param uriPath URI path.
     */
    public void setUriPath(String uriPath) {
        this.uriPath = uriPath;
    }
}
