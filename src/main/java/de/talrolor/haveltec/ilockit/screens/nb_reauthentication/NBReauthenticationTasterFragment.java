/*
 * Shows a yes/no question page of the reauthentication flow. Yes asks the host activity for page
 * 3, which NBReauthenticationViewPagerAdapter maps to NBReauthenticationFragment, where scanning
 * starts once that page is visible. No reports the TASTER error instead. Both buttons go through
 * NBReauthenticationListener, which the host supplies in onAttach.
 */
package de.talrolor.haveltec.ilockit.screens.nb_reauthentication;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import de.talrolor.haveltec.ilockit.R;

public class NBReauthenticationTasterFragment extends Fragment {

    private final static String LOG_TAG = NBReauthenticationTasterFragment.class.getName();
    private NBReauthenticationListener nbReauthenticationListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_nb_reauthentication_taster, container,
                false);
        Button yesBtn = v.findViewById(R.id.fragment_nb_reauthentication_taster_yes_btn);
        Button noBtn = v.findViewById(R.id.fragment_nb_reauthentication_taster_no_btn);

        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nbReauthenticationListener.goToPage(3);
            }
        });
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nbReauthenticationListener.errors(NBReauthenticationErrors.TASTER);
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            nbReauthenticationListener = (NBReauthenticationListener) context;
        } catch (ClassCastException e) {
            // A host that does not implement the interface is only logged. The field then stays
            // null, and both buttons depend on it.
            Log.e(LOG_TAG, "onAttach: activity dosent impl. this interface", e);
        }
    }
}
