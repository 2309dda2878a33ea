// Stand-in for Urban Airship's UAirship (the push service cannot be had here): takeOff keeps the config
// and holds the push manager, the in-app messaging manager and the message inbox of this process.
package com.urbanairship;

import android.app.Application;
import android.util.Log;

import com.urbanairship.iam.InAppMessagingManager;
import com.urbanairship.push.PushManager;
import com.urbanairship.richpush.RichPushInbox;

public class UAirship {
    private static UAirship sharedAirship;

    private final AirshipConfigOptions config;
    private final PushManager pushManager = new PushManager();
    private final InAppMessagingManager inAppMessagingManager = new InAppMessagingManager();
    private final RichPushInbox inbox = new RichPushInbox();

    private UAirship(AirshipConfigOptions config) {
        this.config = config;
    }

    public static synchronized void takeOff(Application application, AirshipConfigOptions options) {
        Log.i("UALib", "takeOff, app key " + options.appKey + (options.inProduction ? " (production)" : " (development)"));
        sharedAirship = new UAirship(options);
    }

    public static synchronized UAirship shared() {
        if (sharedAirship == null) {
            throw new IllegalStateException("takeOff must be called before shared()");
        }
        return sharedAirship;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public InAppMessagingManager getInAppMessagingManager() {
        return inAppMessagingManager;
    }

    public RichPushInbox getInbox() {
        return inbox;
    }
}
