package de.talrolor.haveltec.ilockit.screens.help.support;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

/**
 * View contract for the support mail form. Listeners receive the submit click and the item chosen
 * in the Android version spinner.
 */
public interface SupportViewMvc extends ObservableViewMvc<SupportViewMvc.Listener> {
    interface Listener {
        void onSubmitClicked();

        void onItemSelected(Object object);
    }

    void setSubjectText(String msg);

    String getSubjectText();

    String getMessageText();

    String getDeviceText();

    void setMessageErrorText(String msg);

    void setSubjectErrorText(String msg);

    boolean isSubjectEmpty();

    boolean isMessageEmpty();
}
