// Stand-in for Urban Airship's notification factory: keeps the channel that push notifications go to.
package com.urbanairship.push.notifications;

public class NotificationFactory {
    private String notificationChannel;

    public String getNotificationChannel() {
        return notificationChannel;
    }

    public void setNotificationChannel(String channel) {
        notificationChannel = channel;
    }
}
