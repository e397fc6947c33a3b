/*
 * Drawer screen that shows the licence layout with the current lock's name as toolbar subtitle,
 * refreshed when the user switches locks.
 */
package de.talrolor.haveltec.ilockit.screens.about.license;

import android.content.Intent;
import android.os.Bundle;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.navigationDrawer.BaseNavDrawerActivity;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;

/**
 * Licences and credits of the libraries the app uses. Back leads to HomeActivity, as on the other
 * drawer screens.
 */
public class LicenseActivity extends BaseNavDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarText(getString(R.string.lizenz_credits), lockName());
        setContentView(R.layout.activity_license);
    }

    /**
     * Prefers the nickname and falls back to the name; needs a current lock, as getLock() is
     * dereferenced without a null check.
     */
    private String lockName() {
        return StartApplication.getLock().getNickName() == null ? StartApplication.getLock().getName() : StartApplication.getLock().getNickName();
    }

    @Override
    public void onLockSwitched() {
        super.onLockSwitched();
        setToolbarText(getString(R.string.lizenz_credits), lockName());
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, HomeActivity.class));
        // Finishing removes this screen, so Home is not stacked on top of it.
        finish();
    }
}
