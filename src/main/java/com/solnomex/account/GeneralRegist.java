package com.solnomex.account;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solnomex.utils.CustomDialog;
import com.solnomex.utils.HttpProxy;
import com.solnomex.utils.LoadingDialog;
import com.solnomex.utils.MLSdkUtils;
import com.solnomex.utils.ResourceHelper;
import com.melredor.MLBaseActivity;
import com.melredor.sdk.MLSDK;
import com.melredor.sdk.utils.MLHttpUtils;
import com.melredor.sdk.utils.RSAUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 快速注册，有账号、密码
 */
public class GeneralRegist extends MLBaseActivity {

	/**
	 * Opened in onCreate under the "AccountInfo" name.
	 */
	public SharedPreferences accountPrefs;

	public EditText nameInput;
	public EditText passwordInput;

	public Button btnGeneralReg;
	public Button btnToSaveReg;
	public Button btnRegToBackLogin;
	public Button btnAutoCreate;
	public LinearLayout layoutGeneralReg;

	public String channelId = "";

	public Dialog loadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(ResourceHelper.getIdentifier(this,
					"R.layout.ml_tt_reg_general"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		accountPrefs = getSharedPreferences("AccountInfo", MODE_PRIVATE);

		InitCtrls();
		BindEvent();
		// Pre-fills the inputs when the screen opens; the auto-create button runs the same routine
		// again.
		autoCreateRegInfo();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a dialog from outliving the activity's window when the activity is
		// destroyed mid-request.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	private void BindEvent() {
		btnGeneralReg.setOnClickListener(clickListener);
		btnAutoCreate.setOnClickListener(clickListener);
		btnRegToBackLogin.setOnClickListener(clickListener);
		btnToSaveReg.setOnClickListener(clickListener);

		btnGeneralReg.setOnTouchListener(touchListener);
		btnRegToBackLogin.setOnTouchListener(touchListener);
		btnAutoCreate.setOnTouchListener(touchListener);
		btnToSaveReg.setOnTouchListener(touchListener);
	}

	private void InitCtrls() {
		layoutGeneralReg = findViewById(ResourceHelper
				.getIdentifier(this, "R.id.layout_general_reg"));
		btnGeneralReg = findViewById(ResourceHelper.getIdentifier(
				this, "R.id.btn_general_reg"));
		btnToSaveReg = findViewById(ResourceHelper.getIdentifier(this,
				"R.id.btn_tosave_reg"));
		btnAutoCreate = findViewById(ResourceHelper.getIdentifier(
				this, "R.id.btn_auto_create"));

		nameInput = findViewById(ResourceHelper.getIdentifier(this,
				"R.id.edt_general_name"));
		passwordInput = findViewById(ResourceHelper.getIdentifier(
				this, "R.id.edt_general_pw"));
		btnRegToBackLogin = findViewById(ResourceHelper
				.getIdentifier(this, "R.id.btn_regtoback_login"));
	}

	/**
	 * Dispatches by comparing view ids, so each button must have been found in InitCtrls before
	 * BindEvent attaches this listener.
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (v.getId() == btnGeneralReg.getId()) {
				// Only the register button is throttled, so a double tap cannot start two
				// registration threads.
				if (MLSdkUtils.isFastClick()) {
					return;
				}
				generalRegister();
			} else if (v.getId() == btnRegToBackLogin.getId()) {
				Intent intent = new Intent(GeneralRegist.this, Login.class);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			} else if (v.getId() == btnAutoCreate.getId()) {
				autoCreateRegInfo();
			} else if (v.getId() == btnToSaveReg.getId()) {
				Intent intent = new Intent();
				intent.setClass(GeneralRegist.this, AccountRegist.class);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			}
		}
	};

	/**
	 * 点击效果
	 */
	public View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (v.getId() == btnRegToBackLogin.getId()) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(ResourceHelper.getIdentifier(
							GeneralRegist.this, "R.drawable.ml_tt_back_2"));
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(ResourceHelper.getIdentifier(
							GeneralRegist.this, "R.drawable.ml_tt_back_1"));
				}
			} else if (v.getId() == btnGeneralReg.getId()) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(ResourceHelper.getIdentifier(
							GeneralRegist.this, "R.drawable.ml_tt_reg_2"));
				}
				if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setBackgroundResource(ResourceHelper.getIdentifier(
							GeneralRegist.this, "R.drawable.ml_tt_reg_1"));
				}
			} else if (v.getId() == btnToSaveReg.getId()) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(ResourceHelper.getIdentifier(
							GeneralRegist.this,
							"R.drawable.ml_tt_reg_change_2"));
				}
				if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setBackgroundResource(ResourceHelper.getIdentifier(
							GeneralRegist.this,
							"R.drawable.ml_tt_reg_change_1"));
				}
			}

			// Returning false leaves the event unconsumed, so the click listener still fires after
			// the pressed-state background changes.
			return false;
		}
	};

	/**
	 * Set to 1 by the worker thread only when the POST succeeds; registerFinish copies the typed
	 * credentials into the Login intent only in that state, otherwise it passes empty strings.
	 */
	public int registerStatus;

	/**
	 * 自动生成账号
	 */
	private void autoCreateRegInfo() {
		String account;
		String password;
		SecureRandom random = new SecureRandom();
		char ch = "ABCDEFGHJKLMNPQRSTUVWXYZ".charAt(random.nextInt(24));
		// Takes the current time in tenths of a second and subtracts a fixed offset; the account
		// is that letter followed by the resulting decimal digits, for example "K" plus the digits
		// of mill.
		long mill = System.currentTimeMillis() / 100 - 14515776000L;
		account = ch + Long.toString(mill);
		// nextInt(899999) yields 0..899998, so the password is always six digits, from 100000 to
		// 999998.
		password = Integer.toString(random.nextInt(899999) + 100000);
		// Only fills the inputs; the user may edit them before registering, and generalRegister
		// reads whatever the fields hold then.
		nameInput.setText(account);
		passwordInput.setText(password);
	}

	/**
	 * 账号注册
	 */
	private void generalRegister() {
		final String userName = nameInput.getText().toString().trim();
		final String password = passwordInput.getText().toString().trim();
		// trim() means input made only of spaces counts as empty and shows the message through
		// code 10.
		if (userName == null || "".equals(userName)) {
			SendToHandler(10, getString(ResourceHelper
					.getIdentifier(this, "R.string.ml_tt_login_2")));
			return;
		}
		if (password == null || "".equals(password)) {
			SendToHandler(10, getString(ResourceHelper
					.getIdentifier(this, "R.string.ml_tt_login_8")));
			return;
		}

		// Read on the UI thread before the worker starts, so the request uses the channel current
		// at the time of the tap.
		channelId = Integer.toString(MLSDK.getInstance().getCurrChannel());
		new Thread() {
			@Override
			public void run() {
				try {
					// Code 11 asks the handler to show the loading dialog; the worker never
					// touches views directly.
					SendToHandler(11, getString(ResourceHelper
							.getIdentifier(GeneralRegist.this, "R.string.ml_tt_login_9")));
					Map<String, String> params = new HashMap<String, String>();
					params.put("channelId", channelId);
					params.put("userName", userName);
					// Only the password is RSA-encrypted with the SDK public key; the channel and
					// user name go in plain form.
					params.put("password", RSAUtils.encrypt(password, MLSDK
							.getInstance().getPublicKey(), "utf-8"));
					Map<String, String> headers = MLHttpUtils.getHeaderParams();
					// The signature covers the final params and the headers, so it must be
					// computed after every param is added.
					headers.put("X-App-Sign", MLHttpUtils.Sign(params, headers, MLSDK
							.getInstance().getAppKey()));
					// sendPost reports success as a boolean, and the response body is fetched
					// separately through getResult.
					if (HttpProxy.sendPost(HttpProxy.getLoginUrl()
							+ "/Register", params, headers)) {
						registerStatus = 1;
						SendToHandler(15,
								HttpProxy.getResult());
					} else {
						SendToHandler(10, getString(ResourceHelper
								.getIdentifier(GeneralRegist.this, "R.string.ml_tt_login_10")));
					}
					// Queued after code 15, so the handler runs registerFinish before it dismisses
					// the loading dialog.
					SendToHandler(12, null);
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure, including encryption or signing, ends the same way as a
					// rejected POST: a toast, then code 12 to hide the loading dialog.
					SendToHandler(10, getString(ResourceHelper
							.getIdentifier(GeneralRegist.this, "R.string.ml_tt_login_10")));
					SendToHandler(12, null);
				}

			}
		}.start();
	}

	/**
	 * 注册完成
	 */
	private void registerFinish(String resultString) {
		try {
			JSONObject resultObj = new JSONObject(resultString);
			// A missing or non-integer "result" throws JSONException, which is only printed, so
			// the user sees no message in that case.
			int code = resultObj.getInt("result");
			if (code == 200) {
				String user = "";
				String password = "";
				if (registerStatus == 1) {
					user = nameInput.getText().toString().trim();
					password = passwordInput.getText().toString().trim();
				}
				Intent intent = new Intent(GeneralRegist.this, Login.class);
				// Login receives the raw server response as well as the credentials.
				intent.putExtra("regSucc", resultString);
				intent.putExtra("username", user);
				intent.putExtra("password", password);
				startActivity(intent);
				// Login is started first; the activity itself finishes only when either dialog
				// button is pressed.
				saveCurrentImage();
			} else {
				SendToHandler(10, resultObj.getString("msg"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * 保存当前截屏
	 */
	private void saveCurrentImage() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setPositiveButton(
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Captures the registration layout as a bitmap and stores it in the
						// gallery before closing.
						Bitmap bitmap = MLSdkUtils
								.getViewBitmap(layoutGeneralReg);
						MLSdkUtils.saveImageToGallery(GeneralRegist.this,
								bitmap);
						dialog.dismiss();
						GeneralRegist.this.finish();
					}
				},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						GeneralRegist.this.finish();
					}
				});
		builder.create().show();
	}


	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so the
	 * worker's messages are handled on the UI thread.
	 */
	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Codes: 10 shows a toast, 11 shows the loading dialog, 12 hides it, 15 hands the
			// server response to registerFinish.
			switch (msg.what) {
			case 11:
				// Dismissing any previous dialog first keeps repeated code 11 messages from
				// stacking dialogs.
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				loadingDialog = LoadingDialog.createLoadingDialog(
						GeneralRegist.this, msg.obj.toString(), null, null);
				loadingDialog.show();
				break;
			case 12:
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				break;
			case 10:
				Toast.makeText(GeneralRegist.this, msg.obj.toString(), Toast.LENGTH_SHORT)
						.show();
				break;
			case 15:
				Log.d("Regist", msg.obj.toString());
				registerFinish(msg.obj.toString());
				break;
			}
		}
	};

	/**
	 * text may be null only for code 12; codes 10, 11 and 15 call toString on it in the handler.
	 */
	private void SendToHandler(int what, String text) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = text;
		if (messageHandler != null) {
			messageHandler.sendMessage(msg);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed; every other key returns false without reaching the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return false;
	}

	/**
	 * 对字符串进行Urlencode操作
	 */
	private String urlEncode(String result, String enc) {
		// If the encoding name is not supported, the input string is returned unchanged.
		try {
			result = URLEncoder.encode(result, enc);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 15 from a started activity is passed on to this activity's caller, and
		// this screen then closes.
		if (resultCode == 15) {
			setResult(15, data);
			finish();
		}
	}
}
