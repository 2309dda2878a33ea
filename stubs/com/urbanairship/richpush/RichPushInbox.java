// Stand-in for Urban Airship's message inbox (the Airship message service cannot be had here): keeps the
// messages delivered to this device with their read state and tells its listeners, on the main thread,
// whenever the inbox changes. The inbox screen is not part of the stand-in: opening it reads every message.
package com.urbanairship.richpush;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RichPushInbox {
    public interface Listener {
        void onInboxUpdated();
    }

    private final List<RichPushMessage> messages = new ArrayList<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public synchronized List<RichPushMessage> getUnreadMessages() {
        List<RichPushMessage> unread = new ArrayList<>();
        for (RichPushMessage message : messages) {
            if (!message.isRead()) {
                unread.add(message);
            }
        }
        return unread;
    }

    /** Where a message sent to this device by the message service lands. */
    public void deliverMessage(RichPushMessage message) {
        synchronized (this) {
            messages.add(message);
        }
        notifyListeners();
    }

    public void startInboxActivity() {
        synchronized (this) {
            Log.i("UALib", "Inbox opened with " + messages.size() + " messages");
            for (RichPushMessage message : messages) {
                message.markRead();
            }
        }
        notifyListeners();
    }

    private void notifyListeners() {
        mainHandler.post(() -> {
            for (Listener listener : listeners) {
                listener.onInboxUpdated();
            }
        });
    }
}
