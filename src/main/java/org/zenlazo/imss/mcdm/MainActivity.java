/*
 * Hosts the web app: onCreate makes a WebView the whole content view, turns on JavaScript so page
 * scripts can reach the registered WebAppInterface, and loads WEB_APP_URL.
 */
package org.zenlazo.imss.mcdm;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity extends Activity {

    // The web app's address
    final static String WEB_APP_URL = "http://localhost:8080/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);

        // Let the web app's pages call the app as "Android"
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");

        setContentView(webView);
        webView.loadUrl(WEB_APP_URL);
    }
}
