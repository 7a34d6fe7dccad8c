package com.telsano.barcode;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/**
 * Shows the product's web page: the base address R.string.product_url followed by the serial
 * in the extra "uri".
 */
public class WebBarcodeActivity extends AppCompatActivity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);

        webView.loadUrl(getResources().getString(R.string.product_url) + getIntent().getStringExtra("uri"));
    }
}
