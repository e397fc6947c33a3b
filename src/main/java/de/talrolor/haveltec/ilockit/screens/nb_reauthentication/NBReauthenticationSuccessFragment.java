package de.talrolor.haveltec.ilockit.screens.nb_reauthentication;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.services.LEService;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;

/**
 * Last pager page (position 4), shown after the lock is reauthenticated.
 */
public class NBReauthenticationSuccessFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_nb_reauthentication_success, container,
                false);

        Button toHomeBtn = v.findViewById(R.id.fragment_nb_reauthentication_success_to_home_btn);

        toHomeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // LEService is started before HomeActivity opens. The extra tells HomeActivity it
                // was reached from this flow. Finishing this activity keeps Back from returning to
                // it. As at the end of the setup, the search page's connect listener is dropped,
                // so a later reconnect no longer reaches it.
                StartApplication.getDevice().popListener_Connect();
                Intent serviceIntent = new Intent(getActivity(), LEService.class);
                getActivity().startService(serviceIntent);
                Intent intent = new Intent(getActivity(), HomeActivity.class);
                intent.putExtra("SET_UP_FINISH_TO_HOME", true);
                startActivity(intent);
                getActivity().finish();
            }
        });

        return v;
    }
}
