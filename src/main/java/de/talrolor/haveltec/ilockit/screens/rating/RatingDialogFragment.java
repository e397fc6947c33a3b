/*
 * Asks the user to rate the app with thumbs up or thumbs down and stores the outcome through
 * SharedPreferencesManager under HAS_RATED and LAST_RATING_CHECK. Thumbs down reveals a support
 * button and thumbs up a store button, and either pick marks the app as rated at once, before any
 * button is pressed. Only "later" stores false, together with the current time. The support button
 * finishes the host activity after starting SupportActivity.
 */
package de.talrolor.haveltec.ilockit.screens.rating;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.screens.help.support.SupportActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

public class RatingDialogFragment extends DialogFragment {

    private Button btnGoToSupport;
    private Button btnGoToStore;
    private Button btnNotRate;
    private Button btnLater;

    private ImageView ivThumpsUp;
    private ImageView ivThumpsDown;

    private TextView tvRateMsg;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_fragment_rating, container, false);

        btnGoToSupport = rootView.findViewById(R.id.dialog_fragment_rating_go_to_support_btn);
        tvRateMsg = rootView.findViewById(R.id.dialog_fragment_rating_text_tv);
        btnNotRate = rootView.findViewById(R.id.dialog_fragment_rating_not_rate_btn);
        btnLater = rootView.findViewById(R.id.dialog_fragment_rating_later_btn);
        btnGoToStore = rootView.findViewById(R.id.dialog_fragment_rating_go_to_store_btn);
        ivThumpsUp = rootView.findViewById(R.id.dialog_fragment_rating_thumps_up_iv);
        ivThumpsDown = rootView.findViewById(R.id.dialog_fragment_rating_thumps_down_iv);

        // Thumbs down deselects thumbs up so that only one stays selected. The rated flag is saved
        // on the tap itself, so closing the dialog afterwards still counts as rated.
        ivThumpsDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ivThumpsUp.isSelected()){
                    ivThumpsUp.setSelected(false);
                }
                ivThumpsDown.setSelected(true);
                btnGoToSupport.setVisibility(View.VISIBLE);
                tvRateMsg.setVisibility(View.VISIBLE);
                tvRateMsg.setText(R.string.dialog_fragment_rating_dont_like_text);
                btnNotRate.setVisibility(View.GONE);
                btnGoToStore.setVisibility(View.GONE);
                SharedPreferencesManager.getInstance().save("HAS_RATED", true);
            }
        });

        ivThumpsUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ivThumpsDown.isSelected()){
                    ivThumpsDown.setSelected(false);
                }
                ivThumpsUp.setSelected(true);
                tvRateMsg.setVisibility(View.VISIBLE);
                tvRateMsg.setText(R.string.dialog_fragment_rating_like_text);
                btnNotRate.setVisibility(View.GONE);
                btnGoToStore.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the support button's space in the layout while
                // it is hidden.
                btnGoToSupport.setVisibility(View.INVISIBLE);
                SharedPreferencesManager.getInstance().save("HAS_RATED", true);

            }
        });

        btnGoToStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.goToAppStore(getContext());
                getDialog().dismiss();
            }
        });

        btnGoToSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extra passes the feedback text to SupportActivity. The host activity is
                // finished before the dialog is dismissed, so the user ends up in support.
                Intent intent = new Intent(getActivity(), SupportActivity.class);
                intent.putExtra("FEEDBACK_I_LOCK_IT", getString(R.string.feedback_i_lock_it_app));
                getActivity().startActivity(intent);
                getActivity().finish();
                getDialog().dismiss();

            }
        });

        btnNotRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferencesManager.getInstance().save("HAS_RATED", true);
                getDialog().dismiss();
            }
        });

        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the time of this choice in milliseconds since the epoch and keeps
                // HAS_RATED false, so this is the only choice that doesn't mark the app as rated.
                SharedPreferencesManager.getInstance().save("LAST_RATING_CHECK", System.currentTimeMillis());
                SharedPreferencesManager.getInstance().save("HAS_RATED", false);
                getDialog().dismiss();
            }
        });

        return rootView;
    }
}
