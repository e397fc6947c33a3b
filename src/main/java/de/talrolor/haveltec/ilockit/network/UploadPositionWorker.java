/*
 * Uploads cached positions handed in as a JSON list under the input key data, then deletes exactly
 * those cache entries once the server confirms them. doWork rebuilds the list of Cache with Gson,
 * starts the upload through UseCasePositions and registers a listener. That listener deletes the
 * entries on success; on an authentication failure it renews the session and uploads the same list
 * again. doWork does not wait for any answer: it returns success as soon as the request is queued
 * or a JSONException is caught.
 */
package de.talrolor.haveltec.ilockit.network;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.talrolor.haveltec.ilockit.network.model.Cache;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbDeleteCache;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UploadPositionWorker extends Worker {

    private static final String LOG_TAG = UploadPositionWorker.class.getName();

    private LockDatabase lockDatabase;

    public UploadPositionWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        lockDatabase = LockDatabase.getInstance(context);
    }

    @NonNull
    @Override
    public Result doWork() {

        Data data = getInputData();
        String jsonString = data.getString("data");

        Gson gson = new Gson();
        // The TypeToken keeps the generic element type, so Gson builds Cache objects rather than
        // maps.
        java.lang.reflect.Type type = new TypeToken<List<Cache>>(){}.getType();

        List<Cache> cache = gson.fromJson(jsonString, type);

        UseCasePositions useCasePositions = new UseCasePositions();

        try {
            useCasePositions.uploadPosition(cache);

            useCasePositions.registerListener(new UseCasePositions.Listener() {
                @Override
                public void onPositionsFetched(JSONArray jsonArray) {
                    //nothing to do
                }

                @Override
                public void onPositionUploaded() {
                    Log.d(LOG_TAG, "onPositionUploaded: ");

                    DbDeleteCache dbDeleteCache = new DbDeleteCache();
                    // Deletes the same list that was sent, so positions cached after this worker
                    // started remain for a later upload.
                    dbDeleteCache.execute(cache);
                }

                @Override
                public void onError(VolleyError error, int errorTries) {

                    Log.e(LOG_TAG, "onError: ", error);

                    if (error instanceof AuthFailureError) {

                        // Renews the session and resends while errorTries is 2 or less; later auth
                        // failures and all other errors are only logged.
                        if (errorTries <= 2) {
                            Session session = new Session();
                            String token = SharedPreferencesManager.getInstance().load("TOKEN", "");
                            session.getSession(token);
                            session.registerListener(new Session.Listener() {
                                @Override
                                public void newSessionFetched() {
                                    try {
                                        useCasePositions.uploadPosition(cache);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return Result.success();
    }
}
