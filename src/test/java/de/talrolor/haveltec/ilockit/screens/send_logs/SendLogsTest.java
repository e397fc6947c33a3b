/*
 * Checks the crash path to mailing the logs. The SEND_LOG action must resolve to SendLogsActivity,
 * a submit with an empty message starts nothing, and a submit with a message starts an activity
 * for result whose inner mail intent attaches one zip through the FileProvider. The zip is then
 * read back both as the provider describes it and from disk.
 */
package de.talrolor.haveltec.ilockit.screens.send_logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import de.talrolor.haveltec.ilockit.AppTestRule;
import de.talrolor.haveltec.ilockit.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

/** The send-logs screen that a crash opens. */
@RunWith(RobolectricTestRunner.class)
public class SendLogsTest {

    @Rule
    public final AppTestRule app = new AppTestRule();

    @Test
    public void theLogFilesAreOfferedZippedThroughTheProvider() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        File logs = new File(context.getFilesDir(), "logs");
        logs.mkdirs();
        // One log file with known content in the logs folder of the files directory; the zip must
        // hold exactly this file.
        try (FileOutputStream out = new FileOutputStream(new File(logs, "logcat_1.txt"))) {
            out.write("connected".getBytes(StandardCharsets.UTF_8));
        }
        // The action the crash handler starts
        Intent crash = new Intent("de.talrolor.haveltec.SEND_LOG");
        // resolveActivity checks the manifest's intent filter for the action, without starting the
        // screen.
        assertEquals(SendLogsActivity.class.getName(), context.getPackageManager().resolveActivity(crash, 0).activityInfo.name);

        try (ActivityController<SendLogsActivity> sendLogs = Robolectric.buildActivity(SendLogsActivity.class, crash).setup()) {
            SendLogsActivity activity = sendLogs.get();
            activity.findViewById(R.id.activity_send_logs_submit_btn).performClick();
            // An empty message blocks the submit, so no activity is started.
            assertNull(shadowOf(activity).getNextStartedActivity());

            ((TextView) activity.findViewById(R.id.activity_send_logs_message_et)).setText("It crashed.");
            activity.findViewById(R.id.activity_send_logs_submit_btn).performClick();
            // The started intent carries the mail intent in EXTRA_INTENT, so the subject and the
            // attachment are read from that inner intent.
            Intent mail = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("Log Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
            Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("de.talrolor.haveltec.ilockit.provider", uri.getAuthority());

            // What a mail app learns from the provider, which the host creates from the manifest
            Robolectric.buildContentProvider(FileProvider.class)
                    .create(context.getPackageManager().resolveContentProvider(uri.getAuthority(), PackageManager.GET_META_DATA));
            File zipFile = new File(logs, "log_report.zip");
            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(cursor.moveToFirst());
                // The provider must name the file log_report.zip and report the same size the file
                // has on disk.
                assertEquals(zipFile.getName(), cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                assertEquals(zipFile.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
            }
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
                // Exactly one entry, the log file, with its content unchanged; the next
                // getNextEntry returns null.
                assertEquals("logcat_1.txt", zip.getNextEntry().getName());
                assertEquals("connected", new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                assertNull(zip.getNextEntry());
            }
        }
    }
}
