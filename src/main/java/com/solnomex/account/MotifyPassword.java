/*
 * Lets a user change an account password. A single click listener either leaves for the login or
 * password-recovery screen, or starts a submission. A submission checks the three fields on the UI
 * thread. A background thread then RSA-encrypts both passwords, signs the request and posts it,
 * reporting each step through SendToHandler. The handler runs on the main thread: it shows toasts,
 * opens and closes the loading dialog, and passes the server reply to SetPwFinish, which returns
 * to login on success.
 */
package com.solnomex.account;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solnomex.utils.HttpProxy;
import com.solnomex.utils.LoadingDialog;
import com.solnomex.utils.MLSdkUtils;
import com.solnomex.utils.ResourceHelper;
import com.melredor.MLBaseActivity;
import com.melredor.sdk.MLSDK;
import com.melredor.sdk.utils.MLHttpUtils;
import com.melredor.sdk.utils.RSAUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MotifyPassword extends MLBaseActivity {

	/**
	 * Private "AccountInfo" preferences, opened at the end of onCreate; only the back-to-login
	 * path writes here, setting bAutoLogin to false.
	 */
	public SharedPreferences accountPrefs;

	public Button submitButton;
	public EditText usernameInput;
	public EditText oldPasswordInput;
	public EditText newPasswordInput;
	public Button findPasswordButton;
	public Button backToLoginButton;

	/**
	 * Holds the dialog shown for message 11 and closed for message 12; it stays null until the
	 * first submission.
	 */
	public Dialog loadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(ResourceHelper.getIdentifier(this, "R.layout.sl_tt_pw_setting"));

		InitCtrls();
		BindEvent();

		this.accountPrefs = this.getSharedPreferences("AccountInfo", MODE_PRIVATE);
	}

	private void InitCtrls() {
		findPasswordButton = findViewById(ResourceHelper.getIdentifier(this, "R.id.btn_to_findpw"));
		backToLoginButton = findViewById(ResourceHelper.getIdentifier(this, "R.id.btn_backto_login"));

		submitButton = findViewById(ResourceHelper.getIdentifier(this, "R.id.btn_setting_submit"));
		usernameInput = findViewById(ResourceHelper.getIdentifier(this, "R.id.edt_setting_username"));
		oldPasswordInput = findViewById(ResourceHelper.getIdentifier(this, "R.id.edt_setting_oldpw"));
		newPasswordInput = findViewById(ResourceHelper.getIdentifier(this, "R.id.edt_setting_newpw"));
	}

	private void BindEvent() {
		backToLoginButton.setOnClickListener(clickListener);
		findPasswordButton.setOnClickListener(clickListener);
		submitButton.setOnClickListener(clickListener);
	}

	/**
	 * Each branch compares the clicked view's id with a button's id, so the three buttons need
	 * distinct ids in the layout.
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (v.getId() == backToLoginButton.getId()) {
				// 返回登录页
				accountPrefs.edit().putBoolean("bAutoLogin", false).commit();
				Intent i = new Intent(MotifyPassword.this, Login.class);
				i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				MotifyPassword.this.startActivity(i);
				MotifyPassword.this.finish();
				// Passing 0, 0 right after finish suppresses the transition animation for both the
				// leaving and the entering screen.
				MotifyPassword.this.overridePendingTransition(0, 0); // 取消动画效果
			} else if (v.getId() == findPasswordButton.getId()) {
				// 找回密码
				Intent i = new Intent();
				i.setClass(MotifyPassword.this, FindPassword.class);
				i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				MotifyPassword.this.startActivity(i);
				MotifyPassword.this.finish();
				MotifyPassword.this.overridePendingTransition(0, 0); // 取消动画效果
			} else if (v.getId() == submitButton.getId()) {
				// Taps that MLSdkUtils.isFastClick judges too quick are ignored, so a double tap
				// does not start a second request thread.
				if (MLSdkUtils.isFastClick())
					return;
				SubmitSetMotifyPassword();
			}
		}
	};

	private void SubmitSetMotifyPassword() {
		// Fields are trimmed, so input of only spaces counts as empty and triggers the matching
		// code-10 toast below.
		final String username = usernameInput.getText().toString().trim();
		final String oldPassword = oldPasswordInput.getText().toString().trim();
		final String newPassword = newPasswordInput.getText().toString().trim();

		if (username == null || "".equals(username)) {
			SendToHandler(10, getString(ResourceHelper.getIdentifier(this, "R.string.ml_tt_login_14")));
			return;
		}
		if (oldPassword == null || "".equals(oldPassword)) {
			SendToHandler(10, getString(ResourceHelper.getIdentifier(this, "R.string.ml_tt_login_15")));
			return;
		}
		if (newPassword == null || "".equals(newPassword)) {
			SendToHandler(10, getString(ResourceHelper.getIdentifier(this, "R.string.ml_tt_login_16")));
			return;
		}

		// Network work runs off the UI thread; the anonymous Thread captures the final strings,
		// and every UI update goes back through SendToHandler.
		new Thread() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("channelId", Integer.toString(MLSDK.getInstance().getCurrChannel()));
				params.put("userName", username);
				// Both passwords are RSA-encrypted with the SDK public key, while the username and
				// channel id are sent as plain text.
				params.put("password", RSAUtils.encrypt(oldPassword, MLSDK.getInstance().getPublicKey(), "utf-8"));
				params.put("npassword", RSAUtils.encrypt(newPassword, MLSDK.getInstance().getPublicKey(), "utf-8"));

				Map<String, String> headers = MLHttpUtils.getHeaderParams();
				// The signature is computed from params and the base headers, so params must be
				// complete before this call.
				headers.put("X-App-Sign", MLHttpUtils.Sign(params, headers, MLSDK.getInstance().getAppKey()));

				SendToHandler(11, getString(ResourceHelper.getIdentifier(MotifyPassword.this, "R.string.ml_tt_login_9")));
				// sendPost only returns a success flag; the response body is fetched afterwards by
				// the separate HttpProxy.getResult call.
				boolean flag = HttpProxy.sendPost(HttpProxy.getLoginUrl()+"/Passwd", params, headers);
				Log.e("MANWEI", "flag:"+flag);

				if (flag) {
					SendToHandler(17, HttpProxy.getResult());
				} else {
					SendToHandler(10, getString(ResourceHelper.getIdentifier(MotifyPassword.this, "R.string.ml_tt_login_17")));
				}
				// Code 12 is queued last on both paths, so the loading dialog closes after the
				// result has been handed to the handler.
				SendToHandler(12, null);
			};
		}.start();
	}

	/**
	 * Runs on the main thread through the handler. For example, {"result":200} shows the success
	 * toast and opens Login, and {"result":500,"msg":"x"} toasts "x". A reply that has no
	 * "result", has no "msg" on failure, or is not JSON ends in the catch and shows the generic
	 * failure string.
	 */
	private void SetPwFinish(String result) {
		try {
			JSONObject json = new JSONObject(result);
			int resultCode = json.getInt("result");
			if (resultCode == 200) {
				SendToHandler(10, getString(ResourceHelper.getIdentifier(MotifyPassword.this, "R.string.ml_tt_login_20")));

				Intent intent = new Intent(this, Login.class);
				startActivity(intent);
				this.finish();

			} else {
				SendToHandler(10, json.getString("msg"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			SendToHandler(10, getString(ResourceHelper.getIdentifier(MotifyPassword.this, "R.string.ml_tt_login_17")));
		}
	}

	// 10: toast, 11: show loading, 12: hide loading, 17/18: password change result
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 17:
			case 18:
				SetPwFinish(msg.obj.toString());
				break;
			case 12:
				if (loadingDialog != null && loadingDialog.isShowing())
					loadingDialog.dismiss();
				break;
			case 11:
				// A dialog that is still open is dismissed before it is replaced, so a second
				// code-11 message leaves no orphaned dialog on screen.
				if (loadingDialog != null)
					loadingDialog.dismiss();
				loadingDialog = LoadingDialog.createLoadingDialog(MotifyPassword.this, msg.obj.toString(), null, null);
				loadingDialog.show();
				break;
			case 10:
				Toast.makeText(MotifyPassword.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Called from both the UI thread and the worker thread; sendMessage queues the message, so
	 * handleMessage always runs on the main thread where the handler was created.
	 */
	private void SendToHandler(int msgFlag, String msgContent) {
		Message msg = new Message();
		msg.what = msgFlag;
		msg.obj = msgContent;
		if (handler != null)
			handler.sendMessage(msg);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so this screen is left only through its two buttons or a successful
		// change; other keys return false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return false;
	}

}
