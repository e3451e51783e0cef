/*
 * Web screen that loads the floating-ball center page and talks with it. onCreate resolves a
 * channel and host from the MLSDK cache, builds mainHost + "/v3/float/" + channel + a query of
 * role data and access token, and loads it. The page calls back through JavaScript prompt(): JSON
 * messages ask to read cache values, close the screen, or call a Webbridge method by reflection.
 * Closing by outside tap, back key or destroy shows the floating ball again unless the screen was
 * opened for account binding. File chooser requests are also handled, returning picked images to
 * the page.
 */
package com.melredor.sdk.ball;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.melredor.MLBaseActivity;
import com.melredor.sdk.MLSDK;
import com.melredor.sdk.log.LogUtil;
import com.melredor.sdk.utils.MD5;
import com.melredor.sdk.utils.MLWebViewClient;
import com.melredor.sdk.utils.ResourceHelper;
import com.melredor.sdk.utils.SoftHideKeyBoardUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class XFCenterActivity extends MLBaseActivity {

	public static final String TAG = "XFCenterActivity";
	/**
	 * Matches chooser results in onActivityResult to openImageChooser.
	 */
	public static final int FILE_CHOOSER_REQUEST_CODE = 10001;

	/**
	 * Set to this in onCreate and passed to each Webbridge created by reflection.
	 */
	public Activity hostActivity;

	public WebView webView;

	public SharedPreferences preferences;

	/**
	 * Pending callback from onShowFileChooser. handleFileResult answers it once and clears it.
	 */
	public ValueCallback<Uri[]> uploadMessageAboveL;// 5.0版本以上使用
	/**
	 * Set by the single-Uri openFileChooser overloads.
	 */
	public ValueCallback<Uri> uploadMessage;
	public CookieManager cookieManager;
	public LinearLayout contentLayout;

	/**
	 * Resolved host used both to build the page URL and, in isMainOrigin, to accept or reject
	 * prompt messages.
	 */
	public String mainUrl = null;
	public String h5ChannelId;

	//扩展
	public final String floatPath = "/v3/float/";
	/**
	 * Values here take precedence over the MLSDK cache when the page asks getCache for a key.
	 */
	public Map<String,String> extraParams = new HashMap<>();
	/**
	 * True when the Intent extra "fromActivity" is "bindAccount". It stops the floating ball from
	 * being shown again on close.
	 */
	public boolean isBindAccount;


	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0,1);
	}

	/**
	 * Reads the five role fields from the current channel's cache. The token is read only if the
	 * current channel has a non-empty one; it is then taken from the resolved grandchild, child or
	 * current channel, the same chain used for the host. With no token, it is "".
	 */
	public String getXFData() {
		Map<String, String> param = new HashMap<>();
		param.put("serverId", MLSDK.getInstance().getCache("roleInfo.serverId@"+ MLSDK.getInstance().getCurrChannel()));
		param.put("serverName", MLSDK.getInstance().getCache("roleInfo.serverName@"+ MLSDK.getInstance().getCurrChannel()));
		param.put("roleId", MLSDK.getInstance().getCache("roleInfo.roleId@"+ MLSDK.getInstance().getCurrChannel()));
		param.put("roleName", MLSDK.getInstance().getCache("roleInfo.roleName@"+ MLSDK.getInstance().getCurrChannel()));
		param.put("roleLevel", MLSDK.getInstance().getCache("roleInfo.roleLevel@"+ MLSDK.getInstance().getCurrChannel()));
		String accessToken = MLSDK.getInstance().getCache("userInfo.accessToken@"+ MLSDK.getInstance().getCurrChannel());
		if(accessToken!=null&&accessToken.length()>0){
			String childChannelId = MLSDK.getInstance().getCache("childId@" + MLSDK.getInstance().getCurrChannel());
			if(childChannelId!=null&&childChannelId.length()>0){
				String grandChildChannelId = MLSDK.getInstance().getCache("childId@" + childChannelId);
				if(grandChildChannelId!=null&&grandChildChannelId.length()>0){
					accessToken = MLSDK.getInstance().getCache("userInfo.accessToken@" + grandChildChannelId);
				}else {
					accessToken = MLSDK.getInstance().getCache("userInfo.accessToken@" + childChannelId);
				}
			}else{
				accessToken = MLSDK.getInstance().getCache("userInfo.accessToken@"+ MLSDK.getInstance().getCurrChannel());
			}
		}
		else{
			accessToken = "";
		}
		// The map gets accessToken added and becomes the query string.
		return buildQueryString(param,accessToken);
	}

	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keyboard starts hidden, and the window resizes when it appears.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		this.setContentView(ResourceHelper.getIdentifier(this,"R.layout.ml_float_web_view"));
		this.preferences = getSharedPreferences(
				"AccountVists", MODE_PRIVATE);
		this.webView = findViewById(ResourceHelper.getIdentifier(this,"R.id.webview"));
		contentLayout = findViewById(ResourceHelper.getIdentifier(this,"R.id.ml_outside_view"));
		WebSettings settings = this.webView.getSettings();

		//滚动条设置
		this.webView.setHorizontalScrollBarEnabled(false);// 水平不显示
		this.webView.setVerticalScrollBarEnabled(false); // 垂直不显示
		settings.setJavaScriptEnabled(true);
		String ua = settings.getUserAgentString();
		ua = ua + " OppoBrowser/4.6.5.3";
		Log.d(TAG, "agent:" + ua);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setAllowFileAccess(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		settings.setUseWideViewPort(true);
		settings.setSupportMultipleWindows(true);
		settings.setAppCacheEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setGeolocationEnabled(true);
		settings.setAppCacheMaxSize(Long.MAX_VALUE);
		settings.setPluginState(WebSettings.PluginState.ON_DEMAND);

		SoftHideKeyBoardUtil.assistActivity(this);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        //禁用缩放
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);


		//如果是5.0或更高，不允许从Https页面加载Http资源
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// API 21 and up only: HTTPS pages may not load HTTP resources.
			settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}

		hostActivity = this;
		settings.setTextZoom(100);
		this.webView.setWebViewClient(new MLWebViewClient(this));
		this.webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onJsPrompt(WebView view, String url, String message,
									  String defaultValue, JsPromptResult result) {
				LogUtil.d("onJsPrompt message=" + message);
				// A prompt from a page whose scheme, host and port differ from mainUrl gets ""
				// without its message being parsed.
				if (!isMainOrigin(mainUrl, url)) {
					result.confirm("");
					return true;
				}
				try {
					// Expected message shape is {"action", "target", "args": [...]}. Malformed
					// JSON or missing args throws and lands in the catch below.
					JSONObject json = new JSONObject(message);
					int voidFlag = json.optInt("voidFlag");
					String action = json.optString("action");
					String target = json.optString("target");
					JSONArray argsArray = json.optJSONArray("args");
					// getCache returns the value straight to the page's prompt() call. Its
					// matching ignores case, while "close" below does not.
					if(action.equalsIgnoreCase("getCache")){
						String key = argsArray.getString(0);
						String value = "";
						if(extraParams.containsKey(key)){
							value = extraParams.get(key);
						}else {
							value = MLSDK.getInstance().getCache(key);
						}
						LogUtil.d("key:"+key);
						LogUtil.d("value:"+value);
						result.confirm(value);
						return true;
					}
					// The close work is posted with runOnUiThread, so the WebView is destroyed
					// after this callback returns.
					if(action.equals(("close"))) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								//关闭掉窗口的逻辑
								webView.destroy();
								XFCenterActivity.this.finish();
							}
						});
					}else if(target.equals("webbridge")){
						// optString gives "" for missing arguments, so one-argument calls still
						// reach the two-String method.
						final String arg1 = argsArray.optString(0);
						final String arg2 = argsArray.optString(1);
						// A fresh Webbridge on this activity is built for each call. action must
						// name a Webbridge method taking two Strings, such as "showView" or
						// "openSystemBrowser"; any other name throws NoSuchMethodException and is
						// only logged.
						Webbridge bridge = Webbridge.class.getDeclaredConstructor(new Class[] { Activity.class }).newInstance(new Object[] { hostActivity });
						Webbridge.class.getDeclaredMethod(
								action,
								new Class[] { String.class,String.class }).invoke(bridge, new Object[] { arg1,arg2 });
					}
				} catch (Exception e) {
					Log.e("MLSDK", "invite Exception :" + e.getMessage());
					e.printStackTrace();
				}
				// Every path except getCache answers with "", so prompt() in the page returns an
				// empty string.
				result.confirm("");
				return true;
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
			}
			// For Android 5.0+
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				// Returning true means the app promises a result; handleFileResult later delivers
				// the picked files or null.
				uploadMessageAboveL = filePathCallback;
				openImageChooser();
				return true;
			}

			// The single-Uri variants keep their callback in uploadMessage and open the same image
			// chooser.
			public void openFileChooser(ValueCallback<Uri> valueCallback) {
				uploadMessage = valueCallback;
				openImageChooser();
			}

			public void openFileChooser(ValueCallback valueCallback, String acceptType) {
				uploadMessage = valueCallback;
				openImageChooser();
			}

			public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
				uploadMessage = valueCallback;
				openImageChooser();
			}
		});

		// Tapping outside the web area closes the screen. Unless binding, it also shows the ball
		// again, which requires FloatingView to already hold a view.
		contentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				XFCenterActivity.this.finish();
				if (isBindAccount) {
					return;
				}
				FloatingView.get(XFCenterActivity.this).getView().setVisibility(View.VISIBLE);
			}
		});

		// devId is the MD5 of the IMEI plus "@FACode". The page can read "devId@IMEI" through
		// getCache("mlcore@FADevice").
		String devId = MD5.toMD5(MLSDK.getInstance().getImei(MLSDK.getInstance().getContext()) +"@FACode");
		LogUtil.d("devId:" + devId);
		MLSDK.getInstance().setCache("mlcore@channelId",MLSDK.getInstance().getCurrChannel() + "");
		this.extraParams.put("mlcore@FADevice", devId+"@"+MLSDK.getInstance().getImei(MLSDK.getInstance().getContext()));
		// Same child and grandchild resolution as the icon and token. h5ChannelId records which
		// channel won. Example: current 10, child 20, grandchild 30 gives host mainHost@30 and
		// path "/v3/float/30?" followed by the query.
		String childChannelId = MLSDK.getInstance().getCache("childId@" + MLSDK.getInstance().getCurrChannel());
		Log.d("MLSDK","hasChildChannelId："+childChannelId);
		if(childChannelId!=null&&childChannelId.length()>0){
			String grandChildChannelId = MLSDK.getInstance().getCache("childId@" + childChannelId);
			Log.d("MLSDK","hasChild2ChannelId："+grandChildChannelId);
			if(grandChildChannelId!=null&&grandChildChannelId.length()>0) {
				mainUrl = MLSDK.getInstance().getCache("mainHost@" + grandChildChannelId);
				LogUtil.d("zMainUrl1："+mainUrl);
				h5ChannelId = grandChildChannelId;
			}else {
				mainUrl = MLSDK.getInstance().getCache("mainHost@" + childChannelId);
				LogUtil.d("zMainUrl2："+mainUrl);
				h5ChannelId = childChannelId;
			}
		}else {
			mainUrl = MLSDK.getInstance().getCache("mainHost@"+ MLSDK.getInstance().getCurrChannel());
			LogUtil.d("zMainUrl："+mainUrl);
			h5ChannelId = "" + MLSDK.getInstance().getCurrChannel();
		}
		// String concatenation turns a missing host into the text "null" at the start of the URL.
		String url = mainUrl + floatPath+h5ChannelId+"?" + getXFData();
		Intent intent = getIntent();
		// Opening for account binding adds the furl parameter and sets isBindAccount.
		if(intent!=null&&intent.getStringExtra("fromActivity")!=null&&
				intent.getStringExtra("fromActivity").equalsIgnoreCase("bindAccount")) {
			isBindAccount = true;
			url += "&furl=/v3/uc/bind";
		}
		// 参数中含accessToken，不输出到日志
		LogUtil.d("web:" + mainUrl + floatPath + h5ChannelId);

		// The page's origin, from this load, is what isMainOrigin compares prompt URLs against.
		webView.loadUrl(url);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 去除前提清空历史纪录
		if (webView != null) {
			// The WebView is detached from its parent before destroy(), then nulled so it is not
			// used again.
			webView.clearHistory();
			((ViewGroup) webView.getParent()).removeView(webView);
			webView.destroy();
			webView = null;
		}
		// The ball is shown again on destroy as well, except for binding screens.
		if (isBindAccount) {
			return;
		}
		FloatingView.get(XFCenterActivity.this).getView().setVisibility(View.VISIBLE);


	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "OnKeyDown:" + keyCode);
		// Back always finishes and consumes the key, instead of navigating WebView history.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			if (isBindAccount) {
				return true;
			}
			FloatingView.get(XFCenterActivity.this).getView().setVisibility(View.VISIBLE);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses and resumes the WebView together with the activity. This relies on webView being
		// set, as it is between onCreate and onDestroy.
		webView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		webView.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void saveCookies(String url){
		if(cookieManager==null){
			cookieManager = CookieManager.getInstance();
		}

		final String cookieStr = cookieManager.getCookie(url);
		if (cookieStr != null) {
			if (cookieStr.length() > 0) {
				// cookie数据指定格式 cookie1名称=cookie1内容;cook2名称=cookie2内容等
				String[] cookies = cookieStr.split(";");
				for (String value:cookies
				) {
				}

			}
		}
	}

	public static boolean isMainOrigin(String mainUrl, String pageUrl) {
		if (mainUrl == null || pageUrl == null) {
			return false;
		}
		Uri main = Uri.parse(mainUrl);
		Uri page = Uri.parse(pageUrl);
		return main.getHost() != null && main.getHost().equalsIgnoreCase(page.getHost())
				&& main.getScheme() != null && main.getScheme().equalsIgnoreCase(page.getScheme())
				&& main.getPort() == page.getPort();
	}

	/**
	 * Opens a chooser for openable images. The result returns through onActivityResult with
	 * FILE_CHOOSER_REQUEST_CODE.
	 */
	public final void openImageChooser() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, "Image Chooser"), FILE_CHOOSER_REQUEST_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		handleFileResult(requestCode, resultCode, data);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public final void handleFileResult(int requestCode, int resultCode, Intent data) {
		// The pending callback is always answered, with null on cancel, then cleared so the page
		// can ask again.
		if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
			if (uploadMessageAboveL != null) {
				Uri[] results = null;
				if (resultCode == Activity.RESULT_OK && data != null) {
					String dataString = data.getDataString();
					ClipData clipData = data.getClipData();
					// A multiple selection arrives as ClipData, one Uri per item.
					if (clipData != null) {
						results = new Uri[clipData.getItemCount()];
						for (int i = 0; i < clipData.getItemCount(); i++) {
							ClipData.Item item = clipData.getItemAt(i);
							results[i] = item.getUri();
						}
					}
					// A single data URI, when present, replaces the ClipData results.
					if (dataString != null) {
						results = new Uri[]{Uri.parse(dataString)};
					}
				}
				uploadMessageAboveL.onReceiveValue(results);
				uploadMessageAboveL = null;
			}
		}
	}

	/**
	 * 拼接URL参数
	 */
	public final String buildQueryString(Map<String, String> queryParams, String token) {

		// A null map gives an empty query. Otherwise the caller's map gains the accessToken entry.
		if (queryParams == null) {
			return "";
		}
		queryParams.put("accessToken",token);
		StringBuffer sb = new StringBuffer();

		Set<String> keys = queryParams.keySet();
		Iterator<String> it = keys.iterator();
		while (it.hasNext()) {
			String key = it.next();
			// Any key equal to "eventName", ignoring case, is left out of the query.
			if (key.equalsIgnoreCase("eventName")) {
				continue;
			}
			// Keys appear in HashMap iteration order, joined by "&". A null value yields "key=".
			if (sb.length() != 0) {
				sb.append("&");
			}
			if (queryParams.get(key) != null) {
				try {
					sb.append(key).append("=").append(URLEncoder.encode(queryParams.get(key), "utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				sb.append(key).append("=").append("");
			}
		}
		// URLEncoder turns spaces into "+"; these become "%20". A literal "+" was already encoded
		// as "%2B", so it is untouched. Example: roleName "A B" gives "roleName=A%20B".
		return sb.toString().replaceAll("\\+", "%20");
	}
}
