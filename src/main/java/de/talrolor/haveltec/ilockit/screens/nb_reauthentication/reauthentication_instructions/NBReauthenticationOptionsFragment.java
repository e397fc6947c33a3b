/*
 * Lets the user say whether the lock is open or closed and hands that choice to the host activity,
 * which passes it on to the instruction page. The host can also switch on an error hint through
 * setErrorText. The flag is kept in a field, so a view built later by onCreateView also shows the
 * hint, while a view already on screen is updated at once.
 */
package de.talrolor.haveltec.ilockit.screens.nb_reauthentication.reauthentication_instructions;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.nb_reauthentication.NBReauthenticationListener;

/**
 * Pager page 0: the user picks the state of the lock, which the host passes on to the
 * instruction page.
 */
public class NBReauthenticationOptionsFragment extends Fragment {

    private final static String LOG_TAG = NBReauthenticationOptionsFragment.class.getName();

    /**
     * Cast from the context in onAttach; both option buttons send their choice through it.
     */
    private NBReauthenticationListener nbReauthenticationListener;
    private TextView tvError;

    /**
     * Kept so the hint is shown again when the pager builds the view anew.
     */
    private boolean showErrorText = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_nb_reauthentication_options, container, false);

        tvError = v.findViewById(R.id.fragment_nb_reauthentication_options_error_tv);
        Button lockOpenBtn = v.findViewById(R.id.fragment_nb_reauthentication_options_lock_open_btn);
        Button lockClosedBtn = v.findViewById(R.id.fragment_nb_reauthentication_options_lock_closed_btn);

        // Applies the stored flag, so a hint requested while no view existed appears as soon as
        // the view is built.
        tvError.setVisibility(showErrorText ? View.VISIBLE : View.GONE);

        lockOpenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nbReauthenticationListener.passReauthenticationOptions(NBReauthenticationOptions.LOCK_OPEN);
            }
        });
        lockClosedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nbReauthenticationListener.passReauthenticationOptions(NBReauthenticationOptions.LOCK_CLOSED);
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
            Log.e(LOG_TAG, "onAttach: activity dosent impl. this interface", e);
        }
    }

    /**
     * Shows the hint that the lock did not react on the taster page.
     */
    public void setErrorText() {
        showErrorText = true;
        // Null before onCreateView has run; in that case only the flag is set, and onCreateView
        // shows the hint later.
        if (tvError != null) {
            tvError.setVisibility(View.VISIBLE);
        }
    }
}
