/*
 * Starts writing the system log to a new file in a logs folder under the app's files directory,
 * named with the current local date-time. The logcat buffer is cleared first. Then logcat -f runs
 * as a separate process that keeps writing after this method returns, and neither process is
 * waited for.
 */
package de.talrolor.haveltec.ilockit.helper;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.threeten.bp.LocalDateTime;

public class Logging {


    public static void startLogging(Context context) {

        LocalDateTime timeStamp = LocalDateTime.now();

        File filesDir = context.getFilesDir();
        File logDir = new File( filesDir + "/logs");
        File logFile = new File(logDir, "logcat_" + timeStamp.toString() + ".txt");

        if(!filesDir.exists()) {
            filesDir.mkdir();
        }

        // mkdir creates only one level, which is why the files directory is ensured before the
        // logs folder.
        if(!logDir.exists()) {
            logDir.mkdir();
        }

        try {
            Runtime.getRuntime().exec("logcat -c");
            Runtime.getRuntime().exec("logcat -f " + logFile);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
