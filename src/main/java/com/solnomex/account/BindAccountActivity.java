/*
 * Binds an account: the user enters a name, password and verification code, and the screen asks
 * the login server for a code and then posts the bind. Clicks check the input on the main thread.
 * Worker threads then build signed POST requests and report back only through SendToHandler, whose
 * handler shows toasts, runs the loading dialog and parses results on the main thread. A separate
 * countdown thread drives the code button through vcodeSecondsLeft and vcodeTimerRunning;
 * onDestroy writes its deadline to preferences and onCreate reloads it. After a successful bind
 * the name and password are stored AES-encrypted in those preferences.
 */
package com.solnomex.account;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solnomex.utils.AESEncode;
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

public class BindAccountActivity extends MLBaseActivity {
	public Button registerButton, getVcodeButton, cancelButton;
	public EditText usernameInput, passwordInput, vcodeInput;
	/** 密码加密保存 */
	public SharedPreferences prefs;	
	/**
	 * Message code for the bind response. The other codes are literals: 10 is a toast, 11 shows
	 * the loading dialog with text, 12 closes it, 14 is a countdown tick and 16 is the code
	 * request response.
	 */
	public static final int MSG_REGISTER_RESULT = 21;
	/**
	 * True from setVcodeBtnState until the handler shows a tick of 0. While it is set, getVcode
	 * and setVcodeBtnState return at once.
	 */
	public boolean vcodeTimerRunning;
	/**
	 * Seconds left to count. The countdown thread and the request thread write it, and onDestroy
	 * reads it to save the deadline.
	 */
	public int vcodeSecondsLeft;
	public Dialog loadingDialog;

