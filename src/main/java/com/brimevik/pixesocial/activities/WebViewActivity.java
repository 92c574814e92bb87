package com.brimevik.pixesocial.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brimevik.R;

/**
 * Shows the page of the "url" extra, keeping the links it follows inside the app.
 */
public class WebViewActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        WebView webView = (WebView) findViewById(R.id.web_view);
        // A plain WebViewClient keeps followed links in this WebView instead of handing them to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        // The page comes only from the "url" extra of the starting intent.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
