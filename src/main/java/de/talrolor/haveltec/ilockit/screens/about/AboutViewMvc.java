/*
 * View contract for the About screen: text setters, a validity flag for the expiry styling, and
 * one listener callback for the license button.
 */
package de.talrolor.haveltec.ilockit.screens.about;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

public interface AboutViewMvc extends ObservableViewMvc<AboutViewMvc.Listener>{
    interface Listener {
        void onLicenseAndCreditClicked();
    }

    void setFirmwareVersionText(String firmwareVersionText);

    void setAppVersionText(String appVersionText);

    void setExpireDate(String date);

    void setLegalText(String text);

    void setTermsText(String text);

    void setDataPrivacyText(String text);

    /**
     * Switches the expiry styling between normal and warning.
     */
    void setGpsSubscriptionLicenseValid(boolean isSub);
}
