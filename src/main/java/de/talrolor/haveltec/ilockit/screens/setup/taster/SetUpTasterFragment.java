/*
 * Turns the two answers into SetUpListener calls on the host activity, which is obtained when the
 * fragment attaches. The page keeps no other state.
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
import de.talrolor.haveltec.ilockit.screens.setup.SetUpLayoutViews;
import de.talrolor.haveltec.ilockit.screens.setup.SetUpListener;

/**
 * Setup page 1, a yes/no question whether the lock reacted to the button. Yes moves on to the
 * connect page, which starts the search once it is visible; no shows the taster help.
 */
public class SetUpTasterFragment extends Fragment {

    private static final String LOG_TAG = SetUpTasterFragment.class.getName();

    private SetUpListener setUpListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_set_up_taster, container, false);

        Button yesBtn = v.findViewById(R.id.fragment_set_up_taster_yes_btn);
        Button noBtn = v.findViewById(R.id.fragment_set_up_taster_no_btn);

        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 2 follows this page's own index of 1, just as the press-taster page
                // skips from 0 to 1.
                setUpListener.skip(2);
            }
        });
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No leaves the pager on this page and asks the host to show its help layout
                // instead.
                setUpListener.showLayout(SetUpLayoutViews.HELP_VIEW);
            }
        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // As on the press-taster page, a host without SetUpListener only logs the cast failure
            // and leaves the field null.
            setUpListener = (SetUpListener) context;
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, "The activity does not implement the listener", e);
        }
    }
}
