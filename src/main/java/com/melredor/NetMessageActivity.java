/*
 * Shows a web page under a title bar. onCreate reads the url and title extras, sets up a
 * JavaScript-enabled WebView with the shared MLWebViewClient and a JavaBind bridge, and loads the
 * url when present. The cancel button or a page call to JavaBind.close finishes the activity.
 * onDestroy destroys the WebView before the base class teardown.
 */
package com.melredor;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.melredor.sdk.utils.MLWebViewClient;
import com.melredor.sdk.utils.ResourceHelper;

/**
 * 带标题的网页展示Activity.
 */
public class NetMessageActivity extends MLBaseActivity {

    public WebView webView;
    public TextView titleView;
    public Button cancelButton;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the payment page layout and also reads its title view.
        setContentView(ResourceHelper.getIdentifier(this, "R.layout.activity_net"));
        this.webView = findViewById(ResourceHelper.getIdentifier(this, "R.id.net_webview"));
        this.titleView = findViewById(ResourceHelper.getIdentifier(this, "R.id.ml_pay_title_tips"));
        this.cancelButton = findViewById(ResourceHelper.getIdentifier(this, "R.id.ml_btn_pay_cancel"));

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " OppoBrowser/4.6.5.3");

        webView.addJavascriptInterface(new JavaBind(), "JavaBind");
        webView.setWebViewClient(new MLWebViewClient(this));
        webView.setWebChromeClient(new WebChromeClient());

        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");

        if (title == null || title == "") {
            title = "";
        }

        // A null title is replaced with an empty string before it is set.
        titleView.setText(title);

        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NetMessageActivity.this.finish();
                // Passing 0, 0 after finish removes the closing animation.
                overridePendingTransition(0, 0);
            }
        });

        if (url != null && !url.equals("")) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before super.onDestroy so that it is released together with the
        // activity.
        webView.destroy();
        super.onDestroy();
    }

    public class JavaBind {

        @JavascriptInterface
        public void close() {
            NetMessageActivity.this.finish();
        }
    }
}
