/*
 * Hosts a web payment page in a WebView and hands non-web payment links to other apps. onCreate
 * configures the WebView, binds the JavaBind bridge and loads the url extra. PayWebViewClient
 * keeps http and https navigation inside the view and passes other schemes to openInOtherApp,
 * which fires an ACTION_VIEW intent and finishes the activity. If no app takes the link, the
 * page's webViewErr function is called with the escaped url, and for weixin links a dialog leads
 * to the app settings page. onNewIntent closes the screen when a VIEW intent carries the channel's
 * return marker.
 */
package com.melredor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.melredor.sdk.MLSDK;
import com.melredor.sdk.utils.ResourceHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 网页支付通用Activity.</br>
 * &emsp;支付宝网页支付、微信网页支付等使用该Activity.</br>
 *
 */
public class NetActivity extends MLBaseActivity {

    public final String logTag = "NetActivityUtils";

    public WebView webView;
    public Button cancelButton;
    /**
     * Set by the first weixin page start that is handed off; later weixin starts fall through to
     * super.
     */
    public boolean wxRedirected = false;


    /**
     * Runs the package manager shell listing and scans its output. Any line containing packageName
     * counts as a match, and an exec or read failure returns false. The process is destroyed in
     * finally on every path.
     */
    public static boolean isContainPackageName(String packageName) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("pm list package");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains(packageName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            System.out.println("mlsdk getpackage fail");
            e.printStackTrace();
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return false;
    }

    /**
     * The shell listing is checked first. If it finds nothing, PackageManager.getInstalledPackages
     * is searched for an exact package name match.
     */
    public static boolean isWxInstall(Context context) {
        if (isContainPackageName("com.tencent.mm")) {
            return true;
        }
        List<PackageInfo> installedPackages = context.getPackageManager().getInstalledPackages(0);
        if (installedPackages != null) {
            for (int i = 0; i < installedPackages.size(); i++) {
                if (installedPackages.get(i).packageName.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens this app's details page in the system settings. The payment error dialog's confirm
     * button leads here.
     */
    public void goSetting() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceHelper.getIdentifier(this, "R.layout.activity_net"));
        this.cancelButton = findViewById(ResourceHelper.getIdentifier(this, "R.id.ml_btn_pay_cancel"));
        this.webView = findViewById(ResourceHelper.getIdentifier(this, "R.id.net_webview"));

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the payment page and for the JavaBind bridge to be callable.
        webSettings.setJavaScriptEnabled(true);
        // A fixed browser token is appended to the default user agent rather than replacing it.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " OppoBrowser/4.6.5.3");
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        // LOAD_NO_CACHE makes every load go to the network, so pages are never served from the
        // cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);

        // Page scripts reach this object as JavaBind; its close method finishes the activity.
        webView.addJavascriptInterface(new JavaBind(), "JavaBind");
        webView.setWebViewClient(new PayWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        this.cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                NetActivity.this.finish();
            }
        });

        // A missing or empty url leaves the WebView blank, and the cancel button is then the way
        // out.
        String url = getIntent().getStringExtra("url");
        if (url != null && !url.equals("")) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only VIEW intents are checked. The activity closes when the data URI contains "mlp"
        // followed by the current channel; for example, channel 12 matches a URI containing
        // "mlp12".
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            Log.d(logTag, "url:" + uri.toString());
            if (uri.toString().indexOf("mlp" + MLSDK.getInstance().getCurrChannel()) != -1) {
                Log.d("NetActivity", "close NetActivity : " + uri.toString());
                // The WebView is destroyed before finish so that the page stops at once.
                webView.destroy();
                NetActivity.this.finish();
            }
        }
    }

    //支付错误提示框
    public void showPayErrDialog() {
        // The dialog cannot be cancelled; its only button dismisses it and opens the settings page
        // through goSetting.
        MLSDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(NetActivity.this).setTitle("支付提示").setCancelable(false)
                        .setMessage("请允许获取应用列表权限行为，方便我们调起微信支付，便于您的支付操作。").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                goSetting();
                            }
                        });
                builder.show();
            }
        });
    }

    public class PayWebViewClient extends WebViewClient {

        /**
         * Private constructor, so only the enclosing activity creates this client.
         */
        private PayWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(logTag, "shouldOverrideUrlLoading:" + url);
            Log.d(logTag, "shouldOverrideUrlLoading:");

            // An empty URL is left to the WebView's default handling.
            if (url.equals("")) {
                return false;
            }
            try {

                //http(s)请求在WebView内加载，其它交给系统处理
                if (url.startsWith("http:") || url.startsWith("https")) {
                    view.loadUrl(url);
                    return true;
                }
                openInOtherApp(url);
                return true;
            } catch (Exception e) {
                Log.d(logTag, "msg:" + e.getMessage());
                e.printStackTrace();
            }
            // Reached only if loading or the hand-off throws, and then the WebView handles the URL
            // itself.
            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(logTag, "onPageFinished");
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Catches a weixin page start that did not pass through shouldOverrideUrlLoading. Only
            // the first one hides the WebView and is handed off, and super is skipped for it.
            if (!wxRedirected && url.startsWith("weixin")) {
                wxRedirected = true;
                webView.setVisibility(View.INVISIBLE);
                openInOtherApp(url);
                return;
            }
            super.onPageStarted(view, url, favicon);
        }


        @Override
        @Deprecated
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d(logTag, "onReceivedError :"
                    + "shouldOverrideUrlLoading:" + description + "viewgetUrl:" + view.getUrl()
                    + " failingUrl" + failingUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.d(logTag, "onReceivedSslError" + error.getUrl());
            // Only logs; the outcome of the SSL error is left to WebViewClient's default handling.
            super.onReceivedSslError(view, handler, error);
        }
    }

    public final void openInOtherApp(String url) {

        try {
            Log.d(logTag, "msg url:" + url);
            if (url.toLowerCase().startsWith("alipays://platformapi/startApp?".toLowerCase()) ||
                    url.toLowerCase().startsWith("intent://platformapi/startapp?".toLowerCase())) {
                //将intent形式的支付宝地址转换为alipays协议
                if (url.startsWith("intent://platformapi/startapp")) {
                    url = url.replaceFirst(Pattern.quote("intent://platformapi/startapp?"), "alipays://platformapi/startApp?");
                }
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
            // Finishing right after startActivity closes the payment page once the link has been
            // handed to another app.
            NetActivity.this.finish();
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            // Both catch blocks do the same thing: they call the page's webViewErr with the URL as
            // an escaped literal, and for weixin links they also show the settings dialog.
            webView.loadUrl("javascript:webViewErr(" + toJsStringLiteral(url) + ")");
            if (url.startsWith("weixin")) {
                showPayErrDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
            webView.loadUrl("javascript:webViewErr(" + toJsStringLiteral(url) + ")");
            if (url.startsWith("weixin")) {
                showPayErrDialog();
            }
        }
    }

    private static String toJsStringLiteral(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        sb.append('"');
        return sb.toString();
    }

    public class JavaBind {

        @JavascriptInterface
        public void close() {
            Log.d(logTag, "JavaBind:close");
            NetActivity.this.finish();
        }

        @JavascriptInterface
        public void googlePay(String msg) {
            // Only logs the message it receives.
            Log.d(logTag, "JavaBind:openGooglePay:" + msg);
        }
    }
}
