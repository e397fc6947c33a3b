/*
 * Shows the general-error page. Its one button disconnects the stored device, starts a new
 * NBReauthenticationActivity with the new-task flag and finishes the current activity, so the
 * reauthentication runs again in a fresh activity.
 */
package de.talrolor.haveltec.ilockit.screens.nb_reauthentication;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;

public class NBReauthenticationGeneralErrorFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_nb_reauthentication_general_error, container,
                false);

        Button goBackBtn = v.findViewById(R.id.fragment_nb_reauthentication_general_error_btn);
        goBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartApplication.getDevice().disconnect();
                Intent intent = new Intent(StartApplication.getAppContext(), NBReauthenticationActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
                // The old activity is finished only after the new one is started, so Back does not
                // return to the failed run.
                getActivity().finish();
            }
        });

        return v;
    }
}
