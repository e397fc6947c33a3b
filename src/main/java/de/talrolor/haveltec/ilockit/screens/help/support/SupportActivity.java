/*
 * Shows a support form for the current lock and, on submit, hands an email to a mail app chooser.
 * The email carries the typed subject and message plus device, Android version, app version, lock
 * name and firmware. The view reports taps and spinner picks back through the Listener methods
 * here. The listener is registered in onCreate, dropped in onStop and added again in onRestart.
 */
package de.talrolor.haveltec.ilockit.screens.help.support;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.navigationDrawer.BaseNavDrawerActivity;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

public class SupportActivity extends BaseNavDrawerActivity implements SupportViewMvc.Listener {

    private static final String LOG_TAG = SupportActivity.class.getName();

    /**
     * Android version label last reported by the spinner through onItemSelected; it stays "?"
     * until a pick arrives and is copied into the email body as is.
     */
    private String mAndroidVersion = "?";
    private SharedPreferencesManager mSharedPreferencesManager;

    private SupportViewMvc mSupportViewMvc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSharedPreferencesManager = SharedPreferencesManager.getInstance();

        String nick;

        // The toolbar subtitle prefers the lock's nickname and falls back to its name when no
        // nickname is set.
        if (StartApplication.getLock().getNickName() == null) {
            nick = StartApplication.getLock().getName();
        } else {
            nick = StartApplication.getLock().getNickName();
        }

        setToolbarText(this.getString(R.string.activity_mail_support), nick);

        mSupportViewMvc = new SupportViewMvcImpl(LayoutInflater.from(this), null);
        mSupportViewMvc.registerListener(this);

        // If the extras lack this key, getString yields null, and that null is passed to the
        // subject field.
        if (getIntent().getExtras() != null) {
            mSupportViewMvc.setSubjectText(getIntent().getExtras().getString("FEEDBACK_I_LOCK_IT"));
        }

        setContentView(mSupportViewMvc.getRootView());

    }

    /**
     * Same nickname-or-name rule as onCreate, rerun so the toolbar names whichever lock is
     * current.
     */
    public void refreshUI() {

        String nick;

        if (StartApplication.getLock().getNickName() == null) {
            nick = StartApplication.getLock().getName();
        } else {
            nick = StartApplication.getLock().getNickName();
        }
        setToolbarText(this.getString(R.string.activity_mail_support), nick);
    }

    @Override
    public void onLockSwitched() {
        super.onLockSwitched();
        refreshUI();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Restores the registration undone in onStop; onStart is not overridden, so the first
        // start keeps only the one made in onCreate.
        mSupportViewMvc.registerListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mSupportViewMvc.unregisterListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back always starts the home screen and finishes this one, instead of returning to
        // whatever screen came before.
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    @Override
    public void onSubmitClicked() {

        // Mail goes out only when both fields hold text; otherwise one error is set per tap,
        // subject first, so with both empty the message error shows only after a subject is
        // entered.
        if (!mSupportViewMvc.isMessageEmpty() && !mSupportViewMvc.isSubjectEmpty()) {

            Intent emailIntent = new Intent(Intent.ACTION_SEND);

            emailIntent.setType("message/rfc822");

            String[] recipients = {"support@lockvendor.example"};

            emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, mSupportViewMvc.getSubjectText());
            emailIntent.putExtra(Intent.EXTRA_TEXT,
                    mSupportViewMvc.getMessageText() +
                            "\n\n" +
                            "Smartphone: " + mSupportViewMvc.getDeviceText()+"\n" +
                            "Android-Version: " + mAndroidVersion+"\n" +
                            "App-Version: " + StartApplication.getAppVersion()+"\n" +
                            "Schloss ID: "+ StartApplication.getLock().getName() +"\n" +
                            "Firmware-Version: "+ StartApplication.getLock().getFirmwareVersion()
            );

            // If no app can handle the chooser, the failure is only logged and the user sees
            // nothing.
            try {
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            } catch (ActivityNotFoundException ex) {
                Log.e(LOG_TAG, ex.toString());
            }

        } else if (mSupportViewMvc.isSubjectEmpty()) {

            mSupportViewMvc.setSubjectErrorText(this.getString(R.string.error_mail_subject_empty));

        } else if (mSupportViewMvc.isMessageEmpty()) {

            mSupportViewMvc.setMessageErrorText(this.getString(R.string.error_maiL_msg_empty));

        }

    }

    @Override
    public void onItemSelected(Object object) {
        mAndroidVersion = object.toString();
    }
}
