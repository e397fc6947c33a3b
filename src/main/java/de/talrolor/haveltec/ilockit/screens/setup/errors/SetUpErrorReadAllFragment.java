/*
 * Shows the read-all error overlay with one restart button, which opens a fresh SetUpActivity and
 * finishes the current one.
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
import de.talrolor.haveltec.ilockit.screens.setup.SetUpActivity;

/**
 * Shown over the pager when the lock could not be read or linked and was removed again. Its
 * button starts the setup again.
 */
public class SetUpErrorReadAllFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_set_up_error_read_all, container, false);

        Button restartBtn = v.findViewById(R.id.fragment_set_up_error_read_all_restart_btn);
        restartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SetUpActivity.class);
                // The flag marks the new setup as a return from an error layout. Finishing
                // afterwards keeps the failed setup off the back stack, so back does not reopen
                // this overlay.
                intent.putExtra("BACK_TO_SET_UP_FROM_ERROR", true);
                startActivity(intent);
                getActivity().finish();
            }
        });

        return v;
    }
}
