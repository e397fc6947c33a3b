/*
 * Runs one key fob DAO update per argument on a background thread, in argument order. With no
 * arguments nothing is written, and no callback reports completion.
 */
package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

/**
 * Writes a key fob back to its stored row.
 */
public class DbUpdateKeyFob extends AsyncTask<KeyFob, Void, Void> {

    @Override
    protected Void doInBackground(KeyFob... keyFobs) {
        for (KeyFob keyFob : keyFobs) {
            LockDatabase.getInstance(StartApplication.getAppContext()).keyFobDao().updateKeyFob(keyFob);
        }
        return null;
    }
}
