/*
 * Uploads the nickname of each stored GPS lock to the server as its label and records in shared
 * preferences whether that migration worked. migrateNicknames starts a database task that calls
 * back onGetGPSLockList with the locks. Each lock that has a nickname gets its own UseCaseSync,
 * whose listener fetches a new session and resends after authentication errors. The
 * IS_LABEL_MIGRATION_DONE flag is saved as true as labels are sent, and a failure that is not
 * retried sets it back to false.
 */
package de.talrolor.haveltec.ilockit.network;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;

import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbGetAllGPSLocks;

import java.util.List;

public class UseCaseNicknameMigration implements DbGetAllGPSLocks.DatabaseListener
{
    private static final String          LOG_TAG = UseCaseNicknameMigration.class.getName();
    private              SharedPreferencesManager sharedPreferencesManager;

    public void migrateNicknames(){
        // The manager is fetched before the query starts because the callbacks below save to it.
        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        new DbGetAllGPSLocks(this).execute();
    }

    @Override
    public void onGetGPSLockList(List<Lock> gpsLocks)
    {

        // A null list ends the migration without writing the flag.
        if(gpsLocks==null)
            return;
        // locks without a label are skipped
        for (final Lock lock : gpsLocks)
        {
            final String label = lock.getNickName();
            if(label!= null && !label.equals("")){
                final UseCaseSync useCaseSync = new UseCaseSync();
                useCaseSync.registerListener(new UseCaseSync.Listener()
                {
                    @Override
                    public void onError(VolleyError error, int errorTries)
                    {
                        Log.d(LOG_TAG, "onError: " + error);
                        // retry with new session on authentication failure
                        if (error instanceof AuthFailureError && errorTries <= 2)
                        {
                            String token = SharedPreferencesManager.getInstance().load("TOKEN", "");
                            Session session = new Session();
                            // The stored TOKEN is exchanged for a new session; the resend happens
                            // only once newSessionFetched is called.
                            session.getSession(token);
                            session.registerListener(new Session.Listener(){

                                @Override
                                public void newSessionFetched()
                                {
                                    // retry sending label again
                                    useCaseSync.putLabel(lock);

                               }
                            });
                        }
                        else
                        {
                            Log.e(LOG_TAG, "onError: label migration of lock "+lock.getLockId()+" failed!");
                            sharedPreferencesManager.save("IS_LABEL_MIGRATION_DONE", false);
                        }
                    }
                    @Override
                    public void onNickNameSynchronized()
                    {

                    }

                    @Override
                    public void onSettingsSynchronized()
                    {

                    }
                    @Override
                    public void onColorCodeSynchronized()
                    {

                    }
                });
                // Saved before the request is queued, so a failure reported later for this or any
                // other lock overwrites it with false.
                sharedPreferencesManager.save("IS_LABEL_MIGRATION_DONE", true);
                useCaseSync.putLabel(lock);
                Log.d(LOG_TAG, "migrated label "+label);

            }
        }




    }
}
