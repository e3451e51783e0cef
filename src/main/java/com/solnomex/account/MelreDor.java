/*
 * Decides, for each login request, between a silent refresh-token login and opening the Login
 * screen, and keeps static state shared with Login. Login's LoginFinish also reads the listener
 * through getLoginCallback. For a silent login, doAutoLogin shows a dialog for two seconds; its
 * button cancels the silent login and opens the screen. When the wait ends, a worker thread posts
 * the cached token to "/AutoLogin". On result 200 the new token is stored and the listener
 * notified; any other outcome opens the Login screen.
 */
package com.solnomex.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.solnomex.utils.HttpProxy;
import com.solnomex.utils.LoadingDialog;
import com.solnomex.utils.ResourceHelper;
import com.melredor.sdk.MLSDK;
import com.melredor.sdk.utils.MLHttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MelreDor {
    /**
     * Replaced on every accepted Login call; both this class and Login's LoginFinish reach it
     * through getLoginCallback.
     */
    public static OnLoginListener loginListener;
    public static SharedPreferences prefs;
    /**
     * Copied from "bAutoLogin" on each call. The dialog button clears it, and the worker checks it
     * after the wait to decide whether to send the request.
     */
    public static boolean autoLoginEnabled;
    /**
     * True only while the "/AutoLogin" post is running; it blocks a new doAutoLogin and stops the
     * dialog button from opening a second screen.
     */
    public static boolean autoLoginInProgress;
    // From the call until the two-second wait ends; it keeps a second call from starting another
    // dialog and request meanwhile.
    public static boolean autoLoginWaiting;
    /**
     * Copied from "flag2", which Login's LoginFinish sets after a successful login.
     */
    public static boolean loggedIn;
    public static Dialog loadingDialog;
    public static long lastClickTime;

    public static void Login(final Activity loginActivity, OnLoginListener callback) {
        if (loginActivity == null) {
            Log.e("MLSDK", "MGame login activity is null");
        } else if (MLSDK.getInstance().isTopActivity("com.solnomex.account.Login") || isFastClick()) {
            Log.d("MLSDK", "Fast Click ..");
        } else {
            loginListener = callback;
            // Rebound on each call; the worker later writes the refreshed flags through it.
            prefs = loginActivity.getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
            autoLoginEnabled = prefs.getBoolean("bAutoLogin", false);
            loggedIn = prefs.getBoolean("flag2", false);
            // A cached refresh token with bAutoLogin set chooses the silent login; otherwise the
            // login screen opens.
            if (autoLoginEnabled && !TextUtils.isEmpty(MLSDK.getInstance().getCache("MLRefreshToken"))) {
                doAutoLogin(loginActivity);
            } else {
                startActivity(loginActivity);
            }
        }
    }

    private static void doAutoLogin(final Activity loginActivity) {
        // A second call during the wait or the request returns at once.
        if (autoLoginInProgress || autoLoginWaiting) {
            return;
        }
        autoLoginWaiting = true;
        MLSDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog = LoadingDialog.createLoadingDialog(loginActivity, loginActivity.getString(ResourceHelper.getIdentifier(loginActivity, "R.string.ml_tt_login_5")), loginActivity.getString(ResourceHelper.getIdentifier(loginActivity, "R.string.ml_tt_login_6")), new View.OnClickListener() {
                    public void onClick(View arg0) {
                        autoLoginEnabled = false;
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        // Once the request has started, the button only closes the dialog and
                        // leaves the outcome to the worker.
                        if (!autoLoginInProgress) {
                            Intent intent = new Intent(loginActivity, Login.class);
                            loginActivity.startActivity(intent);
                        }
                    }
                });
                loadingDialog.show();
                (new Thread() {
                    public void run() {
                        // Sleeps 2000 ms on this background thread, the window in which the dialog
                        // button can cancel.
                        SystemClock.sleep(2000L);
                        MLSDK.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                            }
                        });
                        autoLoginWaiting = false;
                        // A tap on the button has turned autoLoginEnabled off and opened the
                        // login screen already.
                        if (autoLoginEnabled) {
                            autoLoginInProgress = true;
                            Map<String, String> body = new HashMap<String, String>();
                            body.put("channelId", Integer.toString(MLSDK.getInstance().getCurrChannel()));
                            body.put("refreshToken", MLSDK.getInstance().getCache("MLRefreshToken"));
                            Map<String, String> header = MLHttpUtils.getHeaderParams();
                            header.put("X-App-Sign", MLHttpUtils.Sign(body, header, MLSDK.getInstance().getAppKey()));
                            final String result;
                            if (HttpProxy.sendPost(HttpProxy.getLoginUrl() + "/AutoLogin", body, header)) {
                                // Cleared as soon as the post returns, before the reply is parsed.
                                autoLoginInProgress = false;
                                result = HttpProxy.getResult();

                                try {
                                    JSONObject codeObj = new JSONObject(result);
                                    int resultCode = codeObj.getInt("result");
                                    if (resultCode == 200) {
                                        JSONObject dataObj = codeObj.getJSONObject("data");
                                        MLSDK.getInstance().setCache("MLRefreshToken", dataObj.getString("refreshToken"));
                                        // On 200 the rotated token replaces the cached one;
                                        // loginType is added and stored only when a listener
                                        // exists.
                                        prefs.edit().putBoolean("bAutoLogin", true).commit();
                                        if (getLoginCallback() != null) {
                                            dataObj.put("loginType", "phone");
                                            getLoginCallback().onSuccess(dataObj);
                                            prefs.edit().putString("loginType", "phone").commit();
                                        }
                                    } else {
                                        // A non-200 result, a malformed reply or a failed post
                                        // (below) each fall back to the Login screen.
                                        startActivity(loginActivity);
                                    }
                                } catch (JSONException e) {
                                    startActivity(loginActivity);
                                }
                            } else {
                                autoLoginInProgress = false;
                                startActivity(loginActivity);
                            }
                        }
                    }
                }).start();
            }
        });
    }


    public static OnLoginListener getLoginCallback() {
        if (loginListener == null) {
            Log.e("MLSDK", "msg:loginCallBack is null");
        }
        return loginListener;
    }

    /**
     * Example: calls at t=5000 and t=5600 give false then true, since 600 < 1000. Every call
     * updates lastClickTime, so a steady run of calls under a second apart keeps returning true.
     */
    public static boolean isFastClick() {
        long currentTime = System.currentTimeMillis();
        boolean isFast = currentTime - lastClickTime < 1000L;
        lastClickTime = currentTime;
        return isFast;
    }

    /**
     * Opens the Login screen with no transition animation.
     */
    public static void startActivity(Activity loginActivity) {
        loginActivity.startActivity(new Intent(loginActivity, Login.class));
        loginActivity.overridePendingTransition(0, 0);
    }
}
