/*
 * Lets the user enter a six-color personal code by tapping color buttons and writes it to the lock
 * over Bluetooth. The colors list holds six slots, and the one selected slot acts as the input
 * cursor: adding or removing a color moves the cursor and repaints the slot views, and the send
 * button appears once the sixth slot holds a color. On send, the colors are packed in pairs into
 * three bytes and written. Bonded locks get the bytes directly on a personal-code characteristic,
 * while no-bond locks get them wrapped by NoBondManager. On write success the code is stored on
 * the lock, saved to the database, shown in the settings screen, and the dialog closes.
 */
package de.talrolor.haveltec.ilockit.screens.settings.account.changepersonalcode;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.idevicesinc.sweetblue.ReadWriteListener;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDevice;
import de.talrolor.haveltec.ilockit.bluetooth.device.LEDeviceImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.Commands;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondCommandNumbers;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManager;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondManagerImpl;
import de.talrolor.haveltec.ilockit.bluetooth.nobond.NoBondStatus;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.constants.Constants;
import de.talrolor.haveltec.ilockit.helper.ToastHelper;
import de.talrolor.haveltec.ilockit.helper.Utils;
import de.talrolor.haveltec.ilockit.network.Session;
import de.talrolor.haveltec.ilockit.network.UseCaseSync;
import de.talrolor.haveltec.ilockit.screens.settings.account.SettingsMyILockItActivity;
import de.talrolor.haveltec.ilockit.screens.setup.colorcode.ColorCode;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;
import de.talrolor.haveltec.ilockit.tasks.database_tasks.DbUpdatePersonalCode;

import java.util.ArrayList;

/**
 * Implements both listener interfaces so that bonded-lock write results and no-bond status
 * notifications arrive here.
 */
public class ChangePersonalCodeDialogFragment extends DialogFragment implements LEDevice.Listener, NoBondManager.Listener {

    private static final String LOG_TAG = ChangePersonalCodeDialogFragment.class.getName();

    /**
     * These values become the decimal digits of the code that is sent, so changing them changes
     * the bytes written to the lock.
     */
    private static final int COLOR_GREEN = 0;
    private static final int COLOR_BLUE = 1;
    private static final int COLOR_RED = 2;
    private static final int COLOR_ICE_BLUE = 3;
    // Marks a code position that has no color yet
    private static final int COLOR_EMPTY = 99;

    /**
     * Six slots filled in order, with at most one slot marked selected as the cursor; when all six
     * are filled, none is selected.
     */
    private ArrayList<ColorCode> colors = new ArrayList<>();

    private ImageView ivCode1;
    private ImageView ivCode2;
    private ImageView ivCode3;
    private ImageView ivCode4;
    private ImageView ivCode5;
    private ImageView ivCode6;

    private Button btnSendCode;
    private Button btnCancel;

