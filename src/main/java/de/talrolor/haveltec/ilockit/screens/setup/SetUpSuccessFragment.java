/*
 * Shows the last set-up page: unless the lock's personal code equals the marker "NO_HW_2", it
 * colours six image views after the code, and otherwise it hides the two code texts. onCreateView
 * builds the view and shows the code at once. setUserVisibleHint repeats that display once the
 * pager makes this page current while the fragment is resumed. Both paths call
 * removeSetUpListeners, which swaps the Bluetooth manager and device listeners used during set-up
 * for empty ones. Each button marks the set-up activity as successfully set up, opens the home or
 * settings screen and finishes the set-up activity.
 */
package de.talrolor.haveltec.ilockit.screens.setup;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.idevicesinc.sweetblue.BondListener;
import com.idevicesinc.sweetblue.ManagerStateListener;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManager;
import de.talrolor.haveltec.ilockit.bluetooth.manager.LEManagerImpl;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.home.HomeActivity;
import de.talrolor.haveltec.ilockit.screens.settings.SettingsMenuActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

/**
 * Fragment to inform the user that the setup process has successfully finished.
 */
public class SetUpSuccessFragment extends Fragment {

    private static final String LOG_TAG = SetUpSuccessFragment.class.getName();

    private SharedPreferencesManager sharedPreferencesManager;
    /**
     * Shared Bluetooth manager instance, used here only to reach the SweetBlue manager when
     * listeners are cleared.
     */
    private LEManager leManager;

    private TextView tvStoreSafely;
    private TextView tvSuccessText;
    private ImageView ivCode1;
    private ImageView ivCode2;
    private ImageView ivCode3;
    private ImageView ivCode4;
    private ImageView ivCode5;
    private ImageView ivCode6;

