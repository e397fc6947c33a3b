/*
 * Keeps clicked links inside the same web view by loading them there and reporting each load as
 * handled.
 */
package de.talrolor.haveltec.ilockit.screens.help;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MyWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