    private LEDevice leDevice;
    private NoBondManager noBondManager;
    /**
     * Holds the bytes from the last send, which the success callbacks read back to store the code,
     * so it must be set before the write is issued.
     */
    private byte[] data;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_color_picker, container, false);
        setCancelable(false);

        setUpList();

        leDevice = LEDeviceImpl.getInstance();
        // Listeners are added on each view creation and again in onStart, and removed in onStop.
        leDevice.registerListener(ChangePersonalCodeDialogFragment.this);

        // isNoBond decides the write path, whether the ice-blue color is offered, and whether
        // noBondManager is set at all; it stays null for bonded locks.
        if(StartApplication.getLock().isNoBond()) {
            noBondManager = NoBondManagerImpl.getInstance();
            noBondManager.registerListener(this);
        }

        ImageView colorRed = view.findViewById(R.id.dialog_fragment_color_picker_red_iv);
        ImageView colorBlue = view.findViewById(R.id.dialog_fragment_color_picker_blue_iv);
        ImageView colorGreen = view.findViewById(R.id.dialog_fragment_color_picker_green_iv);
        ImageView colorIceBlue = view.findViewById(R.id.dialog_fragment_color_picker_ice_blue_iv);

        ivCode1 = view.findViewById(R.id.fragment_create_color_code_1_iv);
        ivCode2 = view.findViewById(R.id.fragment_create_color_code_2_iv);
        ivCode3 = view.findViewById(R.id.fragment_create_color_code_3_iv);
        ivCode4 = view.findViewById(R.id.fragment_create_color_code_4_iv);
        ivCode5 = view.findViewById(R.id.fragment_create_color_code_5_iv);
        ivCode6 = view.findViewById(R.id.fragment_create_color_code_6_iv);

        TextView tvRemove = view.findViewById(R.id.dialog_fragment_color_picker_remove_tv);

        btnSendCode = view.findViewById(R.id.dialog_fragment_color_picker_transfer_code_btn);
        btnCancel = view.findViewById(R.id.dialog_fragment_color_picker_cancel_btn);

        colorGreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addColor(COLOR_GREEN);
                setVisibilityOfTransferCodeBtn();
            }
        });

        colorBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addColor(COLOR_BLUE);
                setVisibilityOfTransferCodeBtn();
            }
        });

        colorRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addColor(COLOR_RED);
                setVisibilityOfTransferCodeBtn();
            }
        });

        // Only no-bond locks get the fourth color, so bonded codes use just the digits 0 to 2;
        // INVISIBLE keeps the button's layout space.
        colorIceBlue.setVisibility(StartApplication.getLock().isNoBond() ? View.VISIBLE : View.INVISIBLE);
        colorIceBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addColor(COLOR_ICE_BLUE);
                setVisibilityOfTransferCodeBtn();
            }
        });

        tvRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeColor();
                setVisibilityOfTransferCodeBtn();
            }
        });

        btnSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each pair of slots is joined as decimal text and parsed. For example, green (0)
                // then red (2) gives "02", which is 2, and red then blue gives "21", which is 21.
                // The largest pair is "33", which fits a byte. This runs only when the button is
                // visible, so all six slots hold colors.
                byte number1 = Byte.parseByte("" + colors.get(0).getCodeColor().byteValue() + colors.get(1).getCodeColor().byteValue());
                byte number2 = Byte.parseByte("" + colors.get(2).getCodeColor().byteValue() + colors.get(3).getCodeColor().byteValue());
                byte number3 = Byte.parseByte("" + colors.get(4).getCodeColor().byteValue() + colors.get(5).getCodeColor().byteValue());

                data = new byte[]{number1, number2, number3};

                // The auth id is Base64-decoded and one fixed byte is appended.
                // NoBondManager.response then combines this with the personal-code command and the
                // three bytes, and the result goes to the user I/O characteristic.
                if(StartApplication.getLock().isNoBond())
                    leDevice.write(Constants.AUTH_SERVICE, Constants.USER_INPUT_OUTPUT, noBondManager.response(Utils.concat(Base64.decode(StartApplication.getLock().getAuthId(), Base64.DEFAULT), new byte[]{18}), Commands.RESPONSE_PERSONAL_CODE, data), ChangePersonalCodeDialogFragment.this);
                else
                    leDevice.write(Constants.SERVICE, Constants.PERSONAL_CODE, data, ChangePersonalCodeDialogFragment.this);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel is visible only while the sixth slot is empty, so a full code must be
                // shortened before the dialog can be dismissed this way.
                getDialog().cancel();
            }
        });

        return view;
    }


    /**
     * Steps the cursor back one slot and clears that slot. With colors in slots 0 to 2 and the
     * cursor at 3, the loop stops at i = 2: slot 3 becomes empty and unselected, and slot 2
     * becomes empty and selected. If all six are filled, no slot is selected, so the loop reaches
     * i = 5 and clears and selects that slot. A cursor at slot 0 means nothing is entered, so
     * nothing changes.
     */
    private void removeColor() {

        for(int i = 0; i < colors.size(); i++) {
            if(i == 5) {
                colors.set(5, new ColorCode(COLOR_EMPTY, true));
                updateItemSelector(5);
            } else {
                if(i == 0 && colors.get(i).isSelected())
                    break;
                else if(!colors.get(i).isSelected() && colors.get(i + 1).isSelected()) {
                    // Resetting the stroke background also replaces the filled color drawable, so
                    // the cleared slot looks empty again.
                    colors.set(i + 1, new ColorCode(COLOR_EMPTY, false));
                    colors.set(i, new ColorCode(COLOR_EMPTY, true));
                    updateItemSelector(i + 1);
                    updateItemSelector(i);
                    break;
                }
            }
        }
    }


    /**
     * Puts the color into the selected slot and advances the cursor. The break is required:
     * without it, the next iteration would find the newly selected slot and fill it with the same
     * color. At slot 5 there is no next slot, so the code is complete with nothing selected. If
     * nothing is selected, the tap is ignored.
     */
    private void addColor(int color) {

        for(int i = 0; i < colors.size(); i++) {
            if (colors.get(i).isSelected()) {
                colors.set(i, new ColorCode(color, false));
                updateColorCode(i);
                if(i != 5) {
                    colors.set(i + 1, new ColorCode(COLOR_EMPTY, true));
                    updateItemSelector(i + 1);
                    break;
                }
            }
        }
    }

    /**
     * Draws a slot outline as selected or not selected according to the slot's current flag, so
     * the list must be updated before calling this.
     */
    private void updateItemSelector(int indicator) {

        if(indicator == 0) {
            if(colors.get(indicator).isSelected()) {
                ivCode1.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_selected));
            } else
                ivCode1.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_not_selected));
        } else if(indicator == 1) {
            if(colors.get(indicator).isSelected()) {
                ivCode2.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_selected));
            } else
                ivCode2.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_not_selected));
        } else if(indicator == 2) {
            if(colors.get(indicator).isSelected()) {
                ivCode3.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_selected));
            } else
                ivCode3.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_not_selected));
        } else if(indicator == 3) {
            if(colors.get(indicator).isSelected()) {
                ivCode4.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_selected));
            } else
                ivCode4.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_not_selected));
        } else if(indicator == 4) {
            if(colors.get(indicator).isSelected()) {
                ivCode5.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_selected));
            } else
                ivCode5.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_not_selected));
        } else if(indicator == 5) {
            if(colors.get(indicator).isSelected()) {
                ivCode6.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_selected));
            } else
                ivCode6.setBackground(getResources().getDrawable(R.drawable.rounded_color_stroke_not_selected));
        }
    }


    /**
     * COLOR_EMPTY has no case, so an empty slot keeps whatever background it has; removeColor
     * repaints cleared slots through updateItemSelector instead.
     */
    private void updateColorCode(int indicator) {

        switch (colors.get(indicator).getCodeColor()) {

            case COLOR_GREEN:
                setColorCode(indicator, getResources().getDrawable(R.drawable.rounded_color_filled_green));
                break;
            case COLOR_BLUE:
                setColorCode(indicator, getResources().getDrawable(R.drawable.rounded_color_filled_blue));
                break;
            case COLOR_RED:
                setColorCode(indicator, getResources().getDrawable(R.drawable.rounded_color_filled_red));
                break;
            case COLOR_ICE_BLUE:
                setColorCode(indicator, getResources().getDrawable(R.drawable.rounded_color_filled_ice_blue));
                break;
        }
    }


    /**
     * Maps a slot index from 0 to 5 onto its image view; other indexes do nothing.
     */
    private void setColorCode(int indicator, Drawable drawable) {

        switch (indicator) {

            case 0:
                ivCode1.setBackground(drawable);
                break;
            case 1:
                ivCode2.setBackground(drawable);
                break;
            case 2:
                ivCode3.setBackground(drawable);
                break;
            case 3:
                ivCode4.setBackground(drawable);
                break;
            case 4:
                ivCode5.setBackground(drawable);
                break;
            case 5:
                ivCode6.setBackground(drawable);
                break;
        }
    }


    /**
     * Because slots fill strictly in order, slot 5 holding a color means all six are set, and only
     * then can the code be sent.
     */
    private void setVisibilityOfTransferCodeBtn() {

        if(colors.get(5).getCodeColor() == COLOR_EMPTY) {
            btnSendCode.setVisibility(View.INVISIBLE);
            btnCancel.setVisibility(View.VISIBLE);
        } else {
            btnSendCode.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Starts with six empty slots and the cursor on the first one.
     */
    private void setUpList() {

        for(int i = 0; i < 6; i++) {
            if(i == 0)
                colors.add(i, new ColorCode(COLOR_EMPTY, true));
            else
                colors.add(i, new ColorCode(COLOR_EMPTY, false));
        }
    }


    @Override
    public void onResume() {
        // Store access variables for window and layout attributes
        WindowManager.LayoutParams attributes = getDialog().getWindow().getAttributes();
            // Stretches the dialog window to fill the screen in both directions before the
            // fragment resumes.
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            attributes.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(attributes);

        super.onResume();
    }


    /**
     * Adds back what onStop removed when the user returns. noBondManager is only set for no-bond
     * locks, hence the null check.
     */
    @Override
    public void onStart() {
        super.onStart();
        leDevice.registerListener(this);
        if(noBondManager != null)
            noBondManager.registerListener(this);
    }


    @Override
    public void onStop() {
        super.onStop();
        // Removing the listeners while stopped keeps write results and notifications from reaching
        // a dialog that is not shown.
        leDevice.unregisterListener(this);
        if(noBondManager != null)
            noBondManager.unregisterListener(this);
    }


    @Override
    public void onSuccess(ReadWriteListener.ReadWriteEvent e) {

        // Acts only on the personal-code characteristic used by the bonded path. The no-bond write
        // targets the user I/O characteristic, and its completion is handled in onNotifyStatus.
        if(e.charUuid() == Constants.PERSONAL_CODE) {
            StartApplication.getLock().setPersCode(Utils.formatByteCode(data));
            new DbUpdatePersonalCode().execute(StartApplication.getLock());
            // The layout is refreshed only when the dialog is hosted by that settings activity;
            // other hosts just see the dialog close.
            if(getContext() instanceof SettingsMyILockItActivity)
                ((SettingsMyILockItActivity) getContext()).setLayout();
            getDialog().cancel();
        }
    }


    @Override
    public void onFailed(ReadWriteListener.Status status) {

        // A failed write leaves the dialog open with the entered code, so the user can retry the
        // send; a missing connection gets its own message.
        if(status == ReadWriteListener.Status.NOT_CONNECTED) {
            ToastHelper.makeToast(getActivity(), getString(R.string.snackbar_settings_not_connected_text), Toast.LENGTH_LONG, R.layout.custom_toast_error, R.id.custom_toast_container);
        } else
            ToastHelper.makeToast(getActivity(), getString(R.string.toast_some_error_occurred), Toast.LENGTH_LONG, R.layout.custom_toast_error, R.id.custom_toast_container);
    }


    /**
     * The no-bond data notifications are not needed here; only the status callback below completes
     * a change.
     */
    @Override
    public void onNotifyUserInputOutput(NoBondCommandNumbers commandNumber, byte[] value) { }


    @Override
    public void onNotifyGeneralInputOutput(NoBondCommandNumbers commandNumber, byte[] value) { }


    @Override
    public void onNotifyStatus(NoBondStatus no_bond_status) {

        // Other statuses are ignored, so the dialog stays open until a write success arrives.
        if(no_bond_status == NoBondStatus.WRITE_SUCCESS) {

            StartApplication.getLock().setPersCode(Utils.formatByteCode(data));
            new DbUpdatePersonalCode().execute(StartApplication.getLock());

            // The new code is also pushed to the server. The listener only reacts to errors, so
            // success and the other sync results pass silently.
            UseCaseSync useCaseSync = new UseCaseSync();
            useCaseSync.registerListener(new UseCaseSync.Listener() {
                @Override
                public void onColorCodeSynchronized() { }


                @Override
                public void onNickNameSynchronized() {}


                @Override
                public void onSettingsSynchronized() {}


                @Override
                public void onError(VolleyError error, final int totalTries) {
                    // Only an authentication failure is retried: a new session is fetched using
                    // the stored token, then the sync runs again. Retries stop once totalTries
                    // exceeds 2, and other errors are dropped.
                    if(error instanceof AuthFailureError && totalTries <= 2) {
                        Session session = new Session();
                        session.getSession(SharedPreferencesManager.getInstance().load("TOKEN", ""));
                        session.registerListener(new Session.Listener() {
                            @Override
                            public void newSessionFetched() {
                                // Reads the personal code from the lock again, which already holds
                                // the new value set above.
                                useCaseSync.syncColorCode(StartApplication.getLock().getLockId(), StartApplication.getLock().getAuthId(), StartApplication.getLock().getPersCode());
                            }
                        });
                    }
                }
            });

            useCaseSync.syncColorCode(StartApplication.getLock().getLockId(), StartApplication.getLock().getAuthId(), StartApplication.getLock().getPersCode());

            if(getContext() instanceof SettingsMyILockItActivity)
                ((SettingsMyILockItActivity) getContext()).setLayout();

            // Closes right after starting the sync, without waiting for the server result.
            getDialog().cancel();
        }
    }
}
