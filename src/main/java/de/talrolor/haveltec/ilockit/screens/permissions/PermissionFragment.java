/*
 * Shows one permission page with an icon, a message and an agree button, and the click action
 * depends on the PermissionRequests value in the fragment's arguments. LOCATION asks for fine
 * location at runtime. BATTERY, on Android M or later, opens the system request to ignore battery
 * optimizations, and POWER_MANAGEMENT shows a dialog built by PowerManagement. On success each
 * path either moves the pager on through the host activity, which is cast to
 * PermissionViewPagerListener, or on the last page starts SignInSignUpActivity with sign-up shown
 * and finishes the host. The page indices 1 and 2 used here match the order built by
 * PermissionViewPagerAdapter.
 */
package de.talrolor.haveltec.ilockit.screens.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.helper.Check;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.power.PowerManagement;
import de.talrolor.haveltec.ilockit.screens.account.SignInSignUpActivity;

/**
 * Fragment to handle permissions or battery optimization request
 */
public class PermissionFragment extends Fragment {

    private static final String LOG_TAG = PermissionFragment.class.getName();

    /**
     * Set in onAttach from the host activity, and it stays null when that cast fails.
     */
    private PermissionViewPagerListener permissionViewPagerListener;

    /**
     * Keeps the BATTERY default unless onCreateView finds arguments to read the request from.
     */
    private PermissionRequests requests = PermissionRequests.BATTERY;

    /**
     * Holds the screen that follows the last page: the sign-up activity. It is built in
     * onCreateView and reused by the click handler, the activity result and the dialog callback.
     */
    private Intent intent;

    /**
     * Separate request codes let onActivityResult and onRequestPermissionsResult tell their own
     * results apart.
     */
    private static final int MY_PERMISSION_GPS_REQUEST_CODE = 91;
    private static final int MY_PERMISSION_BATTERY_REQUEST_CODE = 33;


    /**
     * Puts the drawable id, message and request kind in the argument bundle so they survive when
     * the fragment is re-created; onCreateView reads them back under the same keys.
     */
    public static PermissionFragment newInstance(int id, String text, PermissionRequests request){
        PermissionFragment fragment = new PermissionFragment();
        Bundle args = new Bundle();
        args.putInt("PERMISSION_ICON", id);
        args.putString("PERMISSION_TEXT", text);
        args.putSerializable("PERMISSION_REQUEST", request);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_permission, container, false);

        ImageView iconIV = rootView.findViewById(R.id.fragment_permission_iv);
        ImageView huaweiIV = rootView.findViewById(R.id.fragment_permission_huawei_auto_start_iv);
        TextView textTV = rootView.findViewById(R.id.fragment_permission_tv);
        Button agreeBtn = rootView.findViewById(R.id.fragment_permission_agree_btn);
        // Rebuilt each time the view is created, so every callback below uses the instance from
        // the current view.
        intent = new Intent(getContext(), SignInSignUpActivity.class);
        intent.putExtra("SHOW_SIGN_UP", true);
        if(getArguments() != null){
            iconIV.setImageDrawable(getResources().getDrawable(getArguments().getInt("PERMISSION_ICON")));
            textTV.setText(getArguments().getString("PERMISSION_TEXT"));
            requests = (PermissionRequests) getArguments().getSerializable("PERMISSION_REQUEST");
            // On Huawei devices an extra image about auto-start is made visible next to the
            // message.
            if(Utils.isHuawei()){
                huaweiIV.setVisibility(View.VISIBLE);
            }
        }
        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (requests){
                    case BATTERY:
                        // Below M the BATTERY case does nothing, and the adapter only builds a
                        // BATTERY page on M or later.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // When this check returns true, no system request is made and the flow
                            // advances right away, with the same branching used after a RESULT_OK.
                            if(Check.checkBatteryOptimization()) {
                                if(PowerManagement.isBatteryOptimizationAvailable(getContext())){
                                    // Page 2 is POWER_MANAGEMENT, which the adapter adds only when
                                    // battery optimization is available on M or later; otherwise
                                    // BATTERY is the last page and the flow ends.
                                    permissionViewPagerListener.setCurrentItem(2);
                                }else{
                                    startActivity(intent);
                                    getActivity().finish();
                                }
                            }else{
                                try {
                                    // Asks the system to exempt this package by name, and the
                                    // answer comes back in onActivityResult under
                                    // MY_PERMISSION_BATTERY_REQUEST_CODE.
                                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                    startActivityForResult(intent, MY_PERMISSION_BATTERY_REQUEST_CODE);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                    // Used when no activity handles the direct request: it opens
                                    // the general battery optimization settings and reports back
                                    // under the same request code.
                                    Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                                    startActivityForResult(intent, MY_PERMISSION_BATTERY_REQUEST_CODE);
                                }
                            }
                        }break;
                    case LOCATION:
                        // The answer arrives in onRequestPermissionsResult, and a denial leaves
                        // the user on this page to press the button again.
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSION_GPS_REQUEST_CODE);
                        break;
                    case POWER_MANAGEMENT:
                        // Accepting the dialog ends the flow with the sign-up screen, cancelling
                        // keeps the user on this page, and a null dialog means nothing is shown.
                        AlertDialog manageDialog = PowerManagement.getBatteryOptimizationDialog(getContext(), new PowerManagement.OnBatteryOptimizationAccepted(){

                            @Override
                            public void onBatteryOptimizationAccepted() {
                                startActivity(intent);
                                getActivity().finish();
                            }
                        }, new PowerManagement.OnBatteryOptimizationCanceled(){

                            @Override
                            public void onBatteryOptimizationCanceled() {
                            }
                        });
                        if(manageDialog != null){
                            manageDialog.show();
                        }
                        break;
                }
            }
        });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only RESULT_OK advances, using the same branching as the click handler.
        if (requestCode == MY_PERMISSION_BATTERY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if(PowerManagement.isBatteryOptimizationAvailable(getContext())){
                permissionViewPagerListener.setCurrentItem(2);
            }else{
                startActivity(intent);
                getActivity().finish();
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == MY_PERMISSION_GPS_REQUEST_CODE) {
            // An empty result array, which Android returns when the request is interrupted, counts
            // the same as a denial and leaves the page as it is.
            if (0 < grantResults.length && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Page 1 is BATTERY on M or later and POWER_MANAGEMENT below M. Below M without
                // battery optimization the location page is the only one, and the flow ends.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !PowerManagement.isBatteryOptimizationAvailable(getContext())) {
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    permissionViewPagerListener.setCurrentItem(1);
                }
            }
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try{
            // The host must implement PermissionViewPagerListener; if it doesn't, the error is
            // only logged.
            permissionViewPagerListener = (PermissionViewPagerListener) context;
        }catch (ClassCastException e){
            Log.e(LOG_TAG, "Activity dont impl. this interface", e);
        }
    }
}
