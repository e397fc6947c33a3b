/*
 * Refreshes a lock's GPS subscription expiry from the device API. updateExpireDate checks the lock
 * and requests that device through UseCaseDevices. onDeviceFetched then reads expiryDate from the
 * first array element, stores it on the lock, writes the lock through DbUpdateExpireDate, and only
 * then reports success to the listener. Every failure, whether missing input, a JSON read error or
 * a network error, ends in onSubscriptionUpdateError. The listener is optional and is read when
 * callbacks fire, so set it before calling updateExpireDate.
 */
package de.talrolor.haveltec.ilockit.firebase;

import android.util.Log;

import com.android.volley.VolleyError;

import de.talrolor.haveltec.ilockit.network.UseCaseDevices;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdateExpireDate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UseCaseUpdateGpsSubscription {

    public static String LOG_TAG = UseCaseUpdateGpsSubscription.class.getName();

    /**
     * Use the string in the expiryDate json obj of the device api request.
     */
    public static String NEW_EXPIRE_DATE_DEBUG_VALUE = "2023-05-19T10:43:27.000+0000";
    /**
     * When true, the fixed value above replaces the expiryDate read from the response; while
     * false, the response value is used.
     */
    private static boolean IS_DEBUG = false;

    private UpdateGpsSubscriptionListener listener;

    public UseCaseUpdateGpsSubscription() {
    }

    /**
     * A null lock or a null lock id is reported through the listener as a NullPointerException,
     * and the method returns without any network request.
     */
    public void updateExpireDate(Lock lock) {
        if(lock == null) {
            if(listener != null) {
                listener.onSubscriptionUpdateError(new NullPointerException("Lock cannot be null!"));
            }
            return;
        } else if(lock.getLockId() == null) {
            if(listener != null) {
                listener.onSubscriptionUpdateError(new NullPointerException("Lock id cannot be null!"));
            }
            return;
        }

        UseCaseDevices useCaseDevices = new UseCaseDevices();
        useCaseDevices.registerListener(new UseCaseDevices.Listener() {
            @Override
            public void onDeviceFetched(JSONArray deviceJson) {
                Log.d(LOG_TAG, "onDeviceFetched: ");
                try {
                    //TODO remove debug solution
                    String newExpireDate;

                    if(IS_DEBUG) {
                        newExpireDate = NEW_EXPIRE_DATE_DEBUG_VALUE;
                    } else {
                        // An empty array, or a first element without expiryDate, throws
                        // JSONException. The catch below passes that exception on to the listener
                        // as an error.
                        newExpireDate = deviceJson.getJSONObject(0).getString("expiryDate");
                    }

                    // The lock passed in is changed in place, so the caller's own object also
                    // carries the new expiry, both before the database write and when the listener
                    // is called.
                    lock.setExpireDate(newExpireDate);

                    //update lock in local storage
                    new DbUpdateExpireDate().execute(lock);

                    Log.d(LOG_TAG, "onDevicesFetched: set new expireDate=" + newExpireDate + " for lock with id=" + lock.getLockId() + "!");

                    if(listener != null) {
                        listener.onSubscriptionUpdated(lock);
                    }

                } catch (JSONException e) {
                    Log.e(LOG_TAG, "onDeviceFetched: error on reading expire date.", e);

                    if(listener != null) {
                        listener.onSubscriptionUpdateError(e);
                    }
                }
            }

            @Override
            public void onDevicesFetched(JSONArray devicesJson) {
                Log.d(LOG_TAG, "onDevicesFetched: ");
            }

            @Override
            public void onDeviceLinked(JSONObject deviceJson) {

            }

            @Override
            public void onKeySync() {

            }



            // Network failures reach the listener as the VolleyError itself; requestCode is not
            // used.
            @Override
            public void onError(VolleyError error, int requestCode) {
                Log.e(LOG_TAG, "onError: " + error);

                if(listener != null) {
                    listener.onSubscriptionUpdateError(error);
                }
            }
        });

        useCaseDevices.getDevice(lock.getLockId());
    }

    public UpdateGpsSubscriptionListener getListener() {
        return listener;
    }

    public void setListener(UpdateGpsSubscriptionListener listener) {
        this.listener = listener;
    }

    public interface UpdateGpsSubscriptionListener {
        void onSubscriptionUpdated(Lock lock);
        void onSubscriptionUpdateError(Exception e);
    }
}
