/*
 * Runs one DAO delete per list passed to execute, on a background thread. Nothing is returned and
 * no listener is told, so callers cannot learn when the rows are gone.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.network.model.Cache;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

import java.util.List;

/**
 * Deletes exactly the given cached positions, for example those just uploaded.
 */
public class DbDeleteCache extends AsyncTask<List<Cache>, Void, Void> {

    @SafeVarargs
    @Override
    protected final Void doInBackground(List<Cache>... lists) {
        for (List<Cache> cache : lists) {
            LockDatabase.getInstance(StartApplication.getAppContext()).cacheDao().deleteCache(cache);
        }
        return null;
    }
}
