package de.talrolor.haveltec.ilockit.screens.nb_reauthentication;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

/**
 * View contract of the re-authentication frame: the Cancel, Help and Back buttons over the pager.
 */
public interface NBReauthenticationViewMvc extends ObservableViewMvc<NBReauthenticationViewMvc.Listener> {

    interface Listener {
        void onCancelClicked();

        void onHelpClicked();

        void onBackClicked();
    }

    void setCancelBtnVisibility(int visibility);

    void setHelpBtnVisibility(int visibility);

    void setBackBtnVisibility(int visibility);

    int getBackBtnVisbility();

    int getHelpBtnVisibility();
}
