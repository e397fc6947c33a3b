// Stand-in for Firebase's RemoteMessage (firebase-messaging): a push message with a data part and
// an optional notification part, read from the extras of the intent that delivers it: every
// String extra is a data entry, and a Bundle extra "notification" with "title" and "body" is the
// notification part.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    public static final String NOTIFICATION = "notification";

    private final Map<String, String> data = new HashMap<>();

    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        for (String key : extras.keySet()) {
            if (extras.get(key) instanceof String) {
                data.put(key, extras.getString(key));
            }
        }
        Bundle part = extras.getBundle(NOTIFICATION);
        notification = part == null ? null : new Notification(part.getString("title"), part.getString("body"));
    }

    public Map<String, String> getData() {
        return Collections.unmodifiableMap(data);
    }

    /**
     * Null for a data-only message.
     */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {

        private final String title;

        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
