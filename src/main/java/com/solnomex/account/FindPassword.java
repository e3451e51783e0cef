/*
 * Resets a forgotten password: the user enters a name, receives a verification code, then submits
 * a new password with that code to the login server. Clicks check the fields on the main thread
 * and worker threads send signed POSTs. Results come back through SendToHandler to the handler,
 * which shows toasts, runs the loading dialog and parses the responses. The code button's
 * countdown works as on the bind screen and shares the AccountInfo preferences, but uses its own
 * deadline key. Two buttons leave for Login or MotifyPassword, and a successful reset opens Login
 * and finishes this screen.
 */
package com.solnomex.account;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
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

public class FindPassword extends MLBaseActivity{
	public Button backToLoginButton, findPasswordButton, submitButton, getVcodeButton;
	public EditText usernameInput, newPasswordInput, vcodeInput;
	public SharedPreferences prefs;
	public Dialog loadingDialog;
	/**
	 * Set by setVcodeBtnState and cleared only when ShowBtnState handles a tick of 0. While it is
	 * set, new code requests are blocked.
	 */
	public boolean vcodeTimerRunning;
	/**
	 * Seconds left to count. The countdown and request threads write it, and onDestroy reads it.
	 */
	public int vcodeSecondsLeft;
	
	/**
	 * Bound to the main thread. Codes: 10 is a toast, 11 shows the loading dialog, 12 closes it,
	 * 14 is a tick, 16 is the code response, and 17 and 18 are the reset response. msg.obj is read
	 * with toString, so it must be non-null for every code except 12.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 16: // 获取验证码结果
				GetVcodeFinish(msg.obj.toString());
				break;
			case 14: // 更新验证码按钮倒计时
				ShowBtnState(Integer.parseInt(msg.obj.toString()));
				break;
      	  	case 11: // 显示加载框
          		// Replaces any open dialog, so only the newest loading text is shown.
          		if(loadingDialog != null){loadingDialog.dismiss();}
          		loadingDialog = LoadingDialog.createLoadingDialog(FindPassword.this, msg.obj.toString(), null, null);
          	  	loadingDialog.show();
          	  	break;
          	case 12: // 关闭加载框
          		if(loadingDialog != null && loadingDialog.isShowing()){loadingDialog.dismiss();}
          		break;
			case 10: // 提示信息
				Toast.makeText(FindPassword.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			// 17 shares the reset handling with 18; SubmitRetPassword sends 18.
			case 17:
			case 18: // 重置密码结果
				SetPwFinish(msg.obj.toString());
				break;
			}
		}
	};
	
	public View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(v.getId()==backToLoginButton.getId()){
				// Writes bAutoLogin as false, then opens Login with SINGLE_TOP and no transition
				// animation and closes this screen.
				prefs.edit().putBoolean("bAutoLogin", false).commit();
				Intent intent = new Intent(FindPassword.this,Login.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				FindPassword.this.finish();
				FindPassword.this.overridePendingTransition(0, 0);
			}else if(v.getId()==findPasswordButton.getId()){
				// Opens MotifyPassword the same way and closes this screen.
				Intent intent = new Intent();
				intent.setClass(FindPassword.this, MotifyPassword.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				FindPassword.this.finish();
				FindPassword.this.overridePendingTransition(0, 0);
			}else if(v.getId() == submitButton.getId()){
				// Only submit is gated by isFastClick; a fast click does nothing.
				if (MLSdkUtils.isFastClick()) {return;}
				else {SubmitRetPassword();}
			}else if(v.getId() == getVcodeButton.getId()){
				GetVcode();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceHelper.getIdentifier(FindPassword.this, "R.layout.sl_tt_pw_retrieve"));
		InitCtrls();
		BindEvent();
		
		// Assigned here, before any click can reach the listener that writes bAutoLogin.
		prefs = getSharedPreferences("AccountInfo",MODE_PRIVATE);
		
		// The key vCodeLeftTimePw is separate from the bind screen's vCodeLeftTime, so each screen
		// restores only its own countdown. A deadline 20000 ms away restores 20 s; under a second
		// restores nothing, as a 0 s countdown would never clear vcodeTimerRunning.
		long time = prefs.getLong("vCodeLeftTimePw", 0) - System.currentTimeMillis();
		if(time >= 1000){setVcodeBtnState((int) time/1000);}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(vcodeTimerRunning){
			// Saves now plus the seconds left as a deadline; 12 s left saves now + 12000 under
			// vCodeLeftTimePw.
			prefs.edit().putLong("vCodeLeftTimePw", System.currentTimeMillis()+vcodeSecondsLeft*1000).commit();	
		}else{
			// Writing 0 clears the deadline, so the next onCreate restores nothing.
			prefs.edit().putLong("vCodeLeftTimePw", 0).commit();	
		}
		// Ends the countdown thread; the deadline saved above restores the countdown.
		vcodeSecondsLeft = 0;
	}
	
	private void BindEvent() {
		backToLoginButton.setOnClickListener(clickListener);
		findPasswordButton.setOnClickListener(clickListener);
		submitButton.setOnClickListener(clickListener);
		getVcodeButton.setOnClickListener(clickListener);
	}
	
	private void GetVcode() {
		// A running countdown blocks a new request.
		if(vcodeTimerRunning){return;}
		final String username = usernameInput.getText().toString().trim();

		if(username == null || "".equals(username)){
			SendToHandler(10, getString(ResourceHelper.getIdentifier(FindPassword.this, "R.string.ml_tt_login_12")));
			return ;
		}
		
		new Thread() {
			public void run() {
				Map<String, String> requestParams = new HashMap<String, String>();
				requestParams.put("channelId", Integer.toString(MLSDK.getInstance().getCurrChannel()));
				requestParams.put("sendTo", username);
				// sysType Reset marks this code request; the bind screen sends BindUser to the
				// same path.
				requestParams.put("sysType", "Reset");
				
                Map<String, String> headerParams = MLHttpUtils.getHeaderParams();
                headerParams.put("X-App-Sign", MLHttpUtils.Sign(requestParams, headerParams, MLSDK.getInstance().getAppKey()));
				
				SendToHandler(11, getString(ResourceHelper.getIdentifier(FindPassword.this, "R.string.ml_tt_login_18")));
				
				// A completed POST passes the response to GetVcodeFinish as message 16; a failed
				// one shows ml_tt_login_19.
				if (HttpProxy.sendPost(HttpProxy.getLoginUrl()+"/SendVerifyCode", requestParams, headerParams)) {
					SendToHandler(16, HttpProxy.getResult());
				} else {
					SendToHandler(10, getString(ResourceHelper.getIdentifier(FindPassword.this, "R.string.ml_tt_login_19")));	
					
					vcodeSecondsLeft = 1;
				}
				
				// Closes the loading dialog whichever way the request went.
				SendToHandler(12, null);
			}
		}.start();	
	}
	
	/*
	 * 获取验证码结果事件处理
	 */
	private void GetVcodeFinish(String jsonStr) {
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			int result = jsonObject.getInt("result");
			
			// Only 200 starts a 60 s countdown; the server's msg is shown either way.
			if (result == 200) {
				setVcodeBtnState(60);
			} 
			
			SendToHandler(10, jsonObject.getString("msg"));
		} catch (JSONException e) {
			// Bad JSON or missing keys show the request-failed message.
			e.printStackTrace();
			SendToHandler(10, getString(ResourceHelper.getIdentifier(FindPassword.this, "R.string.ml_tt_login_19")));
		}
	}
	
	/**
	 * 初始化控件
	 * */
	private void InitCtrls() {
		backToLoginButton = findViewById(ResourceHelper.getIdentifier(this, "R.id.btn_backto_login"));
		findPasswordButton = findViewById(ResourceHelper.getIdentifier(this, "R.id.btn_find_pw"));
		submitButton = findViewById(ResourceHelper.getIdentifier(this, "R.id.btn_retrieve_submit"));
		getVcodeButton = findViewById(ResourceHelper.getIdentifier(this, "R.id.btn_getVcode"));
		usernameInput = findViewById(ResourceHelper.getIdentifier(this, "R.id.edt_retrieve_username"));
		newPasswordInput = findViewById(ResourceHelper.getIdentifier(this, "R.id.edt_retrieve_pw"));
		vcodeInput = findViewById(ResourceHelper.getIdentifier(this, "R.id.edt_pw_vcode"));	
	}
	
	/**
	 * 调用Handler进行信息传递
	 */
	private void SendToHandler(int what, String obj){
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		
		if (handler != null){handler.sendMessage(msg);}
	}
	
	/**
	 * 处理密码找回事件
	 */
	private void SubmitRetPassword() {
		final String username = usernameInput.getText().toString().trim();
		final String newPassword = newPasswordInput.getText().toString().trim();
		final String vcode = vcodeInput.getText().toString().trim();

		// Fields are checked in the order name, new password, code. The first empty one shows its
		// own message and no request is sent.
		if(username == null || "".equals(username)){
			SendToHandler(10, getString(ResourceHelper.getIdentifier(this, "R.string.ml_tt_login_14")));
			return ;
		}
		
		if(newPassword == null || "".equals(newPassword)){
			SendToHandler(10, getString(ResourceHelper.getIdentifier(this, "R.string.ml_tt_login_15")));
			return ;
		}
		
		if(vcode == null || "".equals(vcode)){
			SendToHandler(10, getString(ResourceHelper.getIdentifier(this, "R.string.ml_tt_login_16")));
			return ;
		}
		
		new Thread(){
            public void run(){
				Map<String, String> requestParams = new HashMap<String, String>();
				requestParams.put("channelId", Integer.toString(MLSDK.getInstance().getCurrChannel())); 
				requestParams.put("userName", username);
				requestParams.put("vcode", vcode);
				// The new password is sent RSA-encrypted with the SDK public key under npassword;
				// the name and code are sent as typed.
				requestParams.put("npassword", RSAUtils.encrypt(newPassword, MLSDK.getInstance().getPublicKey(), "utf-8"));
				
                Map<String, String> headerParams = MLHttpUtils.getHeaderParams();
                // Signed over the finished request and header maps with the app key, so every
                // parameter is added first.
                headerParams.put("X-App-Sign", MLHttpUtils.Sign(requestParams, headerParams, MLSDK.getInstance().getAppKey()));
				
            	SendToHandler(11, getString(ResourceHelper.getIdentifier(FindPassword.this, "R.string.ml_tt_login_9")));
            	
				// Success hands the body to SetPwFinish as message 18; failure shows
				// ml_tt_login_17.
				if (HttpProxy.sendPost(HttpProxy.getLoginUrl()+ "/ResetPassword", requestParams, headerParams)) {
					SendToHandler(18, HttpProxy.getResult());
				} else {
					SendToHandler(10, getString(ResourceHelper.getIdentifier(FindPassword.this, "R.string.ml_tt_login_17")));
				}
				SendToHandler(12, null);
			}
		}.start();
	}
	
	/*
	 * 处理重置密码事件返回结果
	 */
	private void SetPwFinish(String jsonStr) {
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			int result = jsonObject.getInt("result");
			// On 200 the success toast is queued, Login opens and this screen finishes; the return
			// skips the msg toast.
			if (result == 200) {
				SendToHandler(10, getString(ResourceHelper.getIdentifier(this, "R.string.ml_tt_login_20")));
				startActivity(new Intent(FindPassword.this, Login.class));
				FindPassword.this.finish();
				return;
			}
			
			// Other results show the server's msg. Bad JSON or a missing key is only logged.
			SendToHandler(10, jsonObject.getString("msg"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 将成功获取的验证码消息更新到界面
	 * @param times 按钮显示文字中的时间
	 */
	private void ShowBtnState(int times){
		// A positive count shows the busy drawable, white text and the seconds formatted into
		// ml_tt_left_times.
		if(times > 0){
			getVcodeButton.setBackgroundResource(ResourceHelper.getIdentifier(this, "R.drawable.sl_btn_get_vercode1"));
			getVcodeButton.setTextColor(Color.WHITE);
			getVcodeButton.setText(String.format(getString(ResourceHelper.getIdentifier(this, "R.string.ml_tt_left_times")), times));
		}else{
			getVcodeButton.setBackgroundResource(ResourceHelper.getIdentifier(this, "R.drawable.sl_btn_get_vercode"));
			getVcodeButton.setText(getString(ResourceHelper.getIdentifier(this, "R.string.ml_tt_get_vercode")));
			// Clearing the flag here lets GetVcode send again once the tick of 0 has been handled.
			vcodeTimerRunning = false;
		}
	}
	
	/**
	 * 启动线程来控制获取验证码按钮状态
	 * @param second 倒计时秒数
	 */
	private void setVcodeBtnState(final int second){
		// Returns if a countdown is already running, so a restore and a new request cannot start
		// two threads.
		if(vcodeTimerRunning){return;}
		vcodeTimerRunning = true;
		
		new Thread(){
            public void run(){
				vcodeSecondsLeft = second;
				
				// Starting from 60, the loop posts 59 down to 0 once a second. When onDestroy sets
				// the count to 0, the loop ends after the current sleep.
				while(vcodeSecondsLeft > 0)
				{
					vcodeSecondsLeft--;
					SendToHandler(14, Integer.toString(vcodeSecondsLeft));
					
					SystemClock.sleep(1000);
				}
			}
		}.start();	
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
    }
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// The back key is consumed, so the screen is left only through its buttons or a successful
		// reset. Other keys return false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}  
		return false;  
    }
}
