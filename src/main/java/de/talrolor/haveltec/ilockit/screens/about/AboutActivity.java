/*
 * Shows the About screen for the lock held by StartApplication: the lock name in the toolbar,
 * firmware and app version, GPS subscription expiry, and links to imprint, privacy and terms.
 * onCreate first decides whether a GPS lock's license is still valid. If it is not, it asks
 * UseCaseUpdateGpsSubscription for a fresh expiry and applies the result to the view when the
 * listener fires. The view is built with that validity flag, filled with text and set as the
 * content view. refreshUI repeats the lock-dependent steps after a lock switch, and the activity
 * receives view clicks between registration in onCreate or onRestart and removal in onStop.
 */
package de.talrolor.haveltec.ilockit.screens.about;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.firebase.UseCaseUpdateGpsSubscription;
import de.talrolor.haveltec.ilockit.helper.GpsSubscriptionLicenseHelper;
import de.talrolor.haveltec.ilockit.screens.about.license.LicenseActivity;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;
import de.talrolor.haveltec.ilockit.screens.common.navigationDrawer.BaseNavDrawerActivity;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;

import org.threeten.bp.ZonedDateTime;

public class AboutActivity extends BaseNavDrawerActivity implements AboutViewMvc.Listener {
/**
 * Tag for the error logged when the subscription refresh fails.
 */
private static String LOG_TAG = AboutActivity.class.getName();
    private AboutViewMvc aboutViewMvc;
    /**
     * Defaults to true and stays true for non-GPS locks, so only a GPS lock with an invalid
     * license gets the warning styling.
     */
    private boolean isGpsSubscriptionLicenseValid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retrieve license info if Lock is GPS
        this.isGpsSubscriptionLicenseValid = true;
        // Starting from true means a null lock or a non-GPS lock skips the license check entirely.
        if(StartApplication.getLock()!= null && StartApplication.getLock().isGPS()) {
            // Validity is judged against the current time, so the same lock can pass one day and
            // fail the next.
            isGpsSubscriptionLicenseValid = GpsSubscriptionLicenseHelper.isLockLicenseValid(StartApplication.getLock(), ZonedDateTime.now());
            if (isGpsSubscriptionLicenseValid == false) {
                // Retrieve subscription date from server
                UseCaseUpdateGpsSubscription getSubscription = new UseCaseUpdateGpsSubscription();
                // The server is asked only after the local check fails. The callback recomputes
                // validity from the returned lock, then pushes the flag and the current
                // StartApplication lock's expiry into the view.
                UseCaseUpdateGpsSubscription.UpdateGpsSubscriptionListener myGetSubListener = new UseCaseUpdateGpsSubscription.UpdateGpsSubscriptionListener() {
                    @Override
                    public void onSubscriptionUpdated(Lock lock) {
                        if (lock != null) {
                            // Re-Eval, if Lock Subscription is still valid
                            isGpsSubscriptionLicenseValid = GpsSubscriptionLicenseHelper.isLockLicenseValid(lock, ZonedDateTime.now());
                            // Update Views with new Data
                            aboutViewMvc.setGpsSubscriptionLicenseValid(isGpsSubscriptionLicenseValid);
                            aboutViewMvc.setExpireDate(StartApplication.getLock().getExpireDate());
                        }
                    }

                    @Override
                    public void onSubscriptionUpdateError(Exception e) {
                        // On error the view keeps the styling and expiry it was built with; the
                        // failure is only logged.
                        Log.e(LOG_TAG, "Error retrieving GPS subscription date!", e);

                    }
                };
                getSubscription.setListener(myGetSubListener);
                getSubscription.updateExpireDate(StartApplication.getLock());
            }
        }
        // The validity decided above is passed at construction, so the expiry styling is right
        // before any setter runs. There is no parent because the root becomes the content view at
        // the end of onCreate.
        aboutViewMvc = new AboutViewMvcImpl(LayoutInflater.from(this), null, isGpsSubscriptionLicenseValid);
        aboutViewMvc.registerListener(this);
        // The nickname is preferred, falling back to the lock's name when no nickname is set.
        String lockName =
                StartApplication.getLock().getNickName() == null ? StartApplication.getLock().getName() : StartApplication.getLock().getNickName();
        setToolbarText(getString(R.string.activity_about), lockName);
        initLockInfoStrings();
        // Label and version are joined with one space, e.g. the version label, a space, then the
        // app version.
        String appVersionText = getString(R.string.versionnumber) + " " + StartApplication.getAppVersion();
        aboutViewMvc.setAppVersionText(appVersionText);
        // Links shown as HTML anchors
        String legalText = "<a href=\"" + getString(R.string.info_imprint_url) + "\">" + getString(R.string.info_imprint) + "</a>";
        aboutViewMvc.setLegalText(legalText);
        String dataPrivacyText = "<a href=\"" + getString(R.string.info_data_privacy_url) + "\">" + getString(R.string.info_data_privacy) + "</a>";
        aboutViewMvc.setDataPrivacyText(dataPrivacyText);
        String termsText = "<a href=\"" + getString(R.string.info_terms_url) + "\">" + getString(R.string.info_terms) + "</a>";
        aboutViewMvc.setTermsText(termsText);
        // The content view is set only after every text is filled in.
        setContentView(aboutViewMvc.getRootView());
    }

    /**
     * Writes the firmware line with a model tag between label and version. GPS is checked before I
     * LOCK IT+, so a lock reporting both is tagged GPS. For a non-GPS lock an empty string is
     * passed as the expiry, which makes the view leave that field blank.
     */
    private void initLockInfoStrings () {
// prepare firmwareversion string and pass it the the view mvc
        String firmVerStr;
        if (StartApplication.getLock().isGPS()) {
            firmVerStr = getString(R.string.firmversion) + " GPS " + StartApplication.getLock().getFirmwareVersion();
        } else if (StartApplication.getLock().isILockITPlus()) {
            firmVerStr = getString(R.string.firmversion) + " I LOCK IT+ " + StartApplication.getLock().getFirmwareVersion();
        } else {
            firmVerStr = getString(R.string.firmversion) + " " + StartApplication.getLock().getFirmwareVersion();
        }
        aboutViewMvc.setFirmwareVersionText(firmVerStr);
        // Config expire date if Lock is a GPS-Lock
        if (StartApplication.getLock().isGPS()) {
            aboutViewMvc.setExpireDate(StartApplication.getLock().getExpireDate());
        } else {
            aboutViewMvc.setExpireDate("");
        }
    }

    /**
     * Re-reads the current lock for the toolbar, the lock info and the license styling.
     */
    public void refreshUI() {
        String lockName =
                StartApplication.getLock().getNickName() == null ? StartApplication.getLock().getName() : StartApplication.getLock().getNickName();
        setToolbarText(getString(R.string.activity_about), lockName);
        // Same decision as onCreate but with no server fallback: a non-GPS lock is valid by
        // short-circuit, and a GPS lock is checked against now.
        isGpsSubscriptionLicenseValid = !StartApplication.getLock().isGPS() || GpsSubscriptionLicenseHelper.isLockLicenseValid(StartApplication.getLock(), ZonedDateTime.now());
        aboutViewMvc.setGpsSubscriptionLicenseValid(isGpsSubscriptionLicenseValid);

        initLockInfoStrings();
    }

    @Override
    public void onLockSwitched() {
        super.onLockSwitched();
        refreshUI();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Pairs with the removal in onStop, so clicks reach this activity only while it is
        // started.
        aboutViewMvc.registerListener(this);

    }

    @Override
    protected void onStop() {
        super.onStop();
        aboutViewMvc.unregisterListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back always leads to HomeActivity, and finish removes this screen instead of returning
        // to whatever came before it.
        Intent in = new Intent(this, HomeActivity.class);
        startActivity(in);
        finish();
    }

    @Override
    public void onLicenseAndCreditClicked() {
        // LicenseActivity is started without finishing this one.
        Intent intent = new Intent(this, LicenseActivity.class);
        startActivity(intent);
    }
}
