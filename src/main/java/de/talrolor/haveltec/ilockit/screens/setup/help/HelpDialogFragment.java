/*
 * Builds a dialog with one help text and a close button, and chooses the text once, when the view
 * is created.
 */
package de.talrolor.haveltec.ilockit.screens.setup.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.talrolor.haveltec.ilockit.R;

/**
 * Help for setup and re-authentication. The argument INTRO_HELP_SET_LAYOUT picks the help: 1 when
 * the lock was not found, 2 when pairing failed.
 */
public class HelpDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_help, container, false);

        TextView tvHelp = rootView.findViewById(R.id.dialog_fragment_help_tv);
        Button btnClose = rootView.findViewById(R.id.dialog_fragment_help_close_btn);

        // Only the value 1 selects the not-found text. Missing arguments, a missing key (getInt
        // then gives 0), 2 or any other number all show the pairing help.
        if (getArguments() != null && getArguments().getInt("INTRO_HELP_SET_LAYOUT") == 1) {
            tvHelp.setText(R.string.setup_help_not_found);
        } else {
            tvHelp.setText(R.string.setup_help_bonding);
        }

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close only dismisses the dialog; nothing is reported back to the host.
                dismiss();
            }
        });

        return rootView;
    }
}
