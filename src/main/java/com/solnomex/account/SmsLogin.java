/*
 * Runs a phone-number login screen. The user first requests an SMS verification code, then submits
 * the phone number and code to a login endpoint. Both network calls run on short-lived background
 * threads that report back through SendToHandler and messageHandler, so results are parsed and
 * views are changed on the main thread. A 60-second resend countdown runs on another thread
 * through the shared countdownSeconds and isCountingDown fields. onDestroy saves its deadline to
 * preferences and onCreate resumes it. When showServiceView is set, both the code request and the
 * login wait until the service terms are accepted.
 */
package com.solnomex.account;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnomex.callback.IServiceCallBack;
import com.solnomex.utils.HttpProxy;
import com.solnomex.utils.MLSdkUtils;
import com.solnomex.utils.ResourceHelper;
import com.melredor.MLBaseActivity;
import com.melredor.NetMessageActivity;
import com.melredor.sdk.MLSDK;
import com.melredor.sdk.utils.MLHttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 短信登录
 *
 */
public class SmsLogin extends MLBaseActivity{

	// 手机号码
	public TextView phoneText;
	// 验证码
	public TextView vcodeText;
	// 获取验证码按钮
	public Button getVcodeButton;
	// 登录
	public Button submitButton;
	/**
	 * These buttons open the service screen, the registration screen and the password login
	 * screen, and all of them share clickListener.
	 */
	public Button serviceButton,phoneLoginButton,backToLoginButton;

	// 剩余时间
	public int countdownSeconds;
	// 是否正在倒计时
	public boolean isCountingDown;

	/**
	 * The "AccountInfo" preferences keep the countdown deadline, refresh token, auto-login flag
	 * and consent state between screens.
	 */
	public SharedPreferences prefs;
	
