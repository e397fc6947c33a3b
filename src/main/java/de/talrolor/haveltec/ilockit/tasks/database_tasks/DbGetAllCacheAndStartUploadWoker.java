/*
 * Reads every cached position on a background thread. When there is at least one, it serializes
 * the list with Gson and enqueues a one-time WorkManager job for UploadPositionWorker with the
 * JSON string as input. The same list is then returned and passed to the listener on the main
 * thread, whether or not an upload was queued. The cached rows are not removed here.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.Gson;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.network.UploadPositionWorker;
import de.talrolor.haveltec.ilockit.network.model.Cache;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

import java.util.List;

/**
 * Reads all cached positions, hands them to UploadPositionWorker as JSON under the "data" key and
 * reports them to the listener. With an empty cache no upload is started.
 */
public class DbGetAllCacheAndStartUploadWoker extends AsyncTask<Void, Void, List<Cache>> {

    private static final String LOG_TAG = DbGetAllCacheAndStartUploadWoker.class.getName();

    private final DatabaseListener listener;

    public DbGetAllCacheAndStartUploadWoker(DatabaseListener listener) {
        this.listener = listener;
    }

    @Override
    protected List<Cache> doInBackground(Void... voids) {
        List<Cache> cache = LockDatabase.getInstance(StartApplication.getAppContext()).cacheDao().getCache();
        if (!cache.isEmpty()) {
            Log.d(LOG_TAG, "doInBackground: start upload of " + cache.size() + " cached positions");
            // Worker input Data holds only simple values, so the whole list is turned into one
            // JSON array string.
            Data data = new Data.Builder().putString("data", new Gson().toJson(cache)).build();
            OneTimeWorkRequest uploadRequest = new OneTimeWorkRequest.Builder(UploadPositionWorker.class)
                    .setInputData(data)
                    .build();
            // Enqueuing only schedules the job. The upload runs later under WorkManager, possibly
            // after this task has already finished.
            WorkManager.getInstance(StartApplication.getAppContext()).enqueue(uploadRequest);
        }
        return cache;
    }

    @Override
    protected void onPostExecute(List<Cache> cache) {
        listener.onCompleted(cache);
    }

    public interface DatabaseListener {
        void onCompleted(List<Cache> cache);
    }
}
