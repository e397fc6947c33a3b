/*
 * Lets the user type a message and email the app's log files as one zip attachment. Tapping the
 * button checks that the message is not empty. It then calls sendLogFile, which has createZipFile
 * pack the files from the "logs" folder under the app's files directory into log_report.zip in
 * that same folder. A null archive stops the flow with an error toast. Otherwise the archive is
 * shared through a FileProvider URI in an ACTION_SEND chooser, and the mail body joins the message
 * with the device and lock details built by phoneInformations.
 */
package de.talrolor.haveltec.ilockit.screens.send_logs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputEditText;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.screens.common.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SendLogsActivity extends BaseActivity {

    private final static String LOG_TAG = SendLogsActivity.class.getName();

    private TextInputEditText etMessage;
    private Button btnSendLog;
    private static final int REQUEST_CODE_SEND_LOGS = 523;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_send_log);

        etMessage = findViewById(R.id.activity_send_logs_message_et);
        btnSendLog = findViewById(R.id.activity_send_logs_submit_btn);
        // An empty message only puts an error on the field; only a non-empty message starts the
        // zip-and-send flow.
        btnSendLog.setOnClickListener(v -> {
            if(etMessage.getText().toString().isEmpty()) {
                etMessage.setError(getString(R.string.error_maiL_msg_empty));
            } else {
                sendLogFile();
            }
        });
    }

    private void sendLogFile() {
        File zipFile = createZipFile();
        // Null means no archive was produced: the log folder was empty or missing, or writing
        // failed inside createZipFile.
        if(zipFile == null) {
            ToastHelper.makeToast(this, getString(R.string.toast_dir_contains_no_logs),
                    Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
            return;
        }

        Log.d(LOG_TAG, "sendLogFile: " + zipFile.getAbsolutePath());

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@vendor.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Log Report");
        // This authority must match a FileProvider declared for the app, and the zip must lie
        // under a path that provider exposes; otherwise getUriForFile throws
        // IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this, "de.talrolor.haveltec.ilockit.provider", zipFile);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The body is the typed message, a blank line, the device block, a blank line, and the
        // fixed attachment note.
        intent.putExtra(Intent.EXTRA_TEXT, etMessage.getText().toString() + "\n\n" + phoneInformations() + "\n\nLog files automatically attached");

        //Give temp permission for the URI to the mail app:
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        try {
            // The chooser lets the user pick the sending app, and 523 tags the request. If no app
            // can handle the intent, ActivityNotFoundException becomes an error toast.
            startActivityForResult(Intent.createChooser(intent, "Send logs..."), REQUEST_CODE_SEND_LOGS);
        } catch (ActivityNotFoundException e) {
            ToastHelper.makeToast(this, getString(R.string.toast_some_error_occurred),
                    Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
        }
    }

    /**
     * Builds newline-separated "label: value" lines. It expects StartApplication.getLock() to
     * return a lock, since the lock's firmware version and name are read from it directly.
     */
    private String phoneInformations() {
        StringBuilder phoneInfosBuilder = new StringBuilder();
        phoneInfosBuilder.append("manufacturer: ").append(android.os.Build.MANUFACTURER);
        phoneInfosBuilder.append("\nModel: ").append(android.os.Build.MODEL);
        phoneInfosBuilder.append("\nAndroid-API-Version: ").append(android.os.Build.VERSION.SDK_INT);
        phoneInfosBuilder.append("\nAndroid-Version: ").append(android.os.Build.VERSION.RELEASE);
        phoneInfosBuilder.append("\nFirmware-Version: ").append(StartApplication.getLock().getFirmwareVersion());
        phoneInfosBuilder.append("\nLock-Name: ").append(StartApplication.getLock().getName());
        phoneInfosBuilder.append("\nApp-Version: ").append(StartApplication.getAppVersion());
        return phoneInfosBuilder.toString();
    }

    private File createZipFile() {
        final String zipFilePath = getFilesDir() + "/logs/" + "log_report.zip";
        // File.listFiles returns null when the folder does not exist. Then files.length throws
        // NullPointerException, which the second catch below turns into the no-logs toast.
        final File[] files = new File(getFilesDir() + "/logs").listFiles();
        try {
            Log.d(LOG_TAG, "createZipFile: logs length " + files.length);
            // An empty folder returns before any output stream is opened, so no empty archive is
            // written.
            if(files.length == 0) return null;

            final int BUFFER = 1024;
            // The archive is written into the folder just listed, and FileOutputStream overwrites
            // an older log_report.zip. Because the listing was taken first, the old archive can
            // still appear in files and is dropped by the ".zip" check below.
            FileOutputStream dest = new FileOutputStream(zipFilePath);
            ZipOutputStream out = new ZipOutputStream(dest);
            byte data[] = new byte[BUFFER];

            for (int i = 0; i < files.length; i++) {

                // skip previously created archives
                if(files[i].getName().contains(".zip")) continue;

                Log.d(LOG_TAG, "createZipFile: files " + files[i].getName());
                FileInputStream fi = new FileInputStream(files[i]);

                ZipEntry entry = new ZipEntry(files[i].getName());
                out.putNextEntry(entry);
                int count;

                // Copies in 1024-byte chunks. For example, a 2500-byte log is written as 1024,
                // 1024 and 452 bytes, and then read returns -1 and the loop ends.
                while ((count = fi.read(data)) > 0) {
                    out.write(data, 0, count);
                }
                out.closeEntry();
                fi.close();

            }

            out.close();
            Log.d(LOG_TAG, "zip file created");
            return new File(getFilesDir() + "/logs/" + "log_report.zip");
        } catch(IOException e) {
            ToastHelper.makeToast(this, getString(R.string.toast_some_error_occurred),
                    Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
            return null;
        } catch (NullPointerException e) {
            ToastHelper.makeToast(this, getString(R.string.toast_dir_contains_no_logs),
                    Toast.LENGTH_SHORT, R.layout.custom_toast_error, R.id.custom_toast_container);
        }
        return null;
    }
}
