// Stand-in for Urban Airship's in-app messaging manager: keeps whether in-app messages are paused.
package com.urbanairship.iam;

public class InAppMessagingManager {
    private volatile boolean paused;

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
