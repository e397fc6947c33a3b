/*
 * Builds the connect page from one layout, passes taps on five buttons to every registered
 * listener, and switches between search, success and error states. Each state method sets the
 * status text and the image, hides the be-patient hint except when searching, and reveals the one
 * button that state offers. Apart from showSearchLayout, which hides the search-again button, no
 * method hides a button shown by an earlier state. setStateText swaps in raw status text from the
 * device without changing anything else.
 */
package de.talrolor.haveltec.ilockit.screens.setup.connect;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

import pl.droidsonroids.gif.GifImageView;

public class SetUpConnectViewMvcImpl extends BaseObservableViewMvc<SetUpConnectViewMvc.Listener> implements SetUpConnectViewMvc {

    private TextView tvState;
    private Button btnForward;
    private Button btnSuccess;
    private Button btnSearchAgain;
    private Button btnGoToPlayStore;
    private Button btnRestartTut;
    /**
     * A GifImageView, so the search animation and the still cross and check images are swapped
     * through setImageResource.
     */
    private GifImageView gif;
    private TextView tvBePatient;

    public SetUpConnectViewMvcImpl(LayoutInflater inflater, ViewGroup parent) {
        setRootView(inflater.inflate(R.layout.fragment_connect_intro, parent, false));
        tvState = findViewById(R.id.fragment_connect_intro_tv);
        btnForward = findViewById(R.id.fragment_connect_intro_forward_btn);
        btnSuccess = findViewById(R.id.fragment_connect_intro_success_btn);
        btnSearchAgain = findViewById(R.id.fragment_connect_intro_restart_scan_btn);
        btnGoToPlayStore = findViewById(R.id.fragment_connect_intro_go_to_play_store_btn);
        btnRestartTut = findViewById(R.id.fragment_connect_intro_restart_tut_btn);
        gif = findViewById(R.id.fragment_connect_intro_gif);
        tvBePatient = findViewById(R.id.fragment_connect_intro_be_patient_tv);

        // Each handler reads getListeners() at click time; a listener removed in onStop receives
        // no taps until it is registered again.
        btnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onForwardClicked();
                }
            }
        });

        btnSuccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onSuccessClicked();
                }
            }
        });

        btnSearchAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onSearchAgainClicked();
                }
            }
        });

        btnRestartTut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onRestartSetUpClicked();
                }
            }
        });

        btnGoToPlayStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onGoToPlayStoreClicked();
                }
            }
        });
    }

    @Override
    public void showSearchErrorLayout() {
        // The search and location-permission errors share this layout and differ only in the
        // message; both offer search again.
        btnSearchAgain.setVisibility(View.VISIBLE);
        tvBePatient.setVisibility(View.GONE);
        gif.setImageResource(R.drawable.kreuz);
        tvState.setText(getContext().getString(R.string.intro_connect_not_found_error));
    }

    @Override
    public void showLocationPermissionErrorLayout() {
        btnSearchAgain.setVisibility(View.VISIBLE);
        tvBePatient.setVisibility(View.GONE);
        gif.setImageResource(R.drawable.kreuz);
        tvState.setText(getContext().getString(R.string.intro_connect_no_location_permission));
    }

    @Override
    public void showBondingErrorLayout() {
        // Bonding failure also offers search again, so the user can retry the scan from the same
        // page.
        tvState.setText(getContext().getString(R.string.intro_connect_bonding_error));
        gif.setImageResource(R.drawable.kreuz);
        tvBePatient.setVisibility(View.GONE);
        btnSearchAgain.setVisibility(View.VISIBLE);
    }

    @Override
    public void showSqlAddErrorLayout() {
        // The SQL add error offers the restart-tutorial button instead of search again, which
        // makes the fragment relaunch the setup activity.
        tvState.setText(getContext().getString(R.string.intro_connect_sql_add_error));
        gif.setImageResource(R.drawable.kreuz);
        tvBePatient.setVisibility(View.GONE);
        btnRestartTut.setVisibility(View.VISIBLE);
    }

    @Override
    public void showSearchLayout() {
        // Hiding search again here is the only place an earlier state's button is taken away, so a
        // retry starts from a clean search screen.
        btnSearchAgain.setVisibility(View.GONE);
        tvBePatient.setVisibility(View.VISIBLE);
        gif.setImageResource(R.drawable.lupe_suche);
        tvState.setText(getContext().getString(R.string.intro_connect_search_for_i_lock_it));
    }

    @Override
    public void showSuccessLayout(boolean oldAppVersion) {
        tvState.setText(getContext().getString(R.string.intro_connect_to_i_lock_it));
        gif.setImageResource(R.drawable.haken);
        tvBePatient.setVisibility(View.GONE);
        // oldAppVersion shows the forward button, which the fragment turns into a skip; otherwise
        // it shows the success button, which leads to Home.
        if (oldAppVersion) {
            btnForward.setVisibility(View.VISIBLE);
        } else {
            btnSuccess.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showOldAppVersionLayout() {
        // Reveals the store button and shows the cross image with the old-version message.
        btnGoToPlayStore.setVisibility(View.VISIBLE);
        tvBePatient.setVisibility(View.GONE);
        gif.setImageResource(R.drawable.kreuz);
        tvState.setText(getContext().getString(R.string.intro_connect_old_app_version));
    }

    @Override
    public void setStateText(String stateText) {
        // The raw device text stays only until the next state method sets its own string resource.
        tvState.setText(stateText);
    }
}
