package de.talrolor.haveltec.ilockit.helper;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Push message topics this phone receives.
 */
public final class FirebaseHelper {

    private static final String LOG_TAG = FirebaseHelper.class.getName();

    private FirebaseHelper() {}

    public static void subscribeToTopic(final String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                Log.d(LOG_TAG, "subscribeToTopic " + topic + ": " + (task.isSuccessful() ? "done" : "failed"));
            }
        });
    }
}
