/*
 * Drives an account sign-up screen that collects a user name, password and verification code,
 * gates actions behind an optional service-agreement checkbox, and opens the login, SMS-login,
 * terms and agreement screens. Network calls run on short-lived worker threads, and every result
 * or UI change is posted as a numbered message to a main-looper handler that shows toasts and
 * loading dialogs and calls registerFinish or getVcodeFinish. The verification-code button counts
 * down on its own thread, sharing vcodeLeftSeconds and vcodeCountingDown with the UI. The
 * countdown survives the activity through an absolute deadline kept in the AccountInfo
 * preferences.
 */
package com.solnomex.account;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnomex.callback.IServiceCallBack;
import com.solnomex.utils.CustomDialog;
import com.solnomex.utils.HttpProxy;
import com.solnomex.utils.LoadingDialog;
import com.solnomex.utils.MLSdkUtils;
import com.solnomex.utils.ResourceHelper;
import com.melredor.MLBaseActivity;
import com.melredor.NetMessageActivity;
import com.melredor.sdk.MLSDK;
import com.melredor.sdk.utils.MLHttpUtils;
import com.melredor.sdk.utils.MLPropertiesUtils;
import com.melredor.sdk.utils.RSAUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountRegist extends MLBaseActivity {

	public Button btnUserService;		// 服务条款
	public Button btnToSmsLogin;		// 前往验证登录
	public Button btnAccountReg;		// 注册账号
	public Button btnGetVcode;			// 获取验证码
	public Button btnRegBackToLogin;	// 注册返回登录界面

	public EditText edtAccountName;	// 用户名/手机号
	public EditText edtAccountPw;		// 密码
	public EditText edtAccountVcode;	// 验证码

	public LinearLayout layoutAccountReg;
	/**
	 * Set to 2 by the register worker thread just before it posts message 15, so registerFinish
	 * sees 2 whenever it runs; until then it holds 0.
	 */
	public int registerStage;

	public SharedPreferences preferences;
	/**
	 * True while a countdown thread is running. getVcode and setVcodeBtnState both return early
	 * while it is set, which stops a second request or a second countdown thread.
	 */
	public boolean vcodeCountingDown;	// 倒计时开始
	/**
	 * Written and decremented by the countdown thread. onDestroy reads it to save the deadline,
	 * and getVcode writes it when a request fails.
	 */
	public int vcodeLeftSeconds;		// 剩余时间（秒）

	public Dialog loadingDialog;

	public TextView tvServiceAgreement;
	public TextView tvPrivacyPolicy;
	public Button btnServiceCheck;					// 服务协议是否勾选按钮
	public LinearLayout layoutService;				// 服务协议布局

	/**
	 * Read from the "showServiceView" preference, defaulting to true; while it is false the
	 * agreement gate on both action buttons is skipped.
	 */
	public boolean serviceViewShown;				// 是否显示服务协议
	public boolean serviceAgreed = false;			// 是否同意服务协议

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(ResourceHelper.getIdentifier(this,"R.layout.sl_tt_reg_account"));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Must be assigned before InitCtrls, which reads "showServiceView" from it.
		preferences = getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
		InitCtrls();
		BindEvent();

		// 刷新验证码按钮
		long vcodeLeft = preferences.getLong("vCodeLeftTime", 0) - System.currentTimeMillis();
		// The stored value is an absolute wall-clock deadline, so a stored now+45000 ms gives
		// 45000 here and a 45 s countdown. A stored 0, a past deadline or one under a second away
		// starts nothing.
		if (vcodeLeft >= 1000) {
			setVcodeBtnState((int)vcodeLeft / 1000);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (vcodeCountingDown) {
			// Stores an absolute deadline, so 30 seconds left is saved as now + 30000 ms. onCreate
			// subtracts the current time to resume the countdown even if the activity is recreated
			// later.
			preferences.edit().putLong("vCodeLeftTime", System.currentTimeMillis() + (vcodeLeftSeconds * 1000)).commit();
		} else {
			preferences.edit().putLong("vCodeLeftTime", 0).commit();
		}
		// Ends the countdown thread; the deadline saved above restores the countdown.
		vcodeLeftSeconds = 0;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key, so pressing back does nothing here; the screen is only left
		// through its own buttons.
		return keyCode == KeyEvent.KEYCODE_BACK;
	}

	private void BindEvent() {
		btnUserService.setOnClickListener(clickListener);
		btnToSmsLogin.setOnClickListener(clickListener);
		btnAccountReg.setOnClickListener(clickListener);
		btnGetVcode.setOnClickListener(clickListener);
		btnRegBackToLogin.setOnClickListener(clickListener);
		tvServiceAgreement.setOnClickListener(clickListener);
		tvPrivacyPolicy.setOnClickListener(clickListener);
		btnServiceCheck.setOnClickListener(clickListener);
	}

	private void InitCtrls() {
		layoutAccountReg = findViewById(ResourceHelper.getIdentifier(this,"R.id.layout_account_reg"));

		btnUserService = findViewById(ResourceHelper.getIdentifier(this,"R.id.btn_user_service"));
		btnToSmsLogin = findViewById(ResourceHelper.getIdentifier(this,"R.id.btn_to_smsLogin"));
		btnAccountReg = findViewById(ResourceHelper.getIdentifier(this,"R.id.btn_account_reg"));
		btnGetVcode = findViewById(ResourceHelper.getIdentifier(this,"R.id.btn_getVcode"));

		edtAccountName = findViewById(ResourceHelper.getIdentifier(this,"R.id.edt_account_name"));
		edtAccountPw = findViewById(ResourceHelper.getIdentifier(this,"R.id.edt_account_pw"));
		edtAccountVcode = findViewById(ResourceHelper.getIdentifier(this,"R.id.edt_account_vcode"));
		btnRegBackToLogin = findViewById(ResourceHelper.getIdentifier(this,"R.id.btn_regbackto_login"));

		// The agreement widgets sit in their own try block, and any exception is swallowed, so a
		// failure here leaves those fields unset without stopping the screen. BindEvent still
		// calls setOnClickListener on them afterwards.
		try {
			layoutService = findViewById(ResourceHelper.getIdentifier(this,"R.id.ml_login_layout_service"));
			btnServiceCheck = findViewById(ResourceHelper.getIdentifier(this,"R.id.ml_login_btn_sel_service"));
			tvServiceAgreement = findViewById(ResourceHelper.getIdentifier(this,"R.id.ml_login_btn_sel_service_fw"));
			tvPrivacyPolicy = findViewById(ResourceHelper.getIdentifier(this,"R.id.ml_login_btn_sel_service_pra"));

			serviceViewShown = preferences.getBoolean("showServiceView", true);
			if(!serviceViewShown) {
				layoutService.setVisibility(View.GONE);
			} else {
				layoutService.setVisibility(View.VISIBLE);
				// The checkbox starts with the unchecked image, matching serviceAgreed's initial
				// false.
				btnServiceCheck.setBackgroundResource(ResourceHelper.getIdentifier(this,"R.drawable.sl_tt_check_1"));
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Dispatches on view ID. Both login buttons finish this activity after starting the target
	 * with FLAG_ACTIVITY_SINGLE_TOP. The terms button starts ServiceGame and keeps this screen
	 * open.
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view.getId() == btnUserService.getId()) {
				Intent intent = new Intent();
				intent.setClass(AccountRegist.this,ServiceGame.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
			} else if (view.getId() == btnToSmsLogin.getId()) {
				Intent intent = new Intent();
				intent.setClass(AccountRegist.this,SmsLogin.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				AccountRegist.this.finish();
				overridePendingTransition(0, 0);
			} else if (view.getId() == btnAccountReg.getId()) {					// 注册账号
				// If the agreement is shown but not accepted, only the agreement dialog is shown.
				// An "ok" result ticks the box, but registration is not started, so the user must
				// tap again.
				if (serviceViewShown && !serviceAgreed) {
					MLSdkUtils.serviceDialog(AccountRegist.this, new IServiceCallBack() {
						@Override
						public void onFinish(String msg) {
							if (msg.equals("ok")) {
								serviceAgreed = true;
								btnServiceCheck.setBackgroundResource(ResourceHelper.getIdentifier(AccountRegist.this,"R.drawable.sl_tt_check_2"));
							}
						}
					});
					return;
				}
				// The fast-click check runs only after the agreement gate, so a tap that just
				// opens the dialog is not throttled here.
				if (MLSdkUtils.isFastClick()) {
					return;
				}
				accountRegister();
			} else if(view.getId() == btnGetVcode.getId()) {		    		// 获取验证码
				// Same gate as registration, without the fast-click check. A duplicate tap is
				// instead dropped by getVcode while a countdown runs.
				if (serviceViewShown && !serviceAgreed) {
					MLSdkUtils.serviceDialog(AccountRegist.this, new IServiceCallBack() {
						@Override
						public void onFinish(String msg) {
							if (msg.equals("ok")) {
								serviceAgreed = true;
								btnServiceCheck.setBackgroundResource(ResourceHelper.getIdentifier(AccountRegist.this,"R.drawable.sl_tt_check_2"));
							}
						}
					});
				} else {
					getVcode();
				}
			} else if(view.getId() == btnRegBackToLogin.getId()) {		    	// 注册返回登录界面
				preferences.edit().putBoolean("bAutoLogin", false).commit();	// 下次登录不自动登录
				Intent intent = new Intent(AccountRegist.this, Login.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				AccountRegist.this.finish();
				overridePendingTransition(0, 0);
			} else if (view.getId() == tvServiceAgreement.getId()) {
				Intent intent = new Intent(AccountRegist.this, NetMessageActivity.class);
				intent.putExtra("url", MLPropertiesUtils.getMainServiceUrl() + "/v3/uc/agreement?channelId=" + MLPropertiesUtils.getServerId() + "&bar=0");
				intent.putExtra("title", "服务协议");
				startActivity(intent);
				overridePendingTransition(0, 0);
			} else if (view.getId() == tvPrivacyPolicy.getId()) {
				Intent intent = new Intent(AccountRegist.this, NetMessageActivity.class);
				intent.putExtra("url", MLPropertiesUtils.getMainServiceUrl() + "/v3/uc/privacy?channelId=" + MLPropertiesUtils.getServerId() + "&bar=0");
				intent.putExtra("title", "隐私政策");
				startActivity(intent);
				overridePendingTransition(0, 0);
			} else if (view.getId() == btnServiceCheck.getId()) {
				try {
					if(serviceAgreed) {
						btnServiceCheck.setBackgroundResource(ResourceHelper.getIdentifier(AccountRegist.this,"R.drawable.sl_tt_check_1"));
						serviceAgreed = false;
						// Saves the new checkbox state under "flag3". serviceAgreed itself starts
						// false for every new instance of this screen.
						preferences.edit().putBoolean("flag3",  false).commit();   // 保存是否同意服务协议
					} else {
						btnServiceCheck.setBackgroundResource(ResourceHelper.getIdentifier(AccountRegist.this,"R.drawable.sl_tt_check_2"));
						serviceAgreed = true;
						preferences.edit().putBoolean("flag3",  true).commit();	  // 保存是否同意服务协议
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 *  Handler消息处理
	 */
	public Handler handler = new Handler(Looper.getMainLooper()){
		// Runs on the main looper, so worker threads reach the UI only through these message
		// codes. Messages are handled in posting order, so a result (15 or 16) is processed before
		// the loading dialog is dismissed by the 12 posted after it.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 10:
					Toast.makeText(AccountRegist.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				case 11:	// 加载动画
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
					// Any dialog still open is dismissed first, so repeated 11 messages never
					// stack dialogs, and the 12 handler closes the latest one.
					loadingDialog = LoadingDialog.createLoadingDialog(AccountRegist.this, msg.obj.toString(),null,null);
					loadingDialog.show();
					break;
				case 12:	// 取消加载动画
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					break;
				case 14:
					// obj carries the remaining seconds as text, such as "59", parsed back to an
					// int.
					ShowBtnState(Integer.parseInt(msg.obj.toString()));
					break;
				case 15:
					Log.d("Regist", msg.obj.toString());
					registerFinish(msg.obj.toString());
					break;
				case 16:
					Log.d("Regist", msg.obj.toString());
					getVcodeFinish(msg.obj.toString());
					break;
			}
		}
	};

	/**
	 * Creates a fresh Message for each call, because a Message object cannot be queued twice. obj
	 * is null for code 12, whose case never reads it.
	 */
	private void SendToHandler(int what, String obj) {
		Message message = new Message();
		message.what = what;
		message.obj = obj;
		if (handler != null) {
			handler.sendMessage(message);
		}
	}

	/**
	 * Any positive count shows the countdown text and highlighted style. Zero or below restores
	 * the normal button and clears vcodeCountingDown, which is the only place a new request is
	 * re-enabled.
	 */
	private void ShowBtnState(int leftTimes) {
		if (leftTimes > 0) {
			btnGetVcode.setBackgroundResource(ResourceHelper.getIdentifier(AccountRegist.this,"R.drawable.sl_btn_get_vercode1"));
			btnGetVcode.setTextColor(Color.WHITE);
			btnGetVcode.setText(String.format(getString(ResourceHelper.getIdentifier(AccountRegist.this,"R.string.ml_tt_left_times")), leftTimes));
		} else {
			btnGetVcode.setBackgroundResource(ResourceHelper.getIdentifier(AccountRegist.this,"R.drawable.sl_btn_get_vercode"));
			btnGetVcode.setText(getString(ResourceHelper.getIdentifier(AccountRegist.this,"R.string.ml_tt_get_vercode")));
			vcodeCountingDown = false;
		}
	}

	private void saveCurrentImage() {	        						// 保存当前界面图片
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setPositiveButton(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Bitmap bitmap = MLSdkUtils.getViewBitmap(layoutAccountReg);
				MLSdkUtils.saveImageToGallery(AccountRegist.this, bitmap);
				bitmap.recycle();
				dialog.dismiss();
				AccountRegist.this.finish();
			}
		}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				AccountRegist.this.finish();
			}
		});
		builder.create().show();
	}

	/************************************************** 		业务处理类		*************************************************/

	// 注册账号
	private void accountRegister(){
		final String account = edtAccountName.getText().toString().trim();
		final String password =edtAccountPw.getText().toString().trim();
		final String vcode = edtAccountVcode.getText().toString().trim();
		// Fields are checked in order: name, then password, then code. Only the first empty one
		// produces a toast, and nothing is sent.
		if(account == null || "".equals(account)) {
			SendToHandler(10, getString(ResourceHelper.getIdentifier(AccountRegist.this,"R.string.ml_tt_login_2")));
		} else if (password == null || "".equals(password)) {
			SendToHandler(10, getString(ResourceHelper.getIdentifier(AccountRegist.this,"R.string.ml_tt_login_3")));
		} else if (vcode == null || "".equals(vcode)) {
			SendToHandler(10, getString(ResourceHelper.getIdentifier(AccountRegist.this,"R.string.ml_tt_login_11")));
		} else {
			new Thread() {
				@Override
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("channelId", Integer.toString(MLSDK.getInstance().getCurrChannel()));
					params.put("userName", account);
					// The password is RSA-encrypted with the SDK's public key before being sent.
					// The plain trimmed text stays in the field and is read again by
					// registerFinish.
					params.put("password", RSAUtils.encrypt(password, MLSDK.getInstance().getPublicKey(), "utf-8"));
					params.put("vcode", vcode);
					Map<String, String> httpHeaders = MLHttpUtils.getHeaderParams();    // 添加请求头
					// The signature covers both the parameters and the headers, so every parameter
					// must be put into the map before this line; anything added afterwards would
					// not be signed.
					httpHeaders.put("X-App-Sign", MLHttpUtils.Sign(params,httpHeaders, MLSDK.getInstance().getAppKey()));
					SendToHandler(11, getString(ResourceHelper.getIdentifier(AccountRegist.this,"R.string.ml_tt_login_9")));
					// On success the raw response body goes to registerFinish through message 15.
					// On transport failure only the generic error toast is shown. Message 12
					// closes the loading dialog either way.
					if (HttpProxy.sendPost(HttpProxy.getLoginUrl() + "/Register", params, httpHeaders)) {
						registerStage = 2;									// 记录注册所在阶段，返回登录时要用
						SendToHandler(15, HttpProxy.getResult());
					} else {
						SendToHandler(10, getString(ResourceHelper.getIdentifier(AccountRegist.this,"R.string.ml_tt_login_10")));
					}
					SendToHandler(12, null);
				}
			}.start();
		}
	}

	// 获取验证码
	private void getVcode() {
		if (vcodeCountingDown) {
			return; // 有验证码还在倒数，就不去获取验证码
		}

		final String account = edtAccountName.getText().toString().trim();
		if(account == null || "".equals(account)) {
			SendToHandler(10, getString(ResourceHelper.getIdentifier(AccountRegist.this,"R.string.ml_tt_login_12")));
		} else {
			new Thread() {
				@Override
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("channelId", Integer.toString(MLSDK.getInstance().getCurrChannel()));
					params.put("sendTo", account);
					// Marks the code as a registration code. The request goes to the same
					// signed-post path as registration, but to /SendVerifyCode.
					params.put("sysType", "Register");
					Map<String, String> httpHeaders = MLHttpUtils.getHeaderParams();    // 添加请求头
					httpHeaders.put("X-App-Sign", MLHttpUtils.Sign(params,httpHeaders, MLSDK.getInstance().getAppKey()));
					SendToHandler(11, getString(ResourceHelper.getIdentifier(AccountRegist.this,"R.string.ml_tt_login_13")));
					if (HttpProxy.sendPost(HttpProxy.getLoginUrl() + "/SendVerifyCode", params, httpHeaders)) {
						SendToHandler(16, HttpProxy.getResult());
					} else {
						SendToHandler(10, getString(ResourceHelper.getIdentifier(AccountRegist.this,"R.string.ml_tt_login_10")));
						vcodeLeftSeconds = 1; // 请求失败，剩余时间置为1
					}
					SendToHandler(12, null);
				}
			}.start();
		}
	}

	// 设置验证码按钮
	private void setVcodeBtnState(final int second) {
		// vcodeCountingDown is set here, before the worker thread starts, and cleared only by
		// ShowBtnState(0), both on the main thread.
		if (vcodeCountingDown) {
			return;
		}
		vcodeCountingDown = true;
		new Thread() {
			@Override
			public void run() {
				vcodeLeftSeconds = second;
				while (vcodeLeftSeconds > 0) {
					vcodeLeftSeconds--;
					SendToHandler(14, Integer.toString(vcodeLeftSeconds));
					SystemClock.sleep(1000);
				}
			}
		}.start();
	}

	// 获取验证码处理
	private void getVcodeFinish(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			// The "result" and "msg" fields are both required. Because "msg" is read after the 200
			// check, a reply with result 200 but no msg starts the countdown and still ends in the
			// generic error toast from the catch block.
			int state = jsonObject.getInt("result");
			if (state == 200) {
				// 开始倒计时
				setVcodeBtnState(60);
			}
			SendToHandler(10, jsonObject.getString("msg"));
		} catch (JSONException e) {
			e.printStackTrace();
			SendToHandler(10, getString(ResourceHelper.getIdentifier(AccountRegist.this,"R.string.ml_tt_login_10")));
		}
	}

	// 注册处理
	private void registerFinish(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			int state = jsonObject.getInt("result");

			if (state == 200) {
				String account = "", password = "";
				if (registerStage == 2) {
					account = edtAccountName.getText().toString().trim(); // 账户信息
					password = edtAccountPw.getText().toString().trim();
				}
				Intent intent = new Intent(AccountRegist.this, Login.class);
				// Login receives the full response JSON plus the user name and plain-text password
				// read from the fields, and this screen finishes.
				intent.putExtra("regSucc", result);
				intent.putExtra("username", account);
				intent.putExtra("password", password);
				startActivity(intent);
				AccountRegist.this.finish();
			} else {
				// The server's own "msg" is toasted. A malformed response only prints the stack
				// trace and shows nothing to the user.
				SendToHandler(10, jsonObject.getString("msg"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
