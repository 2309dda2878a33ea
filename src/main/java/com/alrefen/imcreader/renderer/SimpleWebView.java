/*
 * Shows the page at the intent's "url" extra in a full-screen WebView with JavaScript on, and also
 * builds intents that send email.
 */
package com.alrefen.imcreader.renderer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page at the "url" extra in a WebView; links open in the same view.
 */
public class SimpleWebView extends Activity {

    protected String url;

    public static Intent newEmailIntent(String to, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The CC extra is a one-element array when a cc address is given and null otherwise.
        intent.putExtra(Intent.EXTRA_CC, cc != null ? new String[] { cc } : null);
        intent.setType("message/rfc822");
        return intent;
    }

    public void loadWebView() {
        WebView webview = new WebView(this);
        setContentView(webview);
        // With a plain WebViewClient set, link navigation stays inside this WebView.
        webview.setWebViewClient(new WebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra("url");
        // Only an instance of exactly this class loads in onCreate, after url has been read;
        // subclasses must call loadWebView themselves.
        if (getClass() == SimpleWebView.class) loadWebView();
    }
}
