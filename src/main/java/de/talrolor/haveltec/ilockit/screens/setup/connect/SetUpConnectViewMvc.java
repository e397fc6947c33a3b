/*
 * Declares the connect step of setup. The listener receives the forward, success, search-again,
 * restart and store buttons. The controller switches between the search, success, old-app-version
 * and error layouts and shows state text while connecting.
 */
package de.talrolor.haveltec.ilockit.screens.setup.connect;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

/**
 * View contract of the connect step.
 */
public interface SetUpConnectViewMvc extends ObservableViewMvc<SetUpConnectViewMvc.Listener> {

    interface Listener {
        void onForwardClicked();

        void onSuccessClicked();

        void onSearchAgainClicked();

        void onRestartSetUpClicked();

        void onGoToPlayStoreClicked();
    }

    void showSearchErrorLayout();

    void showLocationPermissionErrorLayout();

    void showBondingErrorLayout();

    void showSqlAddErrorLayout();

    void showSearchLayout();

    void showSuccessLayout(boolean oldAppVersion);

    void showOldAppVersionLayout();

    void setStateText(String stateText);
}