	/**
	 * Created on the main thread, so every message sent from a worker thread is handled there,
	 * where views and dialogs may be touched. msg.obj must be non-null for codes 10, 11, 14, 16
	 * and 21, since each of them calls toString on it.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11: // 显示加载框
        		// Closes any earlier dialog first, so two back-to-back requests leave only the
        		// newest dialog showing.
        		if(loadingDialog != null){loadingDialog.dismiss();}
        		loadingDialog = LoadingDialog.createLoadingDialog(BindAccountActivity.this, msg.obj.toString(), null, null);
        		loadingDialog.show();
        		break;
        	case 12: // 关闭加载框
        		if(loadingDialog != null && loadingDialog.isShowing()){loadingDialog.dismiss();}
        		break;
			case 10: // 提示信息
				Toast.makeText(BindAccountActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case MSG_REGISTER_RESULT:
				Log.d("Regist", msg.obj.toString());
				registerFinish(msg.obj.toString());
				break;
			case 16: // 获取验证码结果
				Log.d("Regist", msg.obj.toString());
				getVcodeFinish(msg.obj.toString());
				break;
			case 14: // 更新验证码按钮倒计时
				// The tick arrives as a decimal string and is parsed back to an int; a tick of 0
				// resets the button.
				ShowBtnState(Integer.parseInt(msg.obj.toString()));
				break;
			}
		}

	};

	public View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(v.getId() == registerButton.getId()) {
				// Only the bind button is gated by isFastClick; a fast click returns without
				// binding.
				if (MLSdkUtils.isFastClick()) {return;}
				else {accountBind();}
			}else if(v.getId() == getVcodeButton.getId()) {
				getVcode();
			}else if (v.getId() == cancelButton.getId()) {
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(ResourceHelper.getIdentifier(this, "R.layout.ml_bind_phone_user"));
		} catch (Exception e) {e.printStackTrace();}
		
		//初始化加密保存
		prefs = getSharedPreferences("AccountInfo", MODE_PRIVATE);
		
		InitCtrls() ;
		BindEvent() ;
		
		//恢复现场
		long time = prefs.getLong("vCodeLeftTime", 0) - System.currentTimeMillis();
		// A deadline saved 25000 ms ahead gives time 25000 and restores a 25 s countdown. A saved
		// 0 or a past deadline gives a negative time and restores nothing.
		if(time >= 1000){setVcodeBtnState((int) time/1000);}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		//保存现场
		if(vcodeTimerRunning){
			// Stores an absolute deadline, not a count, so time spent away from the screen is
			// taken off on the next onCreate; 30 s left saves now + 30000.
			prefs.edit().putLong("vCodeLeftTime", System.currentTimeMillis()+vcodeSecondsLeft*1000).commit();	
		}else{
			// Writing 0 clears any old deadline, so the next onCreate starts with the button idle.
			prefs.edit().putLong("vCodeLeftTime", 0).commit();	
		}
		// Ends the countdown thread; the deadline saved above restores the countdown.
		vcodeSecondsLeft = 0;
	}
	
	/*
	 * 注册结果事件处理
	 */
	private void registerFinish(String jsonStr) {
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			int result = jsonObject.getInt("result");
			// Only result 200 counts as bound. The name and password are read again from the
			// fields here, not taken from the request, and each is saved AES-encrypted.
			if (result == 200) {
				String accountname = usernameInput.getText().toString().trim();
				String pwString = passwordInput.getText().toString().trim();
				prefs.edit().putString("username", aes(accountname)).commit();
				prefs.edit().putString("password", aes(pwString)).commit();
			} else {
				// Any other result shows the server's msg text. A missing msg key throws and falls
				// to the catch below.
				SendToHandler(10, jsonObject.getString("msg"));	
			}
		} catch (JSONException e) {
			// Unparsable JSON or a missing key shows the request-failed message.
			e.printStackTrace();
			SendToHandler(10, getString(ResourceHelper.getIdentifier(this, "R.string.ml_btn_t_cancel")));
		}
	}

	/**
	 * 初始化控件事件
	 * */
	private void BindEvent() {
		registerButton.setOnClickListener(clickListener);
		getVcodeButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
	}

	/**
	 * 初始化控件
	 * */
	private void InitCtrls() {
		registerButton = findViewById(ResourceHelper.getIdentifier(this, "R.id.btn_bindaccount_reg"));
		getVcodeButton = findViewById(ResourceHelper.getIdentifier(this, "R.id.btn_bind_getVcode"));
		usernameInput = findViewById(ResourceHelper.getIdentifier(this, "R.id.edt_bindaccount_name"));
		passwordInput = findViewById(ResourceHelper.getIdentifier(this, "R.id.edt_bindaccount_pw"));
		vcodeInput = findViewById(ResourceHelper.getIdentifier(this, "R.id.edt_bindaccount_vcode"));
		cancelButton = findViewById(ResourceHelper.getIdentifier(this, "R.id.btn_bindaccount_cancel"));
	}
	
	/**
	 * 调用Handler进行信息传递
	 */
	private void SendToHandler(int what, String obj){
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		
		// Called from worker threads as well; the handler queues each message in order for the
		// main thread.
		if (handler != null){handler.sendMessage(msg);}
	}
	
	/**
	 * 将成功获取的验证码消息更新到界面
	 * @param times 按钮显示文字中的时间
	 */
	private void ShowBtnState(int times){
		// A positive count shows the busy drawable with white text and the seconds formatted into
		// ml_tt_left_times.
		if(times > 0){
			getVcodeButton.setBackgroundResource(ResourceHelper.getIdentifier(this, "R.drawable.sl_btn_get_vercode1"));
			getVcodeButton.setTextColor(Color.WHITE);
			getVcodeButton.setText(String.format(getString(ResourceHelper.getIdentifier(this, "R.string.ml_tt_left_times")), times));
		}else{
			getVcodeButton.setBackgroundResource(ResourceHelper.getIdentifier(this, "R.drawable.sl_btn_get_vercode"));
			getVcodeButton.setText(getString(ResourceHelper.getIdentifier(this, "R.string.ml_tt_get_vercode")));
			// The flag is cleared only here, so the button works again only after the tick of 0
			// has been handled.
			vcodeTimerRunning = false;
		}
	}
	
	/**
	 * 账号绑定
	 */
	private void accountBind() {
		final String username = usernameInput.getText().toString().trim();
		final String password = passwordInput.getText().toString().trim();
		final String vcode = vcodeInput.getText().toString().trim();

		// Checks run in the order name, password, code. The first empty field shows its own
		// message and returns before any thread starts.
		if(username == null || "".equals(username)){
			SendToHandler(10, getString(ResourceHelper.getIdentifier(this, "R.string.ml_tt_login_2")));
			return ;
		}
		
		if(password == null || "".equals(password)){
			SendToHandler(10, getString(ResourceHelper.getIdentifier(this, "R.string.ml_tt_login_3")));
			return ;
		}
		
		if(vcode == null || "".equals(vcode)){
			SendToHandler(10, getString(ResourceHelper.getIdentifier(this, "R.string.ml_tt_login_11")));
			return ;
		}
		
		// The network call runs off the main thread. The fields were read above because views may
		// be touched only on the main thread.
		new Thread(){
            public void run(){
                Map<String, String> requestParams = new HashMap<String, String>();
                requestParams.put("channelId", Integer.toString(MLSDK.getInstance().getCurrChannel()));
                requestParams.put("userName", username);
                // The password is sent RSA-encrypted with the SDK public key; the name and code go
                // as typed.
                requestParams.put("password", RSAUtils.encrypt(password, MLSDK.getInstance().getPublicKey(), "utf-8"));
                requestParams.put("vcode", vcode);
                
                Map<String, String> headerParams = MLHttpUtils.getHeaderParams();
                // Sign receives the finished request and header maps together with the app key, so
                // every parameter is put before this line.
                headerParams.put("X-App-Sign", MLHttpUtils.Sign(requestParams, headerParams, MLSDK.getInstance().getAppKey()));
                
                SendToHandler(11, getString(ResourceHelper.getIdentifier(BindAccountActivity.this, "R.string.ml_tt_login_9")));
                
				// On success the body from HttpProxy.getResult goes to registerFinish; on failure
				// only a toast is shown.
				if (HttpProxy.sendPost(HttpProxy.getLoginUrl()+"/BindUser", requestParams, headerParams)) {
					SendToHandler(MSG_REGISTER_RESULT, HttpProxy.getResult());
				} else {
					SendToHandler(10, getString(ResourceHelper.getIdentifier(BindAccountActivity.this, "R.string.ml_btn_t_cancel")));
				}
				
				// Sent after both branches, so the dialog opened by message 11 is closed whether
				// the POST succeeded or not.
				SendToHandler(12, null);
			}
		}.start();
	}
	
	/**
	 * AES加密
	 * @param passwd 密码原文
	 * @return 加密后的密文
	 */
	private String aes(String passwd){
		// Stays empty if encryption throws, and the empty string is then stored in place of the
		// value.
		String encryptedData = "";
		try {
			encryptedData = new AESEncode().encrypt(passwd);
		} catch (Exception e) {
			e.printStackTrace();
		}

        return encryptedData;
	}
	
	/**
	 * 获取验证码
	 */
	private void getVcode() {
		// While a countdown runs, a new code request is refused.
		if(vcodeTimerRunning){return;}
		final String username = usernameInput.getText().toString().trim();

		if(username == null || "".equals(username)){
			SendToHandler(10, getString(ResourceHelper.getIdentifier(this, "R.string.ml_tt_login_12")));
			return ;
		}
		
		new Thread(){
            public void run(){
				Map<String, String> requestParams = new HashMap<String, String>();
				requestParams.put("channelId", Integer.toString(MLSDK.getInstance().getCurrChannel()));
				requestParams.put("sendTo", username);
				// sysType BindUser marks this code request; FindPassword sends Reset to the same
				// SendVerifyCode path.
				requestParams.put("sysType", "BindUser");
				
                Map<String, String> headerParams = MLHttpUtils.getHeaderParams();
                headerParams.put("X-App-Sign", MLHttpUtils.Sign(requestParams, headerParams, MLSDK.getInstance().getAppKey()));
                
				SendToHandler(11, getString(ResourceHelper.getIdentifier(BindAccountActivity.this, "R.string.ml_tt_login_13")));
				
				if (HttpProxy.sendPost(HttpProxy.getLoginUrl()+"/SendVerifyCode", requestParams, headerParams)) {
					SendToHandler(16, HttpProxy.getResult());
				} else {
					SendToHandler(10, getString(ResourceHelper.getIdentifier(BindAccountActivity.this, "R.string.ml_btn_t_cancel")));	
					
					vcodeSecondsLeft = 1;
				}
				
				SendToHandler(12, null);
			}
		}.start();	
	}
	
	/*
	 * 获取验证码结果事件处理
	 */
	private void getVcodeFinish(String jsonStr) {
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			int result = jsonObject.getInt("result");
			
			if (result == 200) {
				// Only a 200 result starts the 60 s countdown, but the server's msg is shown on
				// success and failure alike.
				setVcodeBtnState(60);
			} 
			
			SendToHandler(10, jsonObject.getString("msg"));
		} catch (JSONException e) {
			e.printStackTrace();
			SendToHandler(10, getString(ResourceHelper.getIdentifier(this, "R.string.ml_btn_t_cancel")));
		}
	}
	
	/**
	 * 启动线程来控制获取验证码按钮状态
	 * @param second 倒计时秒数
	 */
	private void setVcodeBtnState(final int second){
		// A second call while counting returns at once, so the restore in onCreate and a fresh
		// request cannot run two countdown threads together.
		if(vcodeTimerRunning){return;}
		vcodeTimerRunning = true;
		
		new Thread(){
            public void run(){
				vcodeSecondsLeft = second;
				
				// Starting from 60, the loop sends 59 down to 0, one per second, about 60 s in
				// all. Setting vcodeSecondsLeft to 0 from outside ends the loop after the current
				// sleep.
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// The back key is consumed and does nothing, so the cancel button's finish is the way out.
		// Other keys return false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}  
		return false;  
    }
}
