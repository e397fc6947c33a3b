/*
 * Shows the re-authentication steps for the lock state handed in through setInstructions, and
 * moves the host's pager on when Next is tapped. The option and the text view can arrive in either
 * order. setInstructions may run before the view exists, and onCreateView may run before any
 * option is stored. Both therefore call showInstructions, which writes the text only once both are
 * present. Next reaches the host that onAttach took from the context.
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
 * Pager page 1: the steps for the option chosen on page 0. Next leads to the taster page.
 */
public class NBReauthenticationInstructionStepsFragment extends Fragment {

    private final static String LOG_TAG = NBReauthenticationInstructionStepsFragment.class.getName();

    /**
     * Cast from the hosting context in onAttach; the Next button calls goToPage on it.
     */
    private NBReauthenticationListener nbReauthenticationListener;
    private TextView tvSteps;
    /**
     * Null until setInstructions runs; while it is null, no steps text is set.
     */
    private NBReauthenticationOptions nbReauthenticationOptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_nb_reauthentication_instruction_steps, container, false);

        tvSteps = v.findViewById(R.id.fragment_nb_reauthentication_instruction_steps_tv);
        Button nextBtn = v.findViewById(R.id.fragment_nb_reauthentication_instruction_steps_next_btn);

        showInstructions();

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 2 is the taster page.
                nbReauthenticationListener.goToPage(2);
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
     * Stores the option, so the steps are shown again when the pager builds the view anew.
     */
    public void setInstructions(NBReauthenticationOptions nbReauthenticationOptions) {
        this.nbReauthenticationOptions = nbReauthenticationOptions;
        showInstructions();
    }

    private void showInstructions() {
        // Whichever of setInstructions and onCreateView runs second finds both fields filled and
        // sets the text, so the order does not matter.
        if (tvSteps == null || nbReauthenticationOptions == null) {
            return;
        }
        // Only the two enum constants exist, so every stored option picks one of these texts.
        switch (nbReauthenticationOptions) {
            case LOCK_OPEN:
                tvSteps.setText(R.string.nb_reauthentication_steps_lock_open);
                break;
            case LOCK_CLOSED:
                tvSteps.setText(R.string.nb_reauthentication_steps_lock_closed);
                break;
        }
    }
}
