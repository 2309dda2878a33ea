// Stand-in for Urban Airship's inbox message: an id, a title and whether it has been read.
package com.urbanairship.richpush;

public class RichPushMessage {
    private final String messageId;
    private final String title;
    private volatile boolean read;

    public RichPushMessage(String messageId, String title) {
        this.messageId = messageId;
        this.title = title;
    }

    @Override
    public String toString() {
        return messageId + " '" + title + "'" + (read ? " (read)" : "");
    }

    public boolean isRead() {
        return read;
    }

    public void markRead() {
        read = true;
    }
}
