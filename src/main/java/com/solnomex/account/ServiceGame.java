/*
 * Shows the service agreement or the privacy page in a WebView. onCreate enables JavaScript and
 * DOM storage, exposes a JavaBind object that lets the page close the activity, then builds the
 * URL from MLPropertiesUtils and loads it. NetWebViewClient keeps http and https links inside the
 * WebView and hands other schemes to openInOtherApp, which reports a failure back to the page.
 */
package com.solnomex.account;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.melredor.MLBaseActivity;
import com.melredor.sdk.utils.MLPropertiesUtils;
import com.melredor.sdk.utils.ResourceHelper;

import org.json.JSONObject;

public class ServiceGame extends MLBaseActivity {

    public WebView webView;
    public Button cancelButton;
    public String url;

    public class JavaBind {

        @JavascriptInterface
        public void close(){
            finish();
        }
    }

    public class NetWebViewClient extends WebViewClient {

        /**
         * The constructor is private, so only ServiceGame creates this client.
         */
        private NetWebViewClient() {}

  		@Override
  		public boolean shouldOverrideUrlLoading(WebView view, String url) {
  	        // Returning false for an empty URL leaves that load to the WebView itself.
  	        if (url.equals(""))
  	            return false;
  			try {
  	            // The first five characters pick the route: "http:" for http and "https" for
  	            // https. A URL shorter than five characters makes substring throw, and the catch
  	            // returns false.
  	            String http = url.substring(0, 5);
  	            // 如果是http或https协议，则交给webview加载，否则交给ActivityManager代理
  	            if (http.equals("http:") || http.equals("https")) {
  	                view.loadUrl(url);
  	            } else {
  	                openInOtherApp(url);
  	            }
  	            return true;
  	        } catch (Exception ex) {
  	            return false;
  	        }
  		}
    }

    private void openInOtherApp(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		} catch (Exception e) {
			// JSONObject.quote escapes the URL into a valid JavaScript string literal; the loaded
			// page has to define webViewErr.
			webView.loadUrl("javascript:webViewErr(" + JSONObject.quote(url) + ")");
		}
	}

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(ResourceHelper.getIdentifier(this, "R.layout.ml_service_game"));
        super.onCreate(savedInstanceState);

        webView = findViewById(ResourceHelper.getIdentifier(this, "R.id.service_webview"));
        cancelButton = findViewById(ResourceHelper.getIdentifier(this, "R.id.ml_btn_service_cancel"));

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDomStorageEnabled(true);

        // 在js中调用window.JavaBind.close()关闭Webview
        webView.addJavascriptInterface(new JavaBind(), "JavaBind");
        webView.setWebViewClient(new NetWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        cancelButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		        finish();
			}
        });

		// initProperties must run before getServerUrl and getServerId are read below.
		MLPropertiesUtils.initProperties(this);
		
        // The agreement page is the default; an extra "from" equal to "privacy" switches to the
        // privacy page, e.g. .../v3/uc/privacy?channelId=<id>&bar=0.
        url = MLPropertiesUtils.getServerUrl() + "/v3/uc/agreement?channelId=" + MLPropertiesUtils.getServerId() + "&bar=0";
		Intent intent = getIntent();
		if(intent!=null){
			String from = intent.getStringExtra("from");
			if(from!=null&&from.equals("privacy")){
				url = MLPropertiesUtils.getServerUrl() + "/v3/uc/privacy?channelId=" + MLPropertiesUtils.getServerId() + "&bar=0";
			}
		}
        if(url != null &&!url.equals(""))
            webView.loadUrl(url);
    }
}
