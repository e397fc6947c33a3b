package de.talrolor.haveltec.ilockit.tasks.database_tasks;

import android.os.AsyncTask;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.settings.keyfob.KeyFob;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;

/**
 * Stores the key fob of a lock: added when the lock has none yet, otherwise updated.
 */
public class DbAddOrUpdateKeyFob extends AsyncTask<KeyFob, Void, Void> {

    @Override
    protected Void doInBackground(KeyFob... keyFobs) {
        for (KeyFob keyFob : keyFobs) {
            LockDatabase.getInstance(StartApplication.getAppContext()).keyFobDao()
                    .checkIfKeyFobStillAddedIfYesUpdateOtherwiseAdd(keyFob, keyFob.getId());
        }
        return null;
    }
}
