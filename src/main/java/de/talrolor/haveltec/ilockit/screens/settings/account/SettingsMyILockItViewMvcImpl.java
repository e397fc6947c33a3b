/*
 * Builds the lock details screen from its layout and forwards each of its five buttons to every
 * registered listener. The controller fills in the name, firmware and personal code, and can block
 * the buttons that need a connection. One modal progress dialog, made at construction, is reused
 * by every showProgress call. The personal code is drawn as up to six coloured dots, one per
 * digit. For older hardware, hideLayoutForHW1 removes the personal code text, its dots and its
 * change button.
 */
package de.talrolor.haveltec.ilockit.screens.settings.account;

import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

/**
 * View for the "my lock" screen. Disabling the settings leaves renaming and removing the lock
 * available, since neither needs a connection.
 */
public class SettingsMyILockItViewMvcImpl extends BaseObservableViewMvc<SettingsMyILockItViewMvc.Listener> implements SettingsMyILockItViewMvc {

    private ProgressDialog progressDialog;
    private TextView tvLockName;
    private TextView tvFirmware;
    private TextView tvPersonalCode;
    private LinearLayout llPersonalCode;
    /**
     * Six dot views in display order; digit i of the code colours ivCode[i].
     */
    private ImageView[] ivCode;
    /**
     * Kept as fields, unlike the rename and remove buttons, because disableSettings,
     * enableSettings and hideLayoutForHW1 change them after construction.
     */
    private Button btnChangePersonalCode;
    private Button btnFirmwareUpdate;
    private Button btnFactoryReset;

    public SettingsMyILockItViewMvcImpl(LayoutInflater inflater, ViewGroup parent) {
        setRootView(inflater.inflate(R.layout.activity_settings_my_i_lock_it, parent, false));
        progressDialog = new ProgressDialog(getContext());
        // Only hideProgress closes the dialog.
        progressDialog.setCancelable(false);

        tvLockName = findViewById(R.id.activity_settings_my_i_lock_it_name_tv);
        tvFirmware = findViewById(R.id.activity_settings_my_i_lock_it_firmware_tv);
        tvPersonalCode = findViewById(R.id.activity_settings_my_i_lock_it_personal_code_tv);
        llPersonalCode = findViewById(R.id.activity_settings_my_i_lock_it_personal_code_layout);
        ivCode = new ImageView[]{
                findViewById(R.id.activity_settings_my_i_lock_it_code_1_iv),
                findViewById(R.id.activity_settings_my_i_lock_it_code_2_iv),
                findViewById(R.id.activity_settings_my_i_lock_it_code_3_iv),
                findViewById(R.id.activity_settings_my_i_lock_it_code_4_iv),
                findViewById(R.id.activity_settings_my_i_lock_it_code_5_iv),
                findViewById(R.id.activity_settings_my_i_lock_it_code_6_iv)};
        Button btnChangeName = findViewById(R.id.activity_settings_my_i_lock_it_change_name_btn);
        btnFirmwareUpdate = findViewById(R.id.activity_settings_my_i_lock_it_firmware_update_btn);
        btnChangePersonalCode = findViewById(R.id.activity_settings_my_i_lock_it_change_personal_code_btn);
        Button btnRemoveLock = findViewById(R.id.activity_settings_my_i_lock_it_remove_lock_btn);
        btnFactoryReset = findViewById(R.id.activity_settings_my_i_lock_it_factory_reset_btn);

        btnChangeName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onChangeLockNameClicked();
                }
            }
        });
        btnFirmwareUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onFirmwareUpdateClicked();
                }
            }
        });
        btnChangePersonalCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onChangePersonalCodeClicked();
                }
            }
        });
        btnRemoveLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onRemoveLockClicked();
                }
            }
        });
        btnFactoryReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onFactoryResetClicked();
                }
            }
        });
    }

    @Override
    public void showProgress(String message) {
        // Setting the message before show lets one dialog serve every progress step. A further
        // call while the dialog is showing only changes its text.
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    @Override
    public void hideProgress() {
        // The check lets hideProgress run with no dialog on screen, for example twice in a row or
        // before any showProgress, without dismissing anything.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void disableSettings() {
        // Renaming and removing stay enabled; only these three buttons are toggled, and
        // enableSettings must switch back exactly the same set.
        btnFirmwareUpdate.setEnabled(false);
        btnChangePersonalCode.setEnabled(false);
        btnFactoryReset.setEnabled(false);
    }

    @Override
    public void enableSettings() {
        btnFirmwareUpdate.setEnabled(true);
        btnChangePersonalCode.setEnabled(true);
        btnFactoryReset.setEnabled(true);
    }

    @Override
    public void setLockName(String name) {
        tvLockName.setText(name);
    }

    @Override
    public void setFirmwareVersion(String firmware) {
        tvFirmware.setText(firmware);
    }

    @Override
    public void setPersonalCodeText(String text) {
        tvPersonalCode.setText(text);
    }

    @Override
    public void setPersonalCode(String code) {
        // Stops at the shorter of the code and the six dots. For example, "0123" colours dots 1 to
        // 4 green, blue, red and ice blue, and leaves dots 5 and 6 as they were. A seventh digit
        // is ignored.
        for (int i = 0; i < code.length() && i < ivCode.length; i++) {
            // A character other than 0 to 3 leaves that dot's background unchanged; an empty code
            // changes no dot at all.
            switch (code.charAt(i)) {
                case '0':
                    ivCode[i].setBackgroundResource(R.drawable.rounded_color_filled_green);
                    break;
                case '1':
                    ivCode[i].setBackgroundResource(R.drawable.rounded_color_filled_blue);
                    break;
                case '2':
                    ivCode[i].setBackgroundResource(R.drawable.rounded_color_filled_red);
                    break;
                case '3':
                    ivCode[i].setBackgroundResource(R.drawable.rounded_color_filled_ice_blue);
                    break;
            }
        }
    }

    @Override
    public void hideLayoutForHW1() {
        // Hides all three parts of the personal code block. A later enableSettings re-enables the
        // change button but does not make it visible again.
        tvPersonalCode.setVisibility(View.GONE);
        llPersonalCode.setVisibility(View.GONE);
        btnChangePersonalCode.setVisibility(View.GONE);
    }
}
