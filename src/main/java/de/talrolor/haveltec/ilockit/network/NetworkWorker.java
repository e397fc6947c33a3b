/*
 * Runs in the background to link the lock held by StartApplication.getLock() to the user's backend
 * account, and blocks until the server answers. doWork encodes the lock's long term key as Base64
 * and its auth id as hex, posts them through UseCaseDevices.setDevice, and then waits on a latch
 * that the listener counts down. On success the returned id and expiry date are written into the
 * lock, saved by DbUpdateLock and flagged in shared preferences. On an authentication failure the
 * session is renewed and the same request is sent again. The result field carries the outcome from
 * the callback thread back to doWork.
 */
package de.talrolor.haveltec.ilockit.network;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;

import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.storage.LockDatabase;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateLock;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkWorker extends Worker {

    private static final String LOG_TAG = NetworkWorker.class.getName();

    private VolleyRequestQueue queue;

    /**
     * Starts as failure, so a timeout, an exception or a non-auth error all end the work as failed
     * unless onDeviceLinked has already set success.
     */
    private Result result;

    private LockDatabase lockDatabase;

    /**
     * Counted down once the link has a final answer, so doWork can wait for it.
     */
    private final CountDownLatch answered = new CountDownLatch(1);

    public NetworkWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        result = Result.failure();
        lockDatabase = LockDatabase.getInstance(context);
        queue = VolleyRequestQueue.getInstance(StartApplication.getAppContext());
    }

    @NonNull
    @Override
    public Result doWork() {

        Lock toLink = StartApplication.getLock();

        Log.d(LOG_TAG, "doWork started");

        try {
            // A null lock makes this throw, and the catch below then returns the failure result.
            byte[] data = toLink.getLongTermKey();
            String ltk = Base64.encodeToString(data, Base64.NO_WRAP);

            UseCaseDevices useCaseDevices = new UseCaseDevices();

            useCaseDevices.registerListener(new UseCaseDevices.Listener() {
                @Override
                public void onDeviceLinked(JSONObject jsonObject) {
                    try {
                        // A missing id or expiryDate throws before anything is stored, so the lock
                        // is neither updated nor flagged as linked.
                        toLink.setLockId(jsonObject.getString("id"));
                        toLink.setExpireDate(jsonObject.getString("expiryDate"));

                        // Volley delivers on the main thread, so the database task writes the lock.
                        new DbUpdateLock().execute(toLink);
                        // The flag key is the lock name followed by _DEVICE_LINKED, so two locks
                        // with the same name share one flag.
                        SharedPreferencesManager.getInstance().save(toLink.getName() + "_DEVICE_LINKED", true);
                        result = Result.success();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result = Result.failure();
                    }
                    answered.countDown();
                }

                @Override
                public void onDevicesFetched(JSONArray jsonArray) {
                    //nothing to do
                }

                @Override
                public void onDeviceFetched(JSONArray jsonArray) {
                    //nothing to do
                }

                @Override
                public void onKeySync() {
                    //nothing to do
                }

                @Override
                public void onError(VolleyError error, int errorTries) {

                    Log.e(LOG_TAG, "NetworkWorker: onError: ", error);

                    if (error instanceof AuthFailureError) {

                        // errorTries is the count from before UseCaseDevices adds this failure, so
                        // the first failure passes 0 and the session is renewed for 0, 1 and 2,
                        // three times in all; the fourth auth failure passes 3, falls through and
                        // ends the wait.
                        if (errorTries <= 2) {
                            Session session = new Session();
                            // The value stored under TOKEN is what Session sends, whatever this
                            // variable is called; an empty string is sent when none is saved.
                            String email = SharedPreferencesManager.getInstance().load("TOKEN", "");
                            session.getSession(email);
                            // Session checks for a listener only when its response arrives, so
                            // registering right after getSession is still early enough.
                            session.registerListener(new Session.Listener() {
                                @Override
                                public void newSessionFetched() {
                                    useCaseDevices.setDevice(toLink.getName(), toLink.getUniqueGPSId(), Utils.byteArrayToHex(Base64.decode(toLink.getAuthId(), Base64.DEFAULT)), toLink.getMacAddress(), ltk,toLink.getPersCode());
                                }
                            });
                            // Returning without counting down keeps doWork waiting for the answer
                            // to the resent request.
                            return;
                        }
                    }
                    answered.countDown();
                }
            });

            // The session retry above repeats this exact call, so any change to these arguments
            // has to be made in both places.
            useCaseDevices.setDevice(toLink.getName(), toLink.getUniqueGPSId(), Utils.byteArrayToHex(Base64.decode(toLink.getAuthId(), Base64.DEFAULT)), toLink.getMacAddress(), ltk,toLink.getPersCode());

            // The answer arrives on the main thread. A session refresh that fails never answers,
            // hence the time limit.
            answered.await(2, TimeUnit.MINUTES);

        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }

        return result;
    }
}
