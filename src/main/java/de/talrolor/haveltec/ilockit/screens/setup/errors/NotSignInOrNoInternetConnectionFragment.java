/*
 * Offers two ways out of the setup error overlay: sign-in opens the account screen and restart
 * opens a new setup activity. Each button closes the current activity afterwards.
 */
package de.talrolor.haveltec.ilockit.screens.setup.errors;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.account.SignInSignUpActivity;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpActivity;

/**
 * Shown over the pager when a GPS lock is set up without an account or without a connection to
 * the server. The user can sign in or, once online, start the setup again.
 */
public class NotSignInOrNoInternetConnectionFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_not_sign_in_or_no_internet_connection, container, false);

        Button signInBtn = v.findViewById(R.id.fragment_not_sign_in_or_no_internet_connection_sign_in_btn);
        Button restartBtn = v.findViewById(R.id.fragment_not_sign_in_or_no_internet_connection_restart_btn);

        signInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SignInSignUpActivity.class));
                // finish() runs after startActivity, which removes the abandoned setup from the
                // back stack, so pressing back from sign-in does not return to it.
                getActivity().finish();
            }
        });
        restartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SetUpActivity.class);
                // The other error fragments send the same extra, BACK_TO_SET_UP_FROM_ERROR set to
                // true, which marks a setup started from an error layout.
                intent.putExtra("BACK_TO_SET_UP_FROM_ERROR", true);
                startActivity(intent);
                getActivity().finish();
            }
        });

        return v;
    }
}
