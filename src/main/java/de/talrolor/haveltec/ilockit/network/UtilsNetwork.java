/*
 * Turns a Volley error into a message for display, using the server's localized text when the
 * error body is JSON.
 */
package de.talrolor.haveltec.ilockit.network;

import com.android.volley.VolleyError;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UtilsNetwork
{
   private static final String LOG_TAG = "NETWORK_UTILS";

    /**
     * Returns null when the error has no response or no data. For a German default locale it
     * returns content_DE, and otherwise content_EN. If the body is not JSON, or lacks that field,
     * the raw body decoded with the platform charset is returned instead.
     */
    public static String parseVolleyError(VolleyError error){
        String result = null;
        if(error.networkResponse != null && error.networkResponse.data!=null){
            try
            {
                result = new String(error.networkResponse.data);
                JSONObject jsonError = new JSONObject(result);
                if(Locale.getDefault().getLanguage().equals("de")){
                    result =  jsonError.getString("content_DE");
                }
                else
                {
                    result =  jsonError.getString("content_EN");
                }
            }
            catch (JSONException parseError)
            {
                // keep the raw response text
            }
        }
        return result;
    }
}
