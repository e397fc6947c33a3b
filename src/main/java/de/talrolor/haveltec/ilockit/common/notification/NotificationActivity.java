/*
 * Handles taps on a notification. When this activity is the only one in its task, it opens the
 * home screen in a fresh task and passes on the notification's extras. In every case it then
 * closes itself.
 */
package de.talrolor.haveltec.ilockit.common.notification;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;

public class NotificationActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isTaskRoot()) {
            Intent intent = new Intent(NotificationActivity.this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtras(getIntent().getExtras());
            startActivity(intent);
        }
        finish();
    }
}
