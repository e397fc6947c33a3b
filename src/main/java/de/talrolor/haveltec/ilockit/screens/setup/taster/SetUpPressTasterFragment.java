/*
 * Shows the first setup page and, when Next is tapped, asks the host activity through
 * SetUpListener to move the pager on.
 */
package de.talrolor.haveltec.ilockit.screens.setup.taster;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpListener;

/**
 * Setup page 0: asks the user to press the button on the lock. Next leads to the question whether
 * the lock reacted.
 */
public class SetUpPressTasterFragment extends Fragment {

    private static final String LOG_TAG = SetUpPressTasterFragment.class.getName();

    private SetUpListener setUpListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_set_up_press_taster, container, false);

        Button nextBtn = v.findViewById(R.id.fragment_set_up_press_taster_next_btn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is set in onAttach, which runs before onCreateView, so it is
                // assigned by the time the button can be clicked.
                setUpListener.skip(1);
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement SetUpListener; if it does not, the cast failure is only
            // logged and setUpListener stays null.
            setUpListener = (SetUpListener) context;
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, "The activity does not implement the listener", e);
        }
    }
}