	/**
	 * 协议界面
	 */
	public boolean showServiceView;
	/**
	 * Starts false on every creation, so the terms must be accepted again each time the screen
	 * opens, through the check button or the dialog.
	 */
	public boolean serviceChecked = false;
	public TextView serviceAgreementText,privacyPolicyText;
	public Button serviceCheckButton;
	public LinearLayout serviceLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceHelper.getIdentifier(this, "R.layout.sl_tt_sms_login"));
		// Opened before initData, because the consent-area setup reads showServiceView from it.
		prefs = getSharedPreferences("AccountInfo", MODE_PRIVATE);
		initData();
		// bindEvent must follow initData, since it dereferences every view field that initData
		// assigns.
		bindEvent();
		// 判断是否需要初始化按钮状态
		long leftTimes = prefs.getLong("vCodeLeftTime", 0) - System.currentTimeMillis();
		// A saved deadline with 25,400 ms left gives leftTimes 25400 and resumes at 25 seconds, so
		// any part of a second is dropped. A cleared value of 0 gives a negative difference, and
		// the button stays enabled.
		if (leftTimes >= 1000) {
			this.setVcodeBtnState((int) leftTimes / 1000);
		}
	}

	/**
	 * 数据初始化
	 */
	private void initData() {
		phoneText = findViewById(ResourceHelper.getIdentifier(this, "R.id.edt_sms_username"));
		vcodeText = findViewById(ResourceHelper.getIdentifier(this, "R.id.edt_sms_vcode"));

		getVcodeButton = findViewById(ResourceHelper.getIdentifier(this, "R.id.sms_btn_getVcode"));
		submitButton = findViewById(ResourceHelper.getIdentifier(this, "R.id.btn_sms_submit"));
		serviceButton = findViewById(ResourceHelper.getIdentifier(this, "R.id.btn_user_service"));
		phoneLoginButton = findViewById(ResourceHelper.getIdentifier(this, "R.id.btn_sms_phong_login"));
		backToLoginButton = findViewById(ResourceHelper.getIdentifier(this, "R.id.btn_sms_backto_login"));
		
		// Errors in the consent-area setup are ignored so the rest of the screen still works.
		// showServiceView defaults to true when the preference was never written.
		try {
			serviceLayout = findViewById(ResourceHelper.getIdentifier(this, "R.id.ml_login_layout_service"));
			serviceCheckButton = findViewById(ResourceHelper.getIdentifier(this, "R.id.ml_login_btn_sel_service"));
			serviceAgreementText = findViewById(ResourceHelper.getIdentifier(this, "R.id.ml_login_btn_sel_service_fw"));
			privacyPolicyText = findViewById(ResourceHelper.getIdentifier(this, "R.id.ml_login_btn_sel_service_pra"));
			
			showServiceView = prefs.getBoolean("showServiceView", true);
			
			serviceLayout.setVisibility(View.VISIBLE);
			// The unchecked drawable matches serviceChecked starting as false.
			serviceCheckButton.setBackgroundResource(ResourceHelper.getIdentifier(this, "R.drawable.sl_tt_check_1"));
		}catch(Exception e) {
			
		}
	}
	
	/**
	 * 为 按钮添加 事件
	 */
	private void bindEvent(){
		getVcodeButton.setOnClickListener(clickListener);
		submitButton.setOnClickListener(clickListener);
		serviceButton.setOnClickListener(clickListener);
		phoneLoginButton.setOnClickListener(clickListener);
		backToLoginButton.setOnClickListener(clickListener);
		serviceAgreementText.setOnClickListener(clickListener);
		privacyPolicyText.setOnClickListener(clickListener);
		serviceCheckButton.setOnClickListener(clickListener);
	}
	
	/**
	 * One listener serves every clickable view and picks the action by view id. The first five
	 * checks are independent ifs, while the agreement, privacy and check-button branches are
	 * chained as else-ifs after the back-to-login check.
	 */
	public View.OnClickListener clickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if (v.getId() == getVcodeButton.getId()) {
				// 判断是否勾选协议
				if(showServiceView && !serviceChecked)
				{
					// If the terms are not accepted, the consent dialog is shown instead. An "ok"
					// result marks the box as checked but does not send the request, so the user
					// has to tap again.
					MLSdkUtils.serviceDialog(SmsLogin.this, new IServiceCallBack() {
						
						@Override
						public void onFinish(String result) {
							if(result.equals("ok")){
								serviceChecked =true;
								serviceCheckButton.setBackgroundResource(ResourceHelper.getIdentifier(SmsLogin.this, "R.drawable.sl_tt_check_2"));
							}
						}
					});
					return;
				}
				
				// getPhoneVcode itself ignores the tap while a countdown is running.
				getPhoneVcode();
			}
			if (v.getId() == submitButton.getId()) {
				// 判断是否勾选协议
				if(showServiceView && !serviceChecked)
				{
					// The same consent gate as the code button.
					MLSdkUtils.serviceDialog(SmsLogin.this, new IServiceCallBack() {
						
						@Override
						public void onFinish(String result) {
							if(result.equals("ok")){
								serviceChecked =true;
								serviceCheckButton.setBackgroundResource(ResourceHelper.getIdentifier(SmsLogin.this, "R.drawable.sl_tt_check_2"));
							}
						}
					});
					return;
				}
				
				// This check comes only after consent, so a tap that just opens the dialog never
				// reaches isFastClick.
				if(MLSdkUtils.isFastClick()) return;
				
				smsLogin();
			}
			if(v.getId() == serviceButton.getId())
			{
				Intent serviceIntent = new Intent(SmsLogin.this,ServiceGame.class);
				serviceIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(serviceIntent);
				overridePendingTransition(0, 0);
			}
			if(v.getId() == phoneLoginButton.getId())
			{
				// Switching to registration finishes this screen, so onDestroy saves any running
				// countdown.
				Intent registerIntent = new Intent(SmsLogin.this, AccountRegist.class);
				registerIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(registerIntent);
				finish();
				overridePendingTransition(0, 0);
			}
			if(v.getId() == backToLoginButton.getId())
			{
				// Auto-login is turned off before returning to the password login screen. commit
				// writes synchronously, so the flag is stored before Login starts.
				prefs.edit().putBoolean("bAutoLogin", false).commit();
				
				Intent loginIntent = new Intent(SmsLogin.this, Login.class);
				loginIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(loginIntent);
				finish();
				overridePendingTransition(0, 0);
			}else if(v.getId() == serviceAgreementText.getId()){
				Intent intent = new Intent(SmsLogin.this,NetMessageActivity.class);
				// The agreement and privacy pages load in NetMessageActivity from the main URL
				// with the current channel id. This screen stays open underneath.
				intent.putExtra("url",MLSDK.getInstance().getMainURL()+"/v3/uc/agreement?channelId="+MLSDK.getInstance().getCurrChannel()+"&bar=0");
				intent.putExtra("title", "服务协议");
				startActivity(intent);
				overridePendingTransition(0, 0);
			}else if(v.getId() == privacyPolicyText.getId()){
				Intent intent = new Intent(SmsLogin.this,NetMessageActivity.class);
				intent.putExtra("url",MLSDK.getInstance().getMainURL()+"/v3/uc/privacy?channelId="+MLSDK.getInstance().getCurrChannel()+"&bar=0");
				intent.putExtra("title", "隐私政策");
				startActivity(intent);
				overridePendingTransition(0, 0);
			}else if(v.getId() == serviceCheckButton.getId()){
				// A tap flips serviceChecked and its drawable together and writes the new state to
				// the "flag3" preference.
				try {
					// 选中或没选中
					if(serviceChecked) {
						serviceCheckButton.setBackgroundResource(ResourceHelper.getIdentifier(SmsLogin.this, "R.drawable.sl_tt_check_1"));
						serviceChecked = false;
						prefs.edit().putBoolean("flag3", false).commit();
					}else {
						serviceCheckButton.setBackgroundResource(ResourceHelper.getIdentifier(SmsLogin.this, "R.drawable.sl_tt_check_2"));
						serviceChecked = true;
						prefs.edit().putBoolean("flag3", true).commit();
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}};

	/**
	 * 登录
	 */
	public void smsLogin() {
		// Both fields are trimmed, so input made only of spaces counts as empty and is rejected
		// before any thread starts.
		final String phone = phoneText.getText().toString().trim();
		final String vcode = vcodeText.getText().toString().trim();
		if (TextUtils.isEmpty(phone)) {
			SendToHandler(MSG_ERROR,getString(ResourceHelper.getIdentifier(SmsLogin.this, "R.string.ml_tt_login_14")));
			return;
		}
		if (TextUtils.isEmpty(vcode)) {
			SendToHandler(MSG_ERROR,getString(ResourceHelper.getIdentifier(SmsLogin.this, "R.string.ml_tt_login_11")));
			return;
		}
		
		// The request runs off the main thread. Every result goes back through SendToHandler and
		// never touches views directly.
		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("channelId", Integer.toString(MLSDK.getInstance().getCurrChannel()));
				params.put("userName", phone);
				params.put("vcode", vcode);

				Map<String, String> headers = MLHttpUtils.getHeaderParams();
				// The signature is computed over the finished params and the other headers, so it
				// must be added after all params are put. Changing params afterwards would leave
				// the signature stale.
				headers.put("X-App-Sign",
						MLHttpUtils.Sign(params, headers, MLSDK.getInstance().getAppKey()));

				SendToHandler(MSG_POST_START,getString(ResourceHelper.getIdentifier(SmsLogin.this, "R.string.ml_tt_login_9")));
				// On success, the raw response body from HttpProxy.getResult() goes to
				// smsLoginFinish for parsing. A failed send toasts a fixed error string instead.
				if (HttpProxy
						.sendPost(HttpProxy.getLoginUrl() + "/VCodeLogin",
								params, headers)) {
					SendToHandler(MSG_LOGIN_COMPLETE, HttpProxy.getResult());
				} else {
					SendToHandler(MSG_ERROR,
							getString(ResourceHelper.getIdentifier(SmsLogin.this, "R.string.ml_tt_login_17")));

				}
				// Sent on both paths, though messageHandler does nothing with it.
				SendToHandler(MSG_POST_STOP, null);
			};
		}.start();
	}

	/**
	 * Message codes shared by SendToHandler and messageHandler. A code is only acted on if
	 * messageHandler has a matching case for it.
	 */
	private static final int MSG_ERROR = 10;
	private static final int MSG_POST_START = 11;
	private static final int MSG_POST_STOP = 12;
	private static final int MSG_VCODE_COUNTDOWN = 14;
	private static final int MSG_SEND_VCODE_COMPLETE = 16;
	private static final int MSG_LOGIN_COMPLETE = 20;
	
	/**
	 * Wraps the code and a String payload in a Message for messageHandler. Nothing is sent while
	 * the handler is null.
	 */
	private void SendToHandler(int what, String obj) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		if (messageHandler != null)
			messageHandler.sendMessage(msg);
	}

	/** 用来处理来自 非UI线程 对UI线程的调用 */
	public Handler messageHandler = new Handler() {
		// Runs on the thread that created the handler, which is the main thread, because the
		// handler is built as a field of the activity. Every case that uses a payload calls
		// toString on msg.obj, so those codes must be sent with a non-null string.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_ERROR:
				Toast.makeText(SmsLogin.this, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				break;
			// POST_START and POST_STOP are accepted but ignored, so the progress text sent with
			// POST_START is never shown.
			case MSG_POST_START:
				break;
			case MSG_POST_STOP:
				break;
			case MSG_LOGIN_COMPLETE:
				smsLoginFinish(msg.obj.toString());
				break;
			case MSG_SEND_VCODE_COMPLETE:
				getVcodeFinish(msg.obj.toString());
				break;
			case MSG_VCODE_COUNTDOWN:
				// The countdown thread sends the seconds as a decimal string, which is parsed back
				// here.
				ShowBtnState(Integer.parseInt(msg.obj.toString()));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 根据剩余时间 显示 获取验证码按钮 是否可以点击
	 */
	private void ShowBtnState(int leftTime) {
		// Any positive value shows the remaining seconds in the ml_tt_left_times format. At 0 the
		// normal label comes back and isCountingDown is cleared, which lets getPhoneVcode and
		// setVcodeBtnState run again.
		if (leftTime > 0) {
			// 点击按钮后 不可点击
			getVcodeButton.setBackgroundResource(ResourceHelper.getIdentifier(SmsLogin.this, "R.drawable.sl_btn_get_vercode1"));
			getVcodeButton.setTextColor(Color.WHITE);
			getVcodeButton.setText(String.format(getString(ResourceHelper
					.getIdentifier(SmsLogin.this, "R.string.ml_tt_left_times")),
					leftTime));
		} else {
			// 可以点击
			getVcodeButton.setBackgroundResource(ResourceHelper.getIdentifier(SmsLogin.this, "R.drawable.sl_btn_get_vercode"));
			getVcodeButton.setText(getString(ResourceHelper
					.getIdentifier(SmsLogin.this, "R.string.ml_tt_get_vercode")));
			isCountingDown = false;
		}
	}

	/**
	 * 开始获取验证码按钮的倒计时
	 */
	private void setVcodeBtnState(final int seconds) {

		// Refuses to start a second countdown thread while one is running.
		if (isCountingDown)
			return;
		isCountingDown = true;
		// 开启线程 每秒更新剩余时间
		new Thread() {
			// The loop rereads the shared field on each pass, so onDestroy setting it to 0 ends
			// the loop after the current sleep. Starting at 60, the first message shows 59 right
			// away, and the last one shows 0 about 59 seconds later, which resets the button.
			public void run() {
				countdownSeconds = seconds;
				while (countdownSeconds > 0) {
					countdownSeconds--;
					SendToHandler(MSG_VCODE_COUNTDOWN,
							Integer.toString(countdownSeconds));
					SystemClock.sleep(1000);
				}
			};
		}.start();
	}

	/**
	 * 获取验证码
	 */
	public void getPhoneVcode() {
		// While the resend countdown runs, taps are ignored without any message.
		if (isCountingDown) {
			return;
		}
		final String phone = phoneText.getText().toString().trim();
		if (TextUtils.isEmpty(phone)) {
			SendToHandler(MSG_ERROR,
					getString(ResourceHelper.getIdentifier(SmsLogin.this, "R.string.ml_tt_login_12")));
			return;
		}
		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("channelId", Integer.toString(MLSDK.getInstance().getCurrChannel()));
				params.put("sendTo", phone);
				params.put("sysType", "Login");
				Map<String, String> headers = MLHttpUtils.getHeaderParams();
				headers.put("X-App-Sign",
						MLHttpUtils.Sign(params, headers, MLSDK.getInstance().getAppKey()));

				SendToHandler(MSG_POST_START,
						getString(ResourceHelper.getIdentifier(SmsLogin.this, "R.string.ml_tt_login_13")));
				// A successful send hands the response to getVcodeFinish. The countdown starts
				// only once the server answers with result 200, not when the request is sent.
				if (HttpProxy.sendPost(
						HttpProxy.getLoginUrl() + "/SendVerifyCode", params,
						headers)) {
					SendToHandler(MSG_SEND_VCODE_COMPLETE,
							HttpProxy.getResult());
				} else {
					SendToHandler(MSG_ERROR,
							getString(ResourceHelper.getIdentifier(SmsLogin.this, "R.string.ml_tt_login_10")));
					countdownSeconds = 1;
				}
				SendToHandler(MSG_POST_STOP, null);
			};
		}.start();
	}

	/**
	 * 获取验证码完毕
	 */
	private void getVcodeFinish(String strJson) {
		try {
			JSONObject jObj = new JSONObject(strJson);
			// A result of 200 starts a fresh 60-second countdown. Either way the server's msg is
			// toasted, so both success and refusal show the server's text.
			if (jObj.getInt("result") == 200) {
				setVcodeBtnState(60);
			}
			SendToHandler(MSG_ERROR, jObj.getString("msg"));
		} catch (JSONException e) {
			e.printStackTrace();
			// A body that is not valid JSON, or that lacks result or msg, falls back to a fixed
			// error toast.
			SendToHandler(MSG_ERROR, getString(ResourceHelper.getIdentifier(SmsLogin.this, "R.string.ml_tt_login_10")));
		}
	}

	/**
	 * 手机登陆完毕
	 */
	private void smsLoginFinish(String strJson) {
		// On result 200, the refresh token is stored both in preferences and in the SDK cache,
		// auto-login is enabled, the login callback gets the data and the screen closes. Any other
		// result goes to onFailure with its code, and the server's msg is toasted.
		try {
			JSONObject jObj = new JSONObject(strJson);
			int result = jObj.getInt("result");
			if (result == 200) {
				JSONObject jdata = jObj.getJSONObject("data");
				// The callback below reads this same data object, so it also receives loginType
				// "phone".
				jdata.put("loginType", "phone");

				// 保存刷新令牌
				prefs.edit().putString("refreshToken", jdata.getString("refreshToken")).commit();
				MLSDK.getInstance().setCache("MLRefreshToken",jdata.getString("refreshToken"));
				prefs.edit().putBoolean("bAutoLogin", true).commit();
				prefs.edit().putBoolean("flag2", true).commit();
				prefs.edit().putString("loginType", "phone").commit();
				
				// The callback is optional, and with none set the screen still closes on success.
				if(MelreDor.getLoginCallback()!= null) {
					MelreDor.getLoginCallback().onSuccess(jObj.getJSONObject("data"));
				}
				
				finish();
			} else {
				if(MelreDor.getLoginCallback()!= null) {
					MelreDor.getLoginCallback().onFailure(result);
				}
				
				SendToHandler(MSG_ERROR, jObj.getString("msg"));
			}
		} catch (JSONException e) {
			// A malformed response is only logged, so no toast is shown and the screen stays open.
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 当前如果在倒计时时,记录剩余时间，返回再登陆页面时需要获取,否则清除剩余
		if (isCountingDown) {
			// Stores an absolute deadline rather than the seconds left, so time spent away from
			// the screen also counts down. With 25 seconds left at time T, the stored value is T +
			// 25000.
			prefs.edit().putLong("vCodeLeftTime", System.currentTimeMillis() + (countdownSeconds) * 1000).commit();
		} else {
			// Zero makes the difference in onCreate negative, so no countdown resumes.
			prefs.edit().putLong("vCodeLeftTime", 0).commit();
		}
		// Ends the countdown thread; the deadline saved above restores the countdown.
		countdownSeconds = 0;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed, so the screen closes only through the navigation buttons or a
		// successful login. Other keys return false without reaching the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
