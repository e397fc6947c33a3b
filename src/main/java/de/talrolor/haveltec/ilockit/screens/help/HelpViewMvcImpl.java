/*
 * Wraps the help layout's web view and progress bar behind the HelpViewMvc interface. The web view
 * runs JavaScript, keeps link navigation inside itself through MyWebViewClient, and relays each
 * progress change to every registered listener.
 */
package de.talrolor.haveltec.ilockit.screens.help;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;

public class HelpViewMvcImpl extends BaseObservableViewMvc<HelpViewMvc.Listener> implements HelpViewMvc  {

    private WebView webView;
    private ProgressBar progressBar;

    public HelpViewMvcImpl(LayoutInflater inflater, ViewGroup parent) {

        // Inflated with attachToRoot false, so a null parent yields a detached root view for the
        // caller to set as content.
        setRootView(inflater.inflate(R.layout.activity_help, parent, false));

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);

        initWebView();
    }


    @Override
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);

    }

    @Override
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);

    }

    @Override
    public void webViewLoadUrl(String url) {
        webView.loadUrl(url);
    }

    private void initWebView(){
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // WebChromeClient reports progress from 0 to 100, passed on unchanged to each
                // listener.
                for (Listener listener : getListeners()) {
                    listener.onProgressUpdated(newProgress);
                }

            }


        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new MyWebViewClient());

    }

    @Override
    public boolean webViewGoBack() {
        // Returns true only when a history step was taken, leaving the caller to act when there is
        // no earlier page.
        if(webView.canGoBack()){
            webView.goBack();
            return true;
        }

        return false;
    }
}
