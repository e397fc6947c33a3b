/*
 * Inflates the settings menu layout and wires each of its eight rows to report its
 * SettingsMenuItem to every registered listener on tap. It also wires the set-up button to
 * onGoToILockItSetUpClicked. The item list and the no-lock layout both come from the same inflated
 * layout. showNoILockItSetUpLayout swaps which of them is visible, and nothing here swaps them
 * back.
 */
package de.talrolor.haveltec.ilockit.screens.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

/**
 * View for the settings menu. Each row reports its item when the tap is released.
 */
public class SettingsMenuViewMvcImpl extends BaseObservableViewMvc<SettingsMenuViewMvc.Listener> implements SettingsMenuViewMvc {

    /**
     * Holds all settings rows; showNoILockItSetUpLayout hides it.
     */
    private View llSettingsItems;
    private View llNoLockSetUp;

    public SettingsMenuViewMvcImpl(LayoutInflater inflater, ViewGroup parent) {
        setRootView(inflater.inflate(R.layout.activity_settings_menu, parent, false));
        llSettingsItems = findViewById(R.id.activity_settings_menu_items_layout);
        llNoLockSetUp = findViewById(R.id.activity_settings_menu_no_lock_layout);
        Button btnGoToSetUp = findViewById(R.id.activity_settings_menu_set_up_btn);

        // Each call binds one view id to one item. A new menu entry needs a row in the layout, a
        // constant in SettingsMenuItem and a call here.
        setItem(R.id.activity_settings_menu_my_lock_tv, SettingsMenuItem.MY_I_LOCK_IT);
        setItem(R.id.activity_settings_menu_automatic_reconnect_tv, SettingsMenuItem.AUTOMATIC_RECONNECT);
        setItem(R.id.activity_settings_menu_automode_tv, SettingsMenuItem.AUTOMATIC_CONTROLL);
        setItem(R.id.activity_settings_menu_security_tv, SettingsMenuItem.SECURITY);
        setItem(R.id.activity_settings_menu_sharing_tv, SettingsMenuItem.SHARING);
        setItem(R.id.activity_settings_menu_key_fob_tv, SettingsMenuItem.KEY_FOB);
        setItem(R.id.activity_settings_menu_sounds_tv, SettingsMenuItem.SOUNDS);
        setItem(R.id.activity_settings_menu_others_tv, SettingsMenuItem.OTHERS);

        btnGoToSetUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onGoToILockItSetUpClicked();
                }
            }
        });
    }

    /**
     * The item is final so the click listener can capture it. Listeners are read at click time, so
     * listeners registered after construction are reached too.
     */
    private void setItem(int id, final SettingsMenuItem item) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (Listener listener : getListeners()) {
                    listener.onActionUp(item);
                }
            }
        });
    }

    @Override
    public void showNoILockItSetUpLayout() {
        llSettingsItems.setVisibility(View.GONE);
        llNoLockSetUp.setVisibility(View.VISIBLE);
    }
}
