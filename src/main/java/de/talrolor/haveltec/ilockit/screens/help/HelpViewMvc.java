package de.talrolor.haveltec.ilockit.screens.help;

import de.talrolor.haveltec.ilockit.screens.common.ObservableViewMvc;

/**
 * View contract for the help screen, a WebView with a progress bar. Listeners receive the loading
 * progress.
 */
public interface HelpViewMvc extends ObservableViewMvc<HelpViewMvc.Listener> {
    interface Listener {
        void onProgressUpdated(int newProgress);
    }

    void showProgress();

    void hideProgress();

    void webViewLoadUrl(String url);

    /**
     * False when the WebView has no page to go back to.
     */
    boolean webViewGoBack();
}
