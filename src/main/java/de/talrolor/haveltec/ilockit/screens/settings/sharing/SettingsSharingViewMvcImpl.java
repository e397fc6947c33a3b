/*
 * Builds the sharing-settings screen from a layout, passes each button or help tap to every
 * registered listener, and lets a controller drive what is shown. The constructor inflates the
 * root view and looks up all widgets before it attaches click handlers, and every other method
 * relies on those fields being set. A caller switches between the "no code" and "code active"
 * button sets with toggleSharingOptions, colours the six code indicators with setSharingCode, and
 * blocks input with a modal progress dialog or by disabling buttons.
 */
package de.talrolor.haveltec.ilockit.screens.settings.sharing;

import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

public class SettingsSharingViewMvcImpl extends BaseObservableViewMvc<SettingsSharingViewMvc.Listener>
        implements SettingsSharingViewMvc {
    /**
     * Created once in the constructor and reused for every showProgress call, so only one dialog
     * exists per view.
     */
    private ProgressDialog progressDialog;
    /**
     * disableSettings and enableSettings change only four of these buttons; btnShareCode keeps its
     * enabled state.
     */
    private Button btnCreateCode, btnShareCode, btnDeactivateCode, btnChangeCode, btnTeachNewDevice;
    private ImageButton helpSharing;
    /**
     * One indicator per code position: codeIv1 shows index 0 of the code string, and so on up to
     * codeIv6 for index 5.
     */
    private ImageView codeIv1, codeIv2, codeIv3, codeIv4, codeIv5, codeIv6;

    public SettingsSharingViewMvcImpl(LayoutInflater layoutInflater, ViewGroup container) {
        // attachToRoot is false, so the inflated layout is not added to container here; container
        // only supplies layout parameters.
        setRootView(layoutInflater.inflate(R.layout.activity_settings_sharing, container, false));
        progressDialog = new ProgressDialog(getContext());
        // With cancelable off, the back key does not close the dialog, so only hideProgress
        // removes it.
        progressDialog.setCancelable(false);
        btnCreateCode = findViewById(R.id.activity_settings_sharing_create_code_btn);
        btnShareCode = findViewById(R.id.activity_settings_sharing_share_btn);
        btnDeactivateCode = findViewById(R.id.activity_settings_sharing_disable_code_btn);
        btnChangeCode = findViewById(R.id.activity_settings_sharing_change_code_btn);
        btnTeachNewDevice = findViewById(R.id.settings_sharing_activity_pair_new_device_btn);
        helpSharing = findViewById(R.id.activity_settings_sharing_info_sharing_ib);
        codeIv1 = findViewById(R.id.settings_activity_code_iv_1);
        codeIv2 = findViewById(R.id.settings_activity_code_iv_2);
        codeIv3 = findViewById(R.id.settings_activity_code_iv_3);
        codeIv4 = findViewById(R.id.settings_activity_code_iv_4);
        codeIv5 = findViewById(R.id.settings_activity_code_iv_5);
        codeIv6 = findViewById(R.id.settings_activity_code_iv_6);

        // Each handler reads getListeners() at tap time, so listeners added after construction are
        // still notified; with no listeners a tap does nothing.
        btnCreateCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (SettingsSharingViewMvc.Listener listener : getListeners()) {
                    listener.onCreateCodeClicked();
                }
            }
        });

        btnShareCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                for (SettingsSharingViewMvc.Listener listener : getListeners()) {
                    listener.onShareCodeClicked();
                }
            }
        });

        btnChangeCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                for (SettingsSharingViewMvc.Listener listener : getListeners()) {
                    listener.onChangeCodeClicked();
                }
            }
        });

        btnDeactivateCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (SettingsSharingViewMvc.Listener listener : getListeners()) {
                    listener.onDisableCodeClicked();
                }
            }
        });

        btnTeachNewDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (SettingsSharingViewMvc.Listener listener : getListeners()) {
                    listener.onPairNewDeviceClicked();
                }
            }
        });

        // The help button is outside disableSettings, so it still reports taps while the other
        // settings are disabled.
        helpSharing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (SettingsSharingViewMvc.Listener listener : getListeners()) {
                    listener.onInfoSharingCodeClicked();
                }
            }
        });
    }

    @Override
    public void showProgress(String message) {
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    @Override
    public void hideProgress() {
        // The isShowing check lets hideProgress be called when no dialog is shown, for example
        // twice in a row, without dismissing again.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void disableSettings() {
        btnChangeCode.setEnabled(false);
        btnDeactivateCode.setEnabled(false);
        btnCreateCode.setEnabled(false);
        btnTeachNewDevice.setEnabled(false);
    }

    @Override
    public void enableSettings() {
        btnChangeCode.setEnabled(true);
        btnDeactivateCode.setEnabled(true);
        btnCreateCode.setEnabled(true);
        btnTeachNewDevice.setEnabled(true);
    }

    /**
     * A null code throws NullPointerException at code.length(). Only indexes 0 to 5 map to an
     * indicator, so extra characters are ignored, and any character other than '0', '1' or '2'
     * leaves that indicator with its previous colour.
     */
    @Override
    public void setSharingCode(String code) {
        // Each digit colours one code indicator: '0' green, '1' blue, '2' red
        for (int i = 0; i < code.length(); i++) {
            // Example: code "201" makes codeIv1 red, codeIv2 green and codeIv3 blue, while codeIv4
            // to codeIv6 keep whatever filter they had before.
            if ('0' == code.charAt(i)) {
                if (i == 0) {
                    codeIv1.setColorFilter(ContextCompat.getColor(getContext(), R.color.green), PorterDuff.Mode.SRC_IN);
                } else if (i == 1) {
                    codeIv2.setColorFilter(ContextCompat.getColor(getContext(), R.color.green), PorterDuff.Mode.SRC_IN);
                } else if (i == 2) {
                    codeIv3.setColorFilter(ContextCompat.getColor(getContext(), R.color.green), PorterDuff.Mode.SRC_IN);
                } else if (i == 3) {
                    codeIv4.setColorFilter(ContextCompat.getColor(getContext(), R.color.green), PorterDuff.Mode.SRC_IN);
                } else if (i == 4) {
                    codeIv5.setColorFilter(ContextCompat.getColor(getContext(), R.color.green), PorterDuff.Mode.SRC_IN);
                } else if (i == 5) {
                    codeIv6.setColorFilter(ContextCompat.getColor(getContext(), R.color.green), PorterDuff.Mode.SRC_IN);
                }
            } else if ('1' == code.charAt(i)) {
                if (i == 0) {
                    codeIv1.setColorFilter(ContextCompat.getColor(getContext(), R.color.blue), PorterDuff.Mode.SRC_IN);
                } else if (i == 1) {
                    codeIv2.setColorFilter(ContextCompat.getColor(getContext(), R.color.blue), PorterDuff.Mode.SRC_IN);
                } else if (i == 2) {
                    codeIv3.setColorFilter(ContextCompat.getColor(getContext(), R.color.blue), PorterDuff.Mode.SRC_IN);
                } else if (i == 3) {
                    codeIv4.setColorFilter(ContextCompat.getColor(getContext(), R.color.blue), PorterDuff.Mode.SRC_IN);
                } else if (i == 4) {
                    codeIv5.setColorFilter(ContextCompat.getColor(getContext(), R.color.blue), PorterDuff.Mode.SRC_IN);
                } else if (i == 5) {
                    codeIv6.setColorFilter(ContextCompat.getColor(getContext(), R.color.blue), PorterDuff.Mode.SRC_IN);
                }
            } else if ('2' == code.charAt(i)) {
                if (i == 0) {
                    codeIv1.setColorFilter(ContextCompat.getColor(getContext(), R.color.red), PorterDuff.Mode.SRC_IN);
                } else if (i == 1) {
                    codeIv2.setColorFilter(ContextCompat.getColor(getContext(), R.color.red), PorterDuff.Mode.SRC_IN);
                } else if (i == 2) {
                    codeIv3.setColorFilter(ContextCompat.getColor(getContext(), R.color.red), PorterDuff.Mode.SRC_IN);
                } else if (i == 3) {
                    codeIv4.setColorFilter(ContextCompat.getColor(getContext(), R.color.red), PorterDuff.Mode.SRC_IN);
                } else if (i == 4) {
                    codeIv5.setColorFilter(ContextCompat.getColor(getContext(), R.color.red), PorterDuff.Mode.SRC_IN);
                } else if (i == 5) {
                    codeIv6.setColorFilter(ContextCompat.getColor(getContext(), R.color.red), PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    @Override
    public void toggleSharingOptions(boolean sharingEnabled) {
        // true hides the create button and shows share, change and deactivate; false does the
        // reverse. GONE also frees the layout space, so only one of the two button sets takes room
        // on screen.
        if (sharingEnabled) {
            btnCreateCode.setVisibility(View.GONE);
            btnShareCode.setVisibility(View.VISIBLE);
            btnChangeCode.setVisibility(View.VISIBLE);
            btnDeactivateCode.setVisibility(View.VISIBLE);

        } else {
            btnCreateCode.setVisibility(View.VISIBLE);
            btnShareCode.setVisibility(View.GONE);
            btnChangeCode.setVisibility(View.GONE);
            btnDeactivateCode.setVisibility(View.GONE);
            // Turning sharing off resets all six indicators to colorPrimary. The true branch sets
            // no colours, so a caller must follow it with setSharingCode to show the current code.
            codeIv1.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            codeIv2.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            codeIv3.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            codeIv4.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            codeIv5.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            codeIv6.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

        }
    }

    /**
     * The value is passed straight to setVisibility, so it must be View.VISIBLE, View.INVISIBLE or
     * View.GONE. toggleSharingOptions never touches this button, so its visibility is controlled
     * only here.
     */
    @Override
    public void setBtnParNewDeviceVisibility(int visibility) {
        btnTeachNewDevice.setVisibility(visibility);
    }
}
