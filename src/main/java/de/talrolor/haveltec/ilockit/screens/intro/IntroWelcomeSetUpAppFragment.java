/*
 * Shows the app set-up page of the intro as a static layout with no logic of its own.
 */
package de.talrolor.haveltec.ilockit.screens.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import de.talrolor.haveltec.ilockit.R;

public class IntroWelcomeSetUpAppFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Init View
        return inflater.inflate(R.layout.fragment_intro_welcome_set_up_app, container, false);
    }
}
