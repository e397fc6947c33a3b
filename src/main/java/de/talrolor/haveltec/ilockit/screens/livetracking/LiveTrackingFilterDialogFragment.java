/*
 * A dialog that picks how many days back the tracking period reaches, using a SeekBar whose
 * position is the number of days. The label shows today for 0, yesterday for 1, and a formatted
 * day count for anything higher. The starting position comes from the MINUS_DAYS argument set by
 * newInstance. OK dismisses the dialog and passes the chosen value to the listener set through
 * registerListener, so that must be called before OK is pressed; Cancel only closes the dialog.
 */
package de.talrolor.haveltec.ilockit.screens.livetracking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import de.talrolor.haveltec.ilockit.R;

public class LiveTrackingFilterDialogFragment extends DialogFragment {

    /**
     * Receives the chosen number of days back, taken directly from the seek bar position.
     */
    interface Listener {
        void onFilterChanged(int minusDate);
    }

    private Listener listener;
    /**
     * The days value last shown; it stays 0 when the fragment has no arguments.
     */
    private int value;

    /**
     * The value is stored in the arguments because the framework keeps them when it re-creates the
     * fragment.
     */
    public static LiveTrackingFilterDialogFragment newInstance(int minusDay) {
        Bundle args = new Bundle();
        args.putInt("MINUS_DAYS", minusDay);

        LiveTrackingFilterDialogFragment fragment = new LiveTrackingFilterDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_fragment_live_tracking_filter, container, false);
        setCancelable(false);

        final SeekBar sbFilter = view.findViewById(R.id.dialog_fragment_live_tracking_filter_sb);
        final TextView tvDate = view.findViewById(R.id.dialog_fragment_live_tracking_filter_date_tv);

        if(getArguments() != null) {
            int minusFilter = getArguments().getInt("MINUS_DAYS");
            // For example, 3 is formatted into tracking_period_days as the string "3".
            if(minusFilter == 0) {
                tvDate.setText(R.string.tracking_period_today);
            } else if(minusFilter == 1) {
                tvDate.setText(R.string.tracking_period_yesterday);
            } else {
                tvDate.setText(getString(R.string.tracking_period_days, "" + minusFilter));
            }
            // The listener is attached only afterwards, so value is assigned here directly rather
            // than through onProgressChanged.
            sbFilter.setProgress(minusFilter);
            value = minusFilter;
        } else {
            tvDate.setText(R.string.tracking_period_today);
        }

        final Button btnOk = view.findViewById(R.id.dialog_fragment_live_tracking_filter_ok_btn);
        final Button btnCancel = view.findViewById(R.id.dialog_fragment_live_tracking_filter_cancel_btn);

        sbFilter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Runs for every progress change, including changes made by dragging, and keeps
                // value and the label in step with the bar.
                value = progress;
                if(value == 0) {
                    tvDate.setText(R.string.tracking_period_today);
                } else if(value == 1) {
                    tvDate.setText(R.string.tracking_period_yesterday);
                } else {
                    tvDate.setText(getString(R.string.tracking_period_days, "" + value));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without calling the listener, so the previous filter stays in effect.
                getDialog().cancel();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                // Reports the position held at the moment OK is pressed.
                listener.onFilterChanged(value);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        // Store access variables for window
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Let the dialog fill the screen width and wrap its content in height
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        // Call super onResume after sizing
        super.onResume();
    }

    public void registerListener(Listener listener) {
        // Only one listener is kept; a second call replaces the first.
        this.listener = listener;
    }
}
