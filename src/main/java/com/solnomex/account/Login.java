/*
 * Runs the account-and-password login screen, which binds its views by name through
 * ResourceHelper, refills the user name from the "AccountInfo" preferences and accepts a
 * registration result from launch extras or from activity result code 15. The login button checks
 * the agreement checkbox and both inputs, then doLogin posts the request on a worker thread. The
 * worker reports back only through SendToHandler, whose codes 10 to 13 the main-thread handler
 * turns into a toast, showing the spinner, dismissing it, or LoginFinish. On result 200,
 * LoginFinish calls MelreDor's listener, caches the refresh token and the encrypted credentials,
 * then closes the screen. The other buttons open registration, password recovery, SMS login,
 * WeChat authorization or the agreement and privacy pages.
 */
package com.solnomex.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnomex.callback.IServiceCallBack;
import com.solnomex.utils.AESEncode;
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
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends MLBaseActivity {
    public static final String ACTION_FINISH_LOGIN = "receiver_action_finish_login";
    public static final String LOG_TAG = "MLSDK_LOGIN";
    /**
     * Static, filled in initLoginView from the SDK parameter "weixin_AppId"; the WeChat button
     * click refuses to start authorization while it is null.
     */
    public static String wxAppId;
    public EditText nameInput, passwordInput;
    public Button selectButton1, selectButton2, loginButton, forgetPasswordButton, serviceButton, phoneLoginButton, wechatLoginButton;
    /**
     * Starts false on every creation; the checkbox toggles it, and an "ok" from the agreement
     * dialog sets it.
     */
    public boolean serviceAgreed = false;
    public TextView registerText;
    /**
     * Hold the decoded cached values after initLocalData; a login click overwrites them with the
     * trimmed field text.
     */
    public String username, password;
    public Dialog loadingDialog;
    /**
     * Static owner for the spinner dialog in the handler's case 11, which skips the dialog once
     * this activity is finishing.
     */
    public static Activity currentActivity;
    public boolean autoLogin;
    public IWXAPI wxApi;
    public SharedPreferences prefs;
    public TextView serviceAgreementText, privacyPolicyText;
    public Button serviceCheckButton;
    public LinearLayout serviceLayout;
    public boolean wxRegistered;
    /**
     * Set to true in initLocalData; while it is true, the login button asks for agreement before
     * any request is sent.
     */
    public boolean serviceAgreementRequired;

    static {
        // Loads the native library MLFunc when the class is first initialized; a missing library
        // makes class loading throw UnsatisfiedLinkError.
        System.loadLibrary("MLFunc");
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 15 brings the registration result in extras "regSucc", "username" and "password".
        // The fields are filled before LoginFinish because LoginFinish reads and stores the
        // credentials from them.
        if (resultCode == 15) {
            final Bundle bundle = data.getExtras();
            final String message = bundle.getString("regSucc");
            nameInput.setText(bundle.getString("username"));
            passwordInput.setText(bundle.getString("password"));
            LoginFinish(message);
            // This toast is queued whatever LoginFinish decided.
            SendToHandler(10, this.getString(ResourceHelper.getIdentifier(this, "R.string.ml_tt_login_4")));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(ResourceHelper.getIdentifier(this, "R.layout.sl_tt_login"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set before any handler message can need it as the dialog owner.
        currentActivity = this;
        try {
            initLoginView();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Must run after initLoginView, because it writes into nameInput and the service views.
        // fromRegdata runs next, so registration extras replace the cached user name.
        initLocalData();
        fromRegdata(savedInstanceState);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The dialog's "ok" only ticks the checkbox and marks agreement; the user must tap
                // login again to send the request.
                if (serviceAgreementRequired && !serviceAgreed) {
                    MLSdkUtils.serviceDialog(Login.this, new IServiceCallBack() {
                        @Override
                        public void onFinish(String message) {
                            if (message.equals("ok")) {
                                serviceAgreed = true;
                                serviceCheckButton.setBackgroundResource(ResourceHelper.getIdentifier(Login.this, "R.drawable.sl_tt_check_2"));
                            }
                        }
                    });
                } else {
                    username = nameInput.getText().toString().trim();
                    password = passwordInput.getText().toString().trim();
                    if (username == null || "".equals(username)) {
                        SendToHandler(10, Login.this.getString(ResourceHelper.getIdentifier(Login.this, "R.string.ml_tt_login_2")));
                        return;
                    }
                    if (password == null || "".equals(password)) {
                        SendToHandler(10, Login.this.getString(ResourceHelper.getIdentifier(Login.this, "R.string.ml_tt_login_3")));
                        return;
                    }
                    // Runs only after both inputs passed, so a click MLSdkUtils.isFastClick
                    // rejects shows no toast.
                    if (MLSdkUtils.isFastClick()) {
                        return;
                    }
                    doLogin(username, password);
                }
            }
        });
        registerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent regIntent = new Intent(Login.this, AccountRegist.class);
                // Registration, password recovery and SMS login each finish this screen. The
                // service page does not, so it opens on top of this screen.
                regIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(regIntent);
                finish();
                overridePendingTransition(0, 0);
            }
        });
        forgetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent findPasswordIntent = new Intent(Login.this, FindPassword.class);
                findPasswordIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(findPasswordIntent);
                finish();
                overridePendingTransition(0, 0);
            }
        });
        serviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent serviceIntent = new Intent(Login.this, ServiceGame.class);
                serviceIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(serviceIntent);
                overridePendingTransition(0, 0);
            }
        });
        phoneLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent smsLoginIntent = new Intent(Login.this, SmsLogin.class);
                smsLoginIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(smsLoginIntent);
                finish();
                overridePendingTransition(0, 0);
            }
        });
        wechatLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty app id already hides this button in initLoginView, so only a null id
                // reaches the toast.
                if (wxAppId != null) {
                    toWXLogin();
                } else {
                    Toast.makeText(Login.this, "请检查微信appid是否正确", Toast.LENGTH_LONG).show();
                }
            }
        });
        this.serviceCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (serviceAgreed) {
                        serviceCheckButton.setBackgroundResource(ResourceHelper.getIdentifier(Login.this, "R.drawable.sl_tt_check_1"));
                        serviceAgreed = false;
                        // Each toggle is written to "flag3" with commit, which writes
                        // synchronously before returning.
                        prefs.edit().putBoolean("flag3", false).commit();
                    } else {
                        serviceCheckButton.setBackgroundResource(ResourceHelper.getIdentifier(Login.this, "R.drawable.sl_tt_check_2"));
                        serviceAgreed = true;
                        prefs.edit().putBoolean("flag3", true).commit();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        serviceAgreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent(Login.this, NetMessageActivity.class);
                // Page address is the main service URL plus the agreement path, channelId set to
                // the server id, and bar=0.
                mainIntent.putExtra("url", MLPropertiesUtils.getMainServiceUrl() + "/v3/uc/agreement?channelId=" + MLPropertiesUtils.getServerId() + "&bar=0");
                mainIntent.putExtra("title", "服务协议");
                startActivity(mainIntent);
                overridePendingTransition(0, 0);

            }
        });
        privacyPolicyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent(Login.this, NetMessageActivity.class);
                mainIntent.putExtra("url", MLPropertiesUtils.getMainServiceUrl() + "/v3/uc/privacy?channelId=" + MLPropertiesUtils.getServerId() + "&bar=0");
                mainIntent.putExtra("title", "隐私政策");
                startActivity(mainIntent);
                overridePendingTransition(0, 0);

            }
        });
    }

    /**
     * Same handling as result code 15, but for extras on the launching intent, and only when
     * "regSucc" is present.
     */
    private void fromRegdata(Bundle savedInstanceState) {
        Intent mainIntent = getIntent();
        if (mainIntent.getStringExtra("regSucc") != null) {
            String message = mainIntent.getStringExtra("regSucc");
            String userName = mainIntent.getStringExtra("username");
            String password = mainIntent.getStringExtra("password");
            nameInput.setText(userName);
            passwordInput.setText(password);
            LoginFinish(message);
            SendToHandler(10, this.getString(ResourceHelper.getIdentifier(this, "R.string.ml_tt_login_4")));
        }
    }

    /**
     * 获取缓存的账号密码
     */
    private void initLocalData() {
        // Same "AccountInfo" file that MelreDor reads. Only the user name is put back into its
        // field; the decoded password stays in the field password.
        prefs = getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
        // Kept in the field autoLogin; MelreDor reads the same key to choose the silent login.
        autoLogin = prefs.getBoolean("bAutoLogin", false);
        // dec returns "" when decryption throws, so an unreadable entry leaves the field empty.
        username = dec(prefs.getString("username", "").trim());
        password = dec(prefs.getString("password", "").trim());
        nameInput.setText(username);
        /// ml_login_layout_service
        serviceAgreementRequired = true;
        // Because serviceAgreementRequired is always set here, the agreement row is always shown
        // and starts with the unticked drawable sl_tt_check_1 (the checkbox uses sl_tt_check_2 for
        // agreed).
        serviceLayout.setVisibility(View.VISIBLE);
        serviceCheckButton.setBackgroundResource(ResourceHelper.getIdentifier(this, "R.drawable.sl_tt_check_1"));
    }

    /**
     * Looks up every view by resource name. It also decides whether WeChat login is offered, and
     * registers the app with WeChat when it is.
     */
    private void initLoginView() throws Exception {
        nameInput = findViewById(ResourceHelper.getIdentifier(this, "R.id.edt_general_name"));
        passwordInput = findViewById(ResourceHelper.getIdentifier(this, "R.id.edt_psw"));
        selectButton1 = findViewById(ResourceHelper.getIdentifier(this, "R.id.btn_select1"));
        selectButton2 = findViewById(ResourceHelper.getIdentifier(this, "R.id.btn_select2"));
        selectButton1.setBackgroundResource(ResourceHelper.getIdentifier(this, "R.drawable.ml_tt_check_2"));
        selectButton2.setBackgroundResource(ResourceHelper.getIdentifier(this, "R.drawable.ml_tt_check_2"));
        loginButton = findViewById(ResourceHelper.getIdentifier(this, "R.id.btn_login"));
        registerText = findViewById(ResourceHelper.getIdentifier(this, "R.id.btn_toregist"));
        forgetPasswordButton = findViewById(ResourceHelper.getIdentifier(this, "R.id.btn_forgetmm"));
        serviceButton = findViewById(ResourceHelper.getIdentifier(this, "R.id.btn_log_user_service"));
        phoneLoginButton = findViewById(ResourceHelper.getIdentifier(this, "R.id.btn_phong_login"));
        wechatLoginButton = findViewById(ResourceHelper.getIdentifier(this, "R.id.btn_wx_login"));
        wxAppId = MLSDK.getInstance().getSDKParams().getString("weixin_AppId");
        // With a non-empty id, the button is shown and the app is registered. registerApp's result
        // is kept in wxRegistered, which toWXLogin checks before sending.
        if (wxAppId != null && wxAppId.length() > 0) {
            wechatLoginButton.setVisibility(View.VISIBLE);
            wxApi = WXAPIFactory.createWXAPI(Login.this, wxAppId, true);
            wxRegistered = wxApi.registerApp(wxAppId);
            Log.d(LOG_TAG, "微信初始化");
        } else {
            wechatLoginButton.setVisibility(View.GONE);
        }
        // Lookup errors for the agreement views are caught here and ignored, apart from the rest
        // of the method.
        try {
            serviceLayout = findViewById(ResourceHelper.getIdentifier(this, "R.id.ml_login_layout_service"));
            serviceCheckButton = findViewById(ResourceHelper.getIdentifier(this, "R.id.ml_login_btn_sel_service"));
            serviceAgreementText = findViewById(ResourceHelper.getIdentifier(this, "R.id.ml_login_btn_sel_service_fw"));
            privacyPolicyText = findViewById(ResourceHelper.getIdentifier(this, "R.id.ml_login_btn_sel_service_pra"));
        } catch (Exception ie) {

        }
    }

    /**
     * Without a successful registration, shows "please install WeChat" and stops. Otherwise it
     * sends a SendAuth request with scope snsapi_userinfo and state "wechat_sdk", then finishes,
     * so the authorization result never returns to this activity.
     */
    public void toWXLogin() {
        Log.d(LOG_TAG, "微信授权 toWXLogin");
        if (!wxRegistered) {
            Toast.makeText(this, "请安装微信", Toast.LENGTH_LONG).show();
            return;
        }
        Log.d(LOG_TAG, "微信授权");
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk";
        wxApi.sendReq(req);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d("onDestroy", "onDestroy ......");
        // Dismisses a spinner still on screen, so its window does not outlive the activity.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key, so this screen cannot be left with back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Created while the activity is constructed, so messages sent from doLogin's worker thread run
     * on that thread's looper. Codes: 10 toast of obj, 11 spinner on, 12 spinner off, 13
     * LoginFinish with the server reply.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10:
                    Toast.makeText(Login.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 11:
                    // Dismisses any previous spinner first, so repeated code-11 messages leave at
                    // most one dialog.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    if (currentActivity == null || currentActivity.isFinishing()) {
                        return;
                    }
                    loadingDialog = LoadingDialog.createLoadingDialog(currentActivity, Login.this.getString(ResourceHelper.getIdentifier(Login.this, "R.string.ml_tt_login_1")), null, null);
                    loadingDialog.show();
                    break;
                case 12:
                    if (loadingDialog != null) {
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                    }
                    break;
                case 13:
                    // Runs LoginFinish here, on the handler thread, because it reads the fields
                    // and finishes the activity.
                    LoginFinish(msg.obj.toString());
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Parses the reply and branches on "result". For example, {"result":200,"data":{...}} gives
     * data loginType "phone", then onSuccess(data), caching of data.refreshToken, storing of
     * credentials and flags, then finish. A reply such as {"result":401,"msg":"..."} gives
     * onFailure(401) and a toast of msg. Malformed JSON is only logged, and the screen stays open.
     */
    private void LoginFinish(String loginResult) {
        try {
            JSONObject codeObj = new JSONObject(loginResult);
            int resultCode = codeObj.getInt("result");
            if (resultCode == 200) {
                // getJSONObject returns the same nested object each time, so loginType is already
                // in the data passed to the listener.
                codeObj.getJSONObject("data").put("loginType", "phone");
                if (MelreDor.getLoginCallback() != null) {
                    MelreDor.getLoginCallback().onSuccess(codeObj.getJSONObject("data"));
                }
                JSONObject dataObj = codeObj.getJSONObject("data");
                // Cached refresh token that MelreDor.Login checks, together with bAutoLogin, to
                // choose the silent login next time.
                MLSDK.getInstance().setCache("MLRefreshToken", dataObj.getString("refreshToken"));
                String username = nameInput.getText().toString().trim();
                String password = passwordInput.getText().toString().trim();
                // Credentials are stored AES-encrypted through aes; each entry is a separate edit
                // committed synchronously.
                prefs.edit().putString("username", aes(username)).commit();
                prefs.edit().putString("password", aes(password)).commit();
                prefs.edit().putString("loginType", "phone").commit();
                prefs.edit().putBoolean("bAutoLogin", true).commit();
                // "flag2" is the key MelreDor.Login reads into loggedIn.
                prefs.edit().putBoolean("flag2", true).commit();
                finish();
            } else {
                if (MelreDor.getLoginCallback() != null) {
                    MelreDor.getLoginCallback().onFailure(resultCode);
                }
                SendToHandler(10, codeObj.getString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Safe to call from the worker thread, because sendMessage only queues the message for the
     * handler's thread.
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
     * Returns "" when encryption throws, and that empty string is what gets stored.
     */
    private String aes(String value) {
        try {
            return new AESEncode().encrypt(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private String dec(String value) {
        try {
            return new AESEncode().decrypt(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Runs the request off the main thread. It sends channelId, userName and the password
     * RSA-encrypted with the SDK public key. The signature is computed over body and header before
     * X-App-Sign itself is added. Messages go out in order: 11, then 13 with the reply or 10 with
     * an error text, then 12. Because the handler processes them in that order, the spinner closes
     * only after LoginFinish.
     */
    private void doLogin(final String userName, final String pswd) {
        new Thread() {
            public void run() {
                Map<String, String> body = new HashMap<String, String>();
                body.put("channelId", Integer.toString(MLSDK.getInstance().getCurrChannel()));
                body.put("userName", userName);
                body.put("password", RSAUtils.encrypt(pswd, MLSDK.getInstance().getPublicKey(), "utf-8"));
                Map<String, String> header = MLHttpUtils.getHeaderParams();
                header.put("X-App-Sign", MLHttpUtils.Sign(body, header, MLSDK.getInstance().getAppKey()));
                // The spinner is requested only after signing, just before the blocking post.
                SendToHandler(11, Login.this.getString(ResourceHelper.getIdentifier(Login.this, "R.string.ml_tt_login_1")));//开启转圈
                if (HttpProxy.sendPost(HttpProxy.getLoginUrl() + "/Login", body, header)) {
                    SendToHandler(13, HttpProxy.getResult());
                } else {
                    SendToHandler(10, Login.this.getString(ResourceHelper.getIdentifier(Login.this, "R.string.ml_tt_login_7")));
                }
                SendToHandler(12, null);//结束转圈，取消弹框
            }
        }.start();
    }
}
