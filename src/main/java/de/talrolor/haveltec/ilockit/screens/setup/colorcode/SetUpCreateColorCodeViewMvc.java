/*
 * Declares the colour-code step of setup. The listener gets one call per colour button, plus calls
 * for removing, sending the code and restarting setup. The controller fills each code field by
 * index with a drawable, marks the selected field, and shows error, progress or hidden states.
 */
package de.talrolor.haveltec.ilockit.screens.setup.colorcode;

import android.graphics.drawable.Drawable;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

/**
 * View contract of the colour-code step.
 */
public interface SetUpCreateColorCodeViewMvc extends ObservableViewMvc<SetUpCreateColorCodeViewMvc.Listener> {

    interface Listener {
        void onGreenClicked();

        void onBlueClicked();

        void onRedClicked();

        void onIceBlueClicked();

        void onRemoveClicked();

        void onSendCodeClicked();

        void onRestartSetUpClicked();
    }

    void setIceBlueVisibility(int visibility);

    void setColorCode(int field, Drawable itemSelector);

    void setItemSelector(int field, Drawable itemSelector);

    void showColorCodeErrorLayout();

    void showBondingErrorLayout();

    void showSqlAddErrorLayout();

    void hide();

    void showProgress();

    void setCodeBtnVisibility(int visibility);
}
