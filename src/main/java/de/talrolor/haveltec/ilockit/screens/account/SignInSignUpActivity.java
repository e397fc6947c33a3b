package de.talrolor.haveltec.ilockit.screens.account;

import android.content.Intent;
import android.os.Bundle;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.navigationDrawer.BaseNavDrawerActivity;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;

/**
 * Drawer screen that hosts the account form. The first-run flow opens it with SHOW_SIGN_UP, the
 * drawer without. The app holds no sign-up request or form, so both show SignInFragment, with its
 * links for a new password and a new validation mail.
 */
public class SignInSignUpActivity extends BaseNavDrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in_sign_up);
        setToolbarText(getString(R.string.navigation_drawer_sign_in_amp_sign_up), null);

        // After a configuration change the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_sign_in_sign_up_container, new SignInFragment())
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // As on the other drawer screens, back leads to HomeActivity.
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }
}
