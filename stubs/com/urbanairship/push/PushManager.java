// Stand-in for Urban Airship's PushManager: keeps the notification opt-in, the device tags and the
// notification factory. With no Airship service there is no channel registration, so the channel id is null.
package com.urbanairship.push;

import com.urbanairship.push.notifications.NotificationFactory;

import java.util.HashSet;
import java.util.Set;

public class PushManager {
    private boolean userNotificationsEnabled;
    private final Set<String> tags = new HashSet<>();
    private final NotificationFactory notificationFactory = new NotificationFactory();

    public synchronized boolean getUserNotificationsEnabled() {
        return userNotificationsEnabled;
    }

    public synchronized void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }

    public String getChannelId() {
        return null;
    }

    public NotificationFactory getNotificationFactory() {
        return notificationFactory;
    }

    /** A copy: changes count once given back to setTags. */
    public synchronized Set<String> getTags() {
        return new HashSet<>(tags);
    }

    public synchronized void setTags(Set<String> newTags) {
        tags.clear();
        tags.addAll(newTags);
    }
}
