/*
 * Shows a web page inside the app: the launching intent supplies the address, a WebView with
 * JavaScript and DOM storage loads it, and any load or HTTP error shows a long toast with one
 * shared message.
 */
package ru.bralelix.rtuclient.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class WebAccountInfoActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Kept because inside the anonymous WebViewClient below, this would refer to the client, not
     * to the activity that Toast needs.
     */
    private final Context hostContext = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ru.sunsim.R.layout.activity_web_account_info);

        WebView webView = findViewById(ru.sunsim.R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Compatibility mode lets an HTTPS page still load some plain-HTTP subresources, much as a
        // common browser would.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // WebView also reports failed subresources here, so one page can produce several
                // toasts.
                Toast.makeText(hostContext, getString(ru.sunsim.R.string.web_cabinet_unreachable), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Called for responses with status 400 or higher, subresources included.
                Toast.makeText(hostContext, getString(ru.sunsim.R.string.web_cabinet_unreachable), Toast.LENGTH_LONG).show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl(request.getUrl().toString());
                return false;
            }
        });

        Intent intent = getIntent();
        // The launching code must put the address under this exact key.
        String url = intent.getStringExtra("WEB_ACCOUNT_URL");
        webView.loadUrl(url);
    }
}
