package de.talrolor.haveltec.ilockit.screens.setup;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

/**
 * View contract of the setup frame: the Back, Cancel and Help buttons over the pager.
 */
public interface SetUpViewMvc extends ObservableViewMvc<SetUpViewMvc.Listener> {

    interface Listener {
        void onBackClicked();

        void onCancelClicked();

        void onHelpClicked();
    }

    void showHelpLayout();

    int getBackBtnVisbility();

    int getHelpBtnVisibility();

    void setBackBtnVisibility(int visibility);

    void setCancelBtnVisibility(int visibility);

    void setHelpBtnVisibility(int visibility);
}
