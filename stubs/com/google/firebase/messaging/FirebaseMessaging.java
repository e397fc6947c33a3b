// Stand-in for Firebase's FirebaseMessaging (firebase-messaging): records the topics the app
// subscribes to, so tests can read them; nothing is sent anywhere.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final String LOG_TAG = FirebaseMessaging.class.getName();

    private static FirebaseMessaging instance;

    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        Log.d(LOG_TAG, "subscribeToTopic: " + topic);
        return Tasks.forResult(null);
    }

    /**
     * The topics subscribed so far in this process, in the order of their first subscription.
     */
    public Set<String> getTopics() {
        synchronized (topics) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(topics));
        }
    }
}