    /**
     * Personal colour code read from the lock; it is assigned right before every setUpCode call,
     * which reads it character by character.
     */
    private String code;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_success_intro, container, false);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();
        leManager = LEManagerImpl.getInstance();

        ivCode1 = rootView.findViewById(R.id.imageView1);
        ivCode2 = rootView.findViewById(R.id.imageView2);
        ivCode3 = rootView.findViewById(R.id.imageView3);
        ivCode4 = rootView.findViewById(R.id.imageView4);
        ivCode5 = rootView.findViewById(R.id.imageView5);
        ivCode6 = rootView.findViewById(R.id.imageView6);

        // The pager builds this page while the colour-code step still runs; the listeners are
        // only dropped once this page is shown.
        if (getUserVisibleHint()) {
            removeSetUpListeners();
        }

        tvStoreSafely = rootView.findViewById(R.id.fragment_success_intro_personal_code_store_safely_tv);
        tvSuccessText = rootView.findViewById(R.id.fragment_success_intro_personal_code_success_tv);

        Button btnToHome = rootView.findViewById(R.id.fragment_success_intro_to_home_btn);
        Button btnToSettings = rootView.findViewById(R.id.fragment_success_intro_to_settings_btn);

        btnToHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SetUpActivity) getActivity()).setSuccesfullySetUp(true);
                Intent toHome = new Intent(getActivity(), HomeActivity.class);
                // Only the home path sends this boolean extra; the settings path starts its screen
                // with no extras.
                toHome.putExtra("SET_UP_FINISH_TO_HOME", true);
                startActivity(toHome);
                // Finishing the set-up activity means back from the next screen does not return to
                // the set-up pages.
                getActivity().finish();
            }
        });
        btnToSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SetUpActivity) getActivity()).setSuccesfullySetUp(true);
                Intent toSettings = new Intent(getActivity(), SettingsMenuActivity.class);
                startActivity(toSettings);
                getActivity().finish();
            }
        });

        // getLock() and its personal code must be non-null here, or equals throws. With the
        // "NO_HW_2" marker no code is read and the image views keep their layout visibility.
        if (!(StartApplication.getLock().getPersCode().equals("NO_HW_2"))) {
            code = StartApplication.getLock().getPersCode();
            ivCode1.setVisibility(View.VISIBLE);
            ivCode2.setVisibility(View.VISIBLE);
            ivCode3.setVisibility(View.VISIBLE);
            ivCode4.setVisibility(View.VISIBLE);
            ivCode5.setVisibility(View.VISIBLE);
            ivCode6.setVisibility(View.VISIBLE);
            setUpCode();
        } else {
            // INVISIBLE keeps the space the texts take in the layout, so the buttons do not shift
            // as they would with GONE.
            tvStoreSafely.setVisibility(View.INVISIBLE);
            tvSuccessText.setVisibility(View.INVISIBLE);
        }


        // Logs whether loading the data model was attempted at start and whether it worked, for
        // debugging the end of set-up.
        Log.d(LOG_TAG, "onCreateView: " + "isLoadDataModelTriedOnStart=" +
                StartApplication.isLoadDataModelTriedOnStart());
        Log.d(LOG_TAG, "onCreateView: " + "isLoadDataModelWasSuccess=" +
                StartApplication.isLoadDataModelWasSuccess());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            removeSetUpListeners();
            if (!(StartApplication.getLock().getPersCode().equals("NO_HW_2"))) {
                code = StartApplication.getLock().getPersCode();
                // Unlike onCreateView, this path also makes both texts visible, so a page shown
                // again after the marker case displays them.
                tvStoreSafely.setVisibility(View.VISIBLE);
                tvSuccessText.setVisibility(View.VISIBLE);
                ivCode1.setVisibility(View.VISIBLE);
                ivCode2.setVisibility(View.VISIBLE);
                ivCode3.setVisibility(View.VISIBLE);
                ivCode4.setVisibility(View.VISIBLE);
                ivCode5.setVisibility(View.VISIBLE);
                ivCode6.setVisibility(View.VISIBLE);
                setUpCode();
            } else {
                tvStoreSafely.setVisibility(View.INVISIBLE);
                tvSuccessText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Replaces the SweetBlue manager's state listener and the device's bond listener with no-op
     * listeners and pops the device's connect and state listeners, so set-up handlers stop
     * reacting to Bluetooth events. StartApplication.getDevice() must be non-null. The method can
     * run from both onCreateView and setUserVisibleHint, and each run pops again.
     */
    private void removeSetUpListeners() {
        // set listeners dummy
        leManager.getSweetBlueManager().setListener_State(new ManagerStateListener() {
            @Override
            public void onEvent(ManagerStateListener.StateEvent stateEvent) {

            }
        });

        StartApplication.getDevice().popListener_Connect();
        StartApplication.getDevice().popListener_State();
        StartApplication.getDevice().setListener_Bond(new BondListener() {
            @Override
            public void onEvent(BondEvent bondEvent) {

            }
        });
    }

    /**
     * The character at index i colours view i+1: '0' green, '1' blue, '2' red, '3' ice blue. For
     * example "013200" gives green, blue, ice blue, red, green, green.
     */
    private void setUpCode() {
        // show symbols
        Log.i(LOG_TAG, "setUpCode: " + code);

        // A code shorter than six leaves the trailing views with their layout background, and
        // indices past 5 match no view, so they change nothing.
        for (int i = 0; i < code.length(); i++) {
            Log.i(LOG_TAG, "setUpCode: " + code.charAt(i));
            if (code.charAt(i) == '0') {
                Log.i(LOG_TAG, "setUpCode: GREEN");
                if (i == 0) {
                    ivCode1.setBackground(getResources().getDrawable(
                            R.drawable.rounded_color_filled_green));
                } else if (i == 1) {
                    ivCode2.setBackground(getResources().getDrawable(
                            R.drawable.rounded_color_filled_green));
                } else if (i == 2) {
                    ivCode3.setBackground(getResources().getDrawable(
                            R.drawable.rounded_color_filled_green));
                } else if (i == 3) {
                    ivCode4.setBackground(getResources().getDrawable(
                            R.drawable.rounded_color_filled_green));
                } else if (i == 4) {
                    ivCode5.setBackground(getResources().getDrawable(
                            R.drawable.rounded_color_filled_green));
                } else if (i == 5) {
                    ivCode6.setBackground(getResources().getDrawable(
                            R.drawable.rounded_color_filled_green));
                }
            } else if (code.charAt(i) == '1') {
                Log.i(LOG_TAG, "setUpCode: BLUE");
                if (i == 0) {
                    ivCode1.setBackground(getResources().getDrawable(
                            R.drawable.rounded_color_filled_blue));
                } else if (i == 1) {
                    ivCode2.setBackground(getResources().getDrawable(
                            R.drawable.rounded_color_filled_blue));
                } else if (i == 2) {
                    ivCode3.setBackground(getResources().getDrawable(
                            R.drawable.rounded_color_filled_blue));
                } else if (i == 3) {
                    ivCode4.setBackground(getResources().getDrawable(
                            R.drawable.rounded_color_filled_blue));
                } else if (i == 4) {
                    ivCode5.setBackground(getResources().getDrawable(
                            R.drawable.rounded_color_filled_blue));
                } else if (i == 5) {
                    ivCode6.setBackground(getResources().getDrawable(
                            R.drawable.rounded_color_filled_blue));
                }
            } else if (code.charAt(i) == '2') {
                Log.i(LOG_TAG, "setUpCode: RED");
                if (i == 0) {
                    ivCode1.setBackground(getResources().getDrawable(
                            R.drawable.rounded_color_filled_red));
                } else if (i == 1) {
                    ivCode2.setBackground(getResources().getDrawable(
                            R.drawable.rounded_color_filled_red));
                } else if (i == 2) {
                    ivCode3.setBackground(getResources().getDrawable(
                            R.drawable.rounded_color_filled_red));
                } else if (i == 3) {
                    ivCode4.setBackground(getResources().getDrawable(
                            R.drawable.rounded_color_filled_red));
                } else if (i == 4) {
                    ivCode5.setBackground(getResources().getDrawable(
                            R.drawable.rounded_color_filled_red));
                } else if (i == 5) {
                    ivCode6.setBackground(getResources().getDrawable(
                            R.drawable.rounded_color_filled_red));
                }
            } else if (code.charAt(i) == '3') {
                // '3' is the last value handled; any other character is only logged above and
                // leaves its view unchanged.
                Log.i(LOG_TAG, "setUpCode: ICE_BLUE");
                if (i == 0) {
                    ivCode1.setBackground(getResources().getDrawable(
                            R.drawable.rounded_color_filled_ice_blue));
                } else if (i == 1) {
                    ivCode2.setBackground(getResources().getDrawable(
                            R.drawable.rounded_color_filled_ice_blue));
                } else if (i == 2) {
                    ivCode3.setBackground(getResources().getDrawable(
                            R.drawable.rounded_color_filled_ice_blue));
                } else if (i == 3) {
                    ivCode4.setBackground(getResources().getDrawable(
                            R.drawable.rounded_color_filled_ice_blue));
                } else if (i == 4) {
                    ivCode5.setBackground(getResources().getDrawable(
                            R.drawable.rounded_color_filled_ice_blue));
                } else if (i == 5) {
                    ivCode6.setBackground(getResources().getDrawable(
                            R.drawable.rounded_color_filled_ice_blue));
                }
            }
        }
    }
}
