/*
 * Central singleton of a game SDK. onAppAttachBaseContext loads configuration from application
 * meta-data, and init then runs the startup sequence: an optional delay, an optional phone-state
 * permission request, cache seeding, an OAID lookup and finally an InitTask POST. Host activity
 * and application lifecycle calls are relayed to registered callback lists. Server work runs as
 * AsyncTask subclasses on one shared bounded executor, and their results come back on the main
 * thread through postInit, handleLoginToken and http_Ping before reaching the game through the
 * MelreDorListener list. Tokens, role data, ping timers and the AccountVists preferences are
 * mutable public fields of the one instance, so onAppAttachBaseContext must run before init, and
 * init before anything that reads activity, preferences or sdkParams.
 */
package com.melredor.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bytedance.hume.readapk.HumeSDK;
import com.solnomex.utils.CustomDialog;
import com.melredor.CustomerServiceActivity;
import com.melredor.MelreDorPay;
import com.melredor.NetMessageActivity;
import com.melredor.RealNameActivity;
import com.melredor.WebCustomDiaLog;
import com.melredor.download.MLUpdatePackage;
import com.melredor.sdk.ball.FloatingMagnetView;
import com.melredor.sdk.ball.FloatingView;
import com.melredor.sdk.ball.MLFloatClickListener;
import com.melredor.sdk.ball.XFCenterActivity;
import com.melredor.sdk.callback.ICallBack;
import com.melredor.sdk.crash.GlobalExceptionHandler;
import com.melredor.sdk.crash.LogcatManager;
import com.melredor.sdk.log.LogUtil;
import com.melredor.sdk.permission.PermissionCallback;
import com.melredor.sdk.permission.PermissionManager;
import com.melredor.sdk.plugin.MLAnalytics;
import com.melredor.sdk.plugin.MLDataReport;
import com.melredor.sdk.plugin.UMLDownload;
import com.melredor.sdk.plugin.UMLPush;
import com.melredor.sdk.plugin.UMLShare;
import com.melredor.sdk.plugin.UMLUser;
import com.melredor.sdk.utils.ActivityCheckUtils;
import com.melredor.sdk.utils.AdvertisingIdClient;
import com.melredor.sdk.utils.DailyUtils;
import com.melredor.sdk.utils.EmulatorUtils;
import com.melredor.sdk.utils.LoadingDialog;
import com.melredor.sdk.utils.MLHttpUtils;
import com.melredor.sdk.utils.PhoneIUtils;
import com.melredor.sdk.utils.ResourceHelper;
import com.melredor.sdk.utils.StringUtils;
import com.melredor.sdk.utils.ThirdGetParamsTool;
import com.melredor.sdk.utils.ZoneTimeUtils;
import com.melredor.sdk.verify.MelreDorToken;
import com.melredor.sdk.verify.MelreDorVerify;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most members are public and mutable, so any code holding the singleton can change the same state
 * that the tasks below read. No member is guarded by a lock.
 */
public class MLSDK {
    public static MLSDK instance;

    //常量
    public static final int sdkCode = 10110;
    /**
     * Meta-data key naming the game's own application listener class. onAppAttachBaseContext adds
     * it after every proxy listener, so it receives each forwarded application callback last.
     */
    public static final String gameApplicationKey = "ML_Game_Application";
    /**
     * Meta-data key holding a comma-separated list of listener class names, for example ".A,.B".
     * Empty entries are skipped, and each class is created through createApplicationListener.
     */
    public static final String applicationProxyKey = "ML_APPLICATION_PROXY_NAME";
    /**
     * Package prefix that createApplicationListener puts before class names beginning with a dot.
     */
    public static final String defaultSdkApplication = "com.melredor.sdk";
    /**
     * Key prefix passed to MLSDKTools.getLogicChannel by both getLogicChannel and
     * getLogicChannelPackId.
     */
    public static final String channelKeyPrefix = "mlchannel_";
    /**
     * Meta-data key whose string value must equal "haiwai" for isOverseasChannel to return true.
     */
    public static final String overseasChannelKey = "app_channel_overseas";
    /**
     * Explanatory banner added to the window's decor view while the phone-state request is
     * pending. Either permission callback removes it and sets the field back to null.
     */
    public TextView permissionTipView;

    /**
     * Created in init with the main-thread handler and destroyed in onDestroy.
     */
    public MLUpdatePackage updatePackage;
    /**
     * The "AccountVists" preferences file. It is opened in onAppAttachBaseContext and again in
     * init, and getCache and setCache open it lazily while it is still null.
     */
    public SharedPreferences preferences;
    /**
     * Launch counter read from preferences in init, defaulting to 1, and sent as X-App-Vists.
     * postInit writes it back incremented by one for every response it manages to parse.
     */
    public int vists = 0;
    /**
     * Offset between server time and request_time, set by postInit. getCurTime returns this
     * offset, not a clock reading.
     */
    public long time = 0;
    /**
     * Client clock in milliseconds, taken just before the init request is sent. postInit subtracts
     * it from the server's time.
     */
    public long request_time = 0;
    /**
     * Filled, together with extinfo, from the data object of a 200 init response; both stay null
     * until then.
     */
    public String publicKey = null;
    public String extinfo = null;
    /**
     * Sent as accessToken by buildParamString, PingTask and ExtraDataTask. Only setAccessToken
     * assigns it.
     */
    public String access_token = null;
    /**
     * Set from the token's SDK user ID when handleLoginToken receives a successful login.
     */
    public String uid = null;
    public MLSDKParams sdkParams;
    public Activity activity;
    /**
     * Override read by getBid. It is ignored while empty, and also whenever the app ID is 20081.
     */
    public String Bid;
    /**
     * Caches for getLogicChannelPackId and getLogicChannel. An empty string or a value of 0 makes
     * the next call read the source again.
     */
    public String logicChannelPackId;
    public int logicChannel;
    /**
     * Last successful login token. onLogout marks it failed and blanks its token string but keeps
     * the object.
     */
    public MelreDorToken uToken = null;
    /**
     * Login progress dialog shown by LoginTask. onDestroy sets it back to null.
     */
    public Dialog loadingDialog;
    /**
     * The "AccountMsg" preferences file, opened next to preferences in both onAppAttachBaseContext
     * and init.
     */
    public SharedPreferences msgPrefs;
    public Application application;

    /**
     * Set by a 302 ping reply. When true, the dialog button finishes the activity and exits the
     * process, and the ping interval drops to 30 s.
     */
    public boolean closeFlag = false;

    public static String logTag = "MLSDK";

    /**
     * Shared executor for every AsyncTask here: 8 core threads, at most 10, a 3 s keep-alive for
     * extra threads, and a queue of 100. With the queue full and all 10 threads busy,
     * DiscardOldestPolicy drops the oldest queued task, for example a pending PingTask, to admit
     * the new one.
     */
    public Executor executor = new ThreadPoolExecutor(8, 10, 3, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(100), new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * Keeps at most one ping dialog open. It is set before the dialog is shown and cleared only by
     * the dialog's button.
     */
    public boolean dialogShowing;
    /**
     * pingTitle, pingMessage and pingBtnTextId are written by http_Ping before it posts the dialog
     * runnable, and the runnable reads them when it runs.
     */
    public String pingTitle;
    public String pingMessage;
    public int pingBtnTextId;
    /**
     * Repeating ping runnable built by startPing. Both onDestroy and onLoginResult remove it from
     * mainHandler.
     */
    public Runnable pingRunnable;
    /**
     * One-shot timer that starts the ping loop. While it is non-null, http_Ping and
     * submitExtraData schedule nothing new; only onDestroy and onLoginResult cancel it and set it
     * to null.
     */
    public Timer pingTimer;

    static {
        // Runs once, when the class is first initialized. If the native library cannot be loaded,
        // the class fails to initialize with an UnsatisfiedLinkError.
        System.loadLibrary("MLFunc");
    }
    /**
     * Application meta-data read in onAppAttachBaseContext. isOverseasChannel and the listener
     * setup read it.
     */
    public Bundle metaData;

    /**
     * Runs on the main looper so that work started on background threads can show dialogs. Code 32
     * shows the init-failure dialog with the text, 33 stores an advertising ID, and 30 shows the
     * download dialog for a URL. Other codes are ignored.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 32:
                    customDialog(msg.obj.toString());
                    break;
                case 33:
                    setAdId(msg.obj.toString());
                    break;
                case 30:
                    customDialog(msg.what, msg.obj.toString());
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Device identifier cached by getImei, both in this field and under the preference key
     * "deviceAdId".
     */
    public String deviceAdId = null;
    /**
     * Latest role data from submitExtraData for upgrade, enterGame or createRole. PingTask sends
     * nothing while it is null, and both onLoginResult and onDestroy reset it.
     */
    public MLUserExtraData userExtraData;
    /**
     * Advertising ID from the "AdVertisingID" preference or from fetchAdId. It stays null until
     * one of them supplies a value.
     */
    public String adId = null;
    /**
     * Milliseconds between pings; 3 * 60 * 1000 is 180000, three minutes. http_Ping changes it
     * from server replies, and the running loop uses the new value on its next repost.
     */
    public long pingInterval = 3 * 60 * 1000;


    /**
     * Creates the shared instance on the first call and returns that same object afterwards. All
     * SDK state lives in this instance.
     */
    public static MLSDK getInstance() {
        if (instance == null) {
            instance = new MLSDK();
        }
        return instance;
    }

    public final int timeout = 3000;

    /**
     * 主线程handler
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * 游戏监听
     */
    public List<MelreDorListener> gameListeners = new ArrayList<>();
    /**
     * Activity lifecycle callbacks. setActivityCallback skips nulls and duplicates, and the on*
     * forwarders call every entry in insertion order.
     */
    public List<MLActivityCallback> activityCallbacks = new ArrayList<>(1);
    /**
     * Cleared and refilled by onAppAttachBaseContext: proxy listeners first, then the game
     * listener.
     */
    public List<MLApplicationListener> applicationListeners = new ArrayList<>(2);

    public MLSDK() {
    }

    /**
     * 设置appDebug
     *
     * @param isDebug
     */
    public static void setAppDebug(boolean isDebug) {
        // Static, so it can be called before getInstance or init.
        LogUtil.isDebug = isDebug;
    }


    /**
     * Stores the encoded parameters under the cache key "webContentData" and then creates and
     * shows the web dialog on getContext. Because setCache does nothing while activity is null,
     * init must have run for the data to be stored.
     */
    public void callMethod(String strObjName, Map<String, String> params, MLMethodCallBack call) {

        Log.d(logTag, "callMethod");
        String ext = buildParamString(params);

        setCache("webContentData", ext);

        final Dialog dialog = new WebCustomDiaLog.Builder(getContext(), call).createCommon();
        dialog.show();
    }

    /**
     * Returns "" for a null map. Otherwise it adds accessToken to the caller's own map and joins
     * the entries in the map's iteration order as key=value pairs separated by "&". For example
     * {a="x y", b=null} with token T gives "a=x%20y&b=&accessToken=T" in some order.
     */
    public final String buildParamString(Map<String, String> params) {
        if (params == null) {
            return "";
        }


        // When an external SDK is present, the cached "ext_accessToken" is used only if it is
        // non-empty; otherwise any existing accessToken entry is left as it is. Without an
        // external SDK, access_token is always written, even when it is null.
        if (ThirdGetParamsTool.isContainExtSdk()) {

            String ext_accessToken = getCache("ext_accessToken");
            if (ext_accessToken != null && ext_accessToken.length() > 0) {
                params.put("accessToken", ext_accessToken);
            }
        } else {
            params.put("accessToken", getAccessToken());

        }


        StringBuffer sb = new StringBuffer();
        for (String key : params.keySet()) {
            // The eventName entry stays in the map but is left out of the encoded string.
            if (key.equalsIgnoreCase("eventName")) {
                continue;
            }
            if (sb.length() != 0) {
                sb.append("&");
            }
            // A null value still produces its key with an empty value, as in "b=".
            if (params.get(key) == null) {
                sb.append(key);
                sb.append("=");
                sb.append("");
            } else {


                try {
                    sb.append(key);
                    sb.append("=");

                    // URLEncoder encodes a space as "+". A literal "+" in a value becomes "%2B",
                    // so the replacement below only rewrites encoded spaces.
                    String encoded = URLEncoder.encode(params.get(key), "utf-8");
                    sb.append(encoded);

                } catch (UnsupportedEncodingException e) {

                    e.printStackTrace();
                }
            }
        }

        String ret = sb.toString();
        // Turns form-style "+" into "%20", so "a+b" becomes "a%20b".
        return ret.replaceAll("\\+", "%20");
    }

    /**
     * Init-failure dialog with a retry choice. The positive button starts a fresh InitTask, so a
     * failure can loop through postInit and this dialog any number of times. The negative button
     * ends the app.
     */
    public void customDialog(String str) {

        CustomDialog.Builder builder = new CustomDialog.Builder(activity,
                "R.layout.ml_init_toast_warn", str);
        builder.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    InitTask task = new InitTask();
                    // Runs on the shared executor; if submitting throws, the exception is only
                    // logged.
                    task.executeOnExecutor(executor);
                } catch (Exception e) {
                    LogUtil.d("init fail:" + e.getMessage());
                }

            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.finish();
                // Finishing the activity alone would leave the process and the SDK singleton
                // alive, so the process is ended as well.
                System.exit(0);
            }
        });

        builder.createCommon().show();
    }

    /**
     * The text argument is not passed to the builder. Accepting the dialog runs init again on the
     * current activity.
     */
    public void customPerDialog(String str) {

        CustomDialog.Builder builder = new CustomDialog.Builder(activity,
                "R.layout.ml_permission_dialog", "");
        builder.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // init stores its argument as activity again, so this restarts the whole startup
                // sequence.
                init(getInstance().getContext());

            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                activity.finish();
                System.exit(0);
            }
        });

        builder.createCommon().show();
    }

    /**
     * Download prompt. The positive button opens the URL in a viewer and leaves the dialog open,
     * so the user can return to it. The negative button ends the app. The numeric argument only
     * selects this overload.
     */
    public void customDialog(int what, String url) {

        CustomDialog.Builder builder = new CustomDialog.Builder(activity,
                "R.layout.ml_init_down_toast_warn", "");
        builder.setPositiveButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogUtil.d("setPositiveButton");
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.finish();
                System.exit(0);
            }
        });

        builder.createCommon().show();
    }

    public String getAccessToken() {
        return access_token;
    }

    /**
     * Returns 0 when the parameter is absent or when reading it as an int throws.
     */
    public int getAdReportType() {
        if (sdkParams == null || !sdkParams.contains("AdReportType")) {
            return 0;
        }
        try {
            return sdkParams.getInt("AdReportType");
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A non-empty "AdVertisingID" preference wins and is also copied into adId. Otherwise adId is
     * returned as it is, which may be null.
     */
    public String getAdVertisingID(Activity activity) {
        String adverId = preferences.getString("AdVertisingID", "");
        if (adverId != null && adverId.length() > 0) {
            adId = adverId;
            return adverId;
        }
        return adId;
    }

    /**
     * Returns 0 when sdkParams or its ML_APPID entry is missing.
     */
    public int getAppID() {
        if (sdkParams == null || !sdkParams.contains("ML_APPID")) {
            return 0;
        }
        return sdkParams.getInt("ML_APPID");
    }

    public String getAppKey() {
        if (sdkParams == null || !sdkParams.contains("ML_APPKEY")) {
            return "";
        }


        return sdkParams.getString("ML_APPKEY");

    }

    public Application getApplication() {
        return application;
    }

    /**
     * Order of lookups: an explicit Bid is used unless it is empty or the app ID is 20081. In
     * those cases a non-empty Hume channel comes first, then the BId parameter, and finally
     * "default.0". For example, with Bid empty and no TouTiao_appid or BId parameter, the result
     * is "default.0".
     */
    public String getBid() {


        if (StringUtils.isNullorEmpty(Bid) || getAppID() == 20081) {
            try {
                String toutiao_cid = getHumeSDKChannel();
                if (!StringUtils.isNullorEmpty(toutiao_cid)) {
                    return toutiao_cid;
                }
            } catch (Exception e) {
            }

            if (sdkParams == null || !sdkParams.contains("BId")) {
                return "default.0";
            }

            return sdkParams.getString("BId");
        }

        return Bid;

    }

    /**
     * Returns "" for a missing key, and also before init when activity is null, so callers can
     * compare the result without a null check.
     */
    public String getCache(String strKey) {
        if (activity == null) {
            return "";
        }
        if (preferences == null) {
            preferences = activity.getSharedPreferences("AccountVists",
                    Context.MODE_PRIVATE);
        }

        return preferences.getString(strKey, "");
    }

    public Activity getContext() {
        return activity;
    }

    public long getCurTime() {
        return time;
    }

    /**
     * Channel number from the ML_Channel parameter, or 0. Several methods use its first five
     * digits as a game ID and its last two digits as a channel type.
     */
    public int getCurrChannel() {
        if (sdkParams == null || !sdkParams.contains("ML_Channel")) {
            return 0;
        }
        return sdkParams.getInt("ML_Channel");
    }

    /**
     * Joins the channel, the app version name and the bid with no separator after the channel. For
     * example, 12345602, "1.2.0" and "default.0" give "123456021.2.0_default.0".
     */
    public String getCurrChannelBid() {

        return getCurrChannel() + MLSDKTools.getAppVersionName(activity) + "_" + getBid();

    }

    public String getExtInfo() {
        return extinfo;
    }

    /**
     * Returns 0 when the parameter is absent or cannot be read as an int.
     */
    public int getHBAppID() {
        if (sdkParams == null || !sdkParams.contains("HB_APPID")) {
            return 0;
        }
        try {
            return sdkParams.getInt("HB_APPID");
        } catch (Exception e) {
            return 0;
        }

    }

    /**
     * 号百参数，逗号分隔
     *
     * @return
     */
    public List<String> getHBParams() {

        if (sdkParams == null || !sdkParams.contains("HB_Params")) {
            return null;
        }
        try {
            String strParam = sdkParams.getString("HB_Params");
            // A value of "a,b" gives [a, b]. An empty string gives a one-element list holding "",
            // which isShowFloat counts as non-empty.
            return Arrays.asList(strParam.split(","));
        } catch (Exception e) {
            return null;
        }

    }


    /**
     * Asked only when a TouTiao_appid parameter exists. Any exception from the Hume SDK calls ends
     * in null, which lets getBid move on to its next source.
     */
    public String getHumeSDKChannel() {

        try {
            if (sdkParams == null || !sdkParams.contains("TouTiao_appid")) {
                return null;
            }
            HumeSDK.getVersion();

            String channel = HumeSDK.getChannel(MLSDK.getInstance().getContext());
            Log.d(logTag, "getHumeSDKChannel channel" + channel);
            return channel;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;


    }


    /**
     * Resolution order: the cached "deviceAdId" preference, then a usable OAID on API 24 and
     * later, then the Android ID. Whichever value is chosen is written back, so later calls return
     * it without asking again.
     */
    public String getImei(Activity activity) {
        deviceAdId = preferences.getString("deviceAdId", "");
        if (!StringUtils.isNullorEmpty(deviceAdId)) {
            return deviceAdId;
        }

        String oaid = getOAID();
        // An OAID that is null, empty or contains "00000000" is not used, and the code falls
        // through to the Android ID.
        if (isAndroidNOrLater() && !(oaid == null || oaid.isEmpty() || oaid.contains("00000000"))) {
            deviceAdId = oaid;
            preferences.edit().putString("deviceAdId", deviceAdId).commit();
            return deviceAdId;
        }



        deviceAdId = MLSDKTools.getAndroidID(MLSDK.getInstance().getContext());
        preferences.edit().putString("deviceAdId", deviceAdId).commit();

        return deviceAdId;


    }

    /**
     * A positive value is cached. 0 is returned when no logic channel exists, and that case is
     * looked up again on every call.
     */
    public int getLogicChannel() {

        if (logicChannel > 0) {
            return logicChannel;
        }
        String channel = MLSDKTools.getLogicChannel(application, channelKeyPrefix);
        if (!TextUtils.isEmpty(channel)) {
            // A non-numeric channel string makes Integer.valueOf throw NumberFormatException.
            logicChannel = Integer.valueOf(channel).intValue();
        } else {
            logicChannel = 0;
        }
        return logicChannel;
    }

    /**
     * Returns the raw logic-channel string from the same lookup as getLogicChannel. An empty
     * result is stored as null.
     */
    public String getLogicChannelPackId() {

        if (logicChannelPackId != null && logicChannelPackId.length() > 0) {
            return logicChannelPackId;
        }


        String logicChannel = MLSDKTools.getLogicChannel(application, channelKeyPrefix);
        if (!TextUtils.isEmpty(logicChannel)) {
            logicChannelPackId = logicChannel;
        } else {
            logicChannelPackId = null;
        }
        return logicChannelPackId;
    }

    /**
     * Returns "" rather than null when ML_URL is unset. InitTask and ExtraDataTask test for ""
     * before making a request.
     */
    public String getMainURL() {
        if (sdkParams == null || !sdkParams.contains("ML_URL")) {
            return "";
        }
        return sdkParams.getString("ML_URL");
    }

    public Bundle getMetaData() {
        return metaData;
    }

    /**
     * 根据渠道号末两位判断SDK类型：末两位为35或以64开头时返回1，否则返回0
     *
     * @return
     */
    public int getNowSDKType() {
        int channel = MLSDK.getInstance().getCurrChannel();
        String chStr = Integer.toString(channel);
        // Takes the last two digits: channel 1234535 gives "35" and returns 1. A channel with
        // fewer than two digits, such as 0, makes substring throw.
        String chType = chStr.substring(chStr.length() - 2, chStr.length());
        int mChannel = Integer.valueOf(chType).intValue();
        if (mChannel == 35 || chType.startsWith("64")) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns null below API 24. A stored "oaid" preference, including "", is returned without a
     * new lookup. A fresh non-empty ID from PhoneIUtils is stored for later calls.
     */
    public String getOAID() {
        if (!isAndroidNOrLater()) {
            return null;
        }
        String oaid = preferences.getString("oaid", null);
        if (oaid != null) {
            return oaid;
        }
        String id = PhoneIUtils.getMsaId();

        if (id != null && !id.isEmpty()) {
            preferences.edit().putString("oaid", id).commit();
        }

        Log.d("MiitHelper", "oaid:" + id);

        return id;
    }

    /**
     * Runs the request on a new thread, so the callback also runs on that thread and must switch
     * to the main thread before touching views. An empty reply or "{}" goes to onFail.
     */
    public void getPackageInfo(MLMethodCallBack call) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                String url = getMainURL();

                String channelId = getCurrChannel() + "";
                // When the external main URL contains a fixed host marker, both the URL and the
                // channel ID come from ThirdGetParamsTool instead of sdkParams.
                if (ThirdGetParamsTool.getExtMainUrl().contains("sdkhost.example")) {
                    url = ThirdGetParamsTool.getExtMainUrl();
                    channelId  = ThirdGetParamsTool.getExtChannelId()+"";
                }

                // Requests url + "/v2/config/" + channelId with no query parameters.
                String responseInfo = MLHttpUtils.httpGet(url + "/v2/config/" + channelId, new HashMap<String, String>());
                Log.d(logTag, "getPackageInfo:" + responseInfo);
                if (TextUtils.isEmpty(responseInfo) || responseInfo.equals("{}")) {
                    call.onFail("请求数据失败，请检查参数配置。"+responseInfo);
                } else {
                    call.onSuccess(responseInfo);
                }
            }
        }).start();
    }

    public String getPublicKey() {
        return publicKey;
    }

    /**
     * 是否记录 logcat日志
     *
     * @return
     */
    public boolean getRecordLog() {
        if (sdkParams == null || !sdkParams.contains("ML_RecordLog")) {
            return false;
        }
        return sdkParams.getBoolean("ML_RecordLog");
    }

    public MLSDKParams getSDKParams() {
        return sdkParams;
    }

    public String getSDKUserID() {
        return uid;
    }

    /**
     * 获取版本号
     *
     * @return
     */
    public String getSDKVersionCode() {

        if (sdkParams == null || !sdkParams.contains("ML_SDK_VERSION_CODE")) {
            return "";
        }
        return sdkParams.getString("ML_SDK_VERSION_CODE");

    }

    /**
     * Server callbacks. setServerCallBack skips nulls and duplicates; nothing in this class calls
     * them.
     */
    public List<ICallBack> serverCallBacks = new ArrayList<>();

    public List<ICallBack> getServerCallBack() {
        return serverCallBacks;
    }

    public MelreDorToken getUToken() {
        return uToken;
    }

    /**
     * Only logs when the data is null; the null is still returned.
     */
    public MLUserExtraData getUserExtraData() {
        if (userExtraData == null) {
            LogUtil.d("getuserExtraData is null");
        }
        return userExtraData;

    }

    public int getVists() {
        return vists;
    }


    /**
     * Handles a ping reply on the main thread, then makes sure a one-shot timer will start the
     * ping loop. A 200 reply sets the interval to nextPing, or to 180000 ms when it is 0. A 302
     * reply shows a blocking dialog, and a 301 reply opens NetMessageActivity.
     */
    public void http_Ping(String strResult) {
        try {
            // While the real-name screen is on top, the reply is not parsed at all. The interval
            // becomes 10 s and the loop is started only if no timer exists yet.
            if (isTopActivity(".RealNameActivity")) {
                pingInterval = 10 * 1000;
                if (pingTimer != null) {
                    return;
                }
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        startPing(0);
                    }
                };
                pingTimer = new Timer();
                pingTimer.schedule(timerTask, pingInterval);

                return;
            }
            // An unparsable reply, such as the "" PingTask returns on failure, throws
            // JSONException here. The catch below ignores it, so the timer is still scheduled.
            JSONObject object = new JSONObject(strResult);
            int resultCode = object.getInt("result");
            if (resultCode == 200) {
                final long ping = object.getJSONObject("data").optLong("nextPing");

                pingInterval = (ping == 0 ? 3 * 60 * 1000 : ping);
            }
            if (resultCode == 302) {
                JSONObject object_data = object.getJSONObject("data");
                pingMessage = object.optString("msg");
                pingTitle = object_data.optString("title");
                closeFlag = object_data.optBoolean("closeFlag");

                // The button text is looked up by name. A closeFlag reply switches it to the exit
                // text and shortens the interval to 30 * 1000 = 30000 ms.
                pingBtnTextId = ResourceHelper.getIdentifier(getInstance().getContext(), "R.string.ml_tt_ping_btn");


                if (closeFlag) {
                    pingInterval = 30 * 1000;
                    pingBtnTextId = ResourceHelper.getIdentifier(getInstance().getContext(), "R.string.ml_tt_ping_exit");
                } else {
                    pingBtnTextId = ResourceHelper.getIdentifier(getInstance().getContext(), "R.string.ml_tt_ping_btn");
                }

                // The dialog is posted to mainHandler rather than shown directly, and it reads the
                // shared fields only when it runs.
                getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // If a ping dialog is already showing, a new 302 reply only updates the
                        // fields and does not open a second dialog.
                        if (!dialogShowing) {
                            dialogShowing = true;
                            final AlertDialog.Builder builder = new AlertDialog.Builder(MLSDK.getInstance().getContext());
                            builder.setTitle(pingTitle);
                            builder.setMessage(pingMessage);
                            builder.setPositiveButton(pingBtnTextId, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialogShowing = false;
                                    if (closeFlag) {
                                        dialog.dismiss();
                                        getInstance().getContext().finish();
                                        System.exit(0);
                                    } else {
                                        dialog.dismiss();
                                    }

                                }
                            });
                            // The dialog is not cancelable, so its only button is the one way out,
                            // and that button is what clears dialogShowing.
                            builder.setCancelable(false);
                            builder.show();
                        }
                    }
                });

            } else if (resultCode == 301) {
                // Opens NetMessageActivity with the server's url and title. This needs a non-null
                // current activity.
                JSONObject object_data = object.getJSONObject("data");
                String url = object_data.optString("url");
                String title = object_data.optString("title");
                Intent intent = new Intent();
                intent.setClass(getInstance().getContext(), NetMessageActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", title);
                getInstance().getContext().startActivity(intent);
            }
        } catch (JSONException e) {

        }
        // Only the first reply that reaches here creates a timer. Later interval changes reach the
        // running loop because pingRunnable reposts itself with the current pingInterval.
        if (pingTimer != null) {
            return;
        }
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                startPing(0);
            }
        };
        pingTimer = new Timer();
        // The timer fires once after pingInterval and calls startPing(0), which takes over the
        // repeating schedule.
        pingTimer.schedule(timerTask, pingInterval);
    }

    /**
     * Startup sequence, which can end early and be re-entered. A delay flag reposts it after 2500
     * ms, and a pending permission request calls it again from the permission callback. Only the
     * pass that gets through both checks seeds the caches, starts the OAID-then-InitTask chain and
     * initializes the plugins. onAppAttachBaseContext must have run first, because application and
     * sdkParams are read here.
     */
    public void init(Activity activity) {

        this.activity = activity;

            try {
                // The MSA identifier provider is set up before anything else, on API 24 and later,
                // unless ML_IsSupportOaid is false. Any failure is ignored.
                if (isAndroidNOrLater() && isOaidSupport()) {
                    PhoneIUtils.initMsaId(application.getApplicationContext());
                }
            } catch (Exception e) {

            }


        LogUtil.d("sdk initing..........");
        preferences = activity.getSharedPreferences("AccountVists",
                Context.MODE_PRIVATE);
        msgPrefs = activity.getSharedPreferences("AccountMsg",
                Context.MODE_PRIVATE);
        boolean isExcuteDelayInit = preferences.getBoolean("isExcuteDelayInit", false);
        // The "isExcuteDelayInit" flag is persisted when the delayed run fires, so the 2.5 s delay
        // happens once per install and later launches initialize at once.
        if (isDelayInit() && !isExcuteDelayInit) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    preferences.edit().putBoolean("isExcuteDelayInit", true).commit();
                    init(getContext());
                }
            }, 1000 * 2 + 500);
            return;
        }

        ActivityCheckUtils.isAllActivityCopy(activity);

        boolean skip = skipRequestPermission();

        permissionAsked = preferences.getBoolean("isExcuteAskPermission", false);
        Log.d("MLSDK", "isExcuteAskPermission：" + permissionAsked);


        // Asks only when the activity is alive, this install has not asked before,
        // ML_skipRequestPermission is present and false, and the base permission is missing. If
        // sdkParams lacks that parameter, the request is skipped.
        if (!activity.isFinishing() && !permissionAsked && !skip && !PermissionManager.checkBasePermission(activity)) {
            // The flag is stored before the prompt appears, so a refusal or a process kill during
            // the prompt never leads to a second request.
            preferences.edit().putBoolean("isExcuteAskPermission", true).commit();
            try {
                permissionTipView = new TextView(getContext());
                RelativeLayout.LayoutParams tipParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                );
                // In portrait a larger top margin moves the banner down, for example 80 px instead
                // of 0 in landscape.
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    tipParams.setMargins(40, 80, 40, 40);
                } else {
                    tipParams.setMargins(40, 0, 40, 40);
                }
                permissionTipView.setText("设备权限:我们需要读取你的电话设备权限和通话权限以获取设备信息，用于账号识别和安全保证功能。");
                permissionTipView.setPadding(20, 20, 20, 20);
                permissionTipView.setBackgroundResource(ResourceHelper.getIdentifier(getContext(), "R.drawable.ml_tt_bg_main"));
                permissionTipView.setGravity(Gravity.CENTER);
                permissionTipView.setTextSize(17);
                permissionTipView.setTextColor(Color.BLACK);


                ((FrameLayout) activity.getWindow().getDecorView()).addView(permissionTipView, tipParams);
            } catch (Exception e) {
            }



            // Both outcomes call init again. On that pass the asked flag is already set, so init
            // continues past this block instead of asking again.
            PermissionManager.askForPermission(getInstance().getContext(), new String[]{
                    android.Manifest.permission.READ_PHONE_STATE
            }, new PermissionCallback() {
                @Override
                public void permissionGranted() {
                    Log.d("MLSDK", "权限申请成功");
                    init(getInstance().getContext());
                    if (permissionTipView != null && permissionTipView.getParent() != null) {
                        permissionTipView.setVisibility(View.GONE);
                        ((ViewGroup) permissionTipView.getParent()).removeView(permissionTipView);
                        permissionTipView = null;
                    }

                }

                @Override
                public void permissionRefused() {
                    Log.d("MLSDK", "权限申请失败：" + permissionAsked);
                    init(getInstance().getContext());

                    if (permissionTipView != null && permissionTipView.getParent() != null) {
                        permissionTipView.setVisibility(View.GONE);
                        ((ViewGroup) permissionTipView.getParent()).removeView(permissionTipView);
                        permissionTipView = null;
                    }

                }
            });


            return;
        }

        // Logcat capture and the global exception handler are enabled only when ML_RecordLog is
        // true; onDestroy stops the capture.
        if (getRecordLog()) {
            LogcatManager.getInstance(application).start();
            GlobalExceptionHandler.getInstance().init(application);
        }
        updatePackage = MLUpdatePackage.getInstance(activity, mainHandler);
        // Defaults to 1 on the first launch; postInit stores the incremented value.
        vists = preferences.getInt("vists", 1);
        MLPluginFactory.getInstance().loadPluginInfo(activity);
        // 获取渠道ID

        String channelId = "" + getCurrChannel();
        String appId = null;
        // The game ID is the first five digits of the channel, so 12345602 gives "12345". A
        // channel of five digits or fewer leaves appId null.
        if (channelId != null && channelId.length() > 5) {
            appId = channelId.substring(0, 5);
        }



        // Role and token caches for the current channel are blanked on every full init, so data
        // from an earlier session is not reused.
        setCache("roleInfo.roleId@" + getInstance().getCurrChannel(), "");
        setCache("roleInfo.roleName@" + getInstance().getCurrChannel(), "");
        setCache("roleInfo.roleLevel@" + getInstance().getCurrChannel(), "");
        setCache("roleInfo.serverId@" + getInstance().getCurrChannel(), "");
        setCache("roleInfo.serverName@" + getInstance().getCurrChannel(), "");
        setCache("userInfo.accessToken@" + getInstance().getCurrChannel(), "");


        // A null appId is passed to putString; for SharedPreferences, putString with a null value
        // removes the key.
        setCache("appId@" + getInstance().getCurrChannel(), appId);
        setCache("appKey@" + getInstance().getCurrChannel(), getInstance()
                .getAppKey());
        setCache("channelId@" + getInstance().getCurrChannel(), channelId);
        setCache("mainHost@" + getInstance().getCurrChannel(), getInstance()
                .getMainURL());

        LogUtil.d("sdk initinged..........");
        // InitTask waits for the OAID lookup, which may call back immediately from the cache or
        // after up to three 500 ms retries. That way the init request can carry X-App-OAID.
        getOAID(new com.melredor.sdk.impl.ICallBack() {
            @Override
            public void onResponse(String opt) {
                InitTask task = new InitTask();
                task.executeOnExecutor(executor);


            }
        });



        // Plugin initialization runs right away and does not wait for the init response. Only the
        // user plugin's exceptions are caught.
        UMLPush.getInstance().init();
        try {
            UMLUser.getInstance().init();
        } catch (Exception  e) {
            e.printStackTrace();
        }
        MelreDorPay.getInstance().init();
        UMLShare.getInstance().init();
        MLAnalytics.getInstance().init();
        UMLDownload.getInstance().init();
        MLDataReport.getInstance().init();

    }

    /**
     * SDK_INT greater than M (23) means API 24, Android 7.0, or later.
     */
    public boolean isAndroidNOrLater() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
    }

    public boolean isAuth() {
        return getMainURL() != null;
    }

    /**
     * False when the parameter is absent, so initialization runs without the 2.5 s delay.
     */
    public boolean isDelayInit() {
        if (sdkParams == null || !sdkParams.contains("ML_IsDelayInit")) {
            return false;
        }
        return sdkParams.getBoolean("ML_IsDelayInit");
    }


    public long lastClickTime = 0;

    /**
     * Returns true when at least 3000 ms have passed since the previous call, and records the time
     * on every call. Calls at 10000 and 11000 ms give true and then false.
     */
    public boolean isFastClick() {
        long time = System.currentTimeMillis();
        boolean isFastClick = (time - lastClickTime) >= 3000;
        lastClickTime = time;
        return isFastClick;
    }

    /**
     * Defaults to true when the parameter is absent or unreadable.
     */
    public boolean isOaidSupport() {
        if (sdkParams == null || !sdkParams.contains("ML_IsSupportOaid")) {
            return true;
        }
        try {
            return sdkParams.getBoolean("ML_IsSupportOaid");
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * A missing key or a null sdk meta-data bundle both give false.
     */
    public boolean isOverseasChannel() {
        return metaData != null
                && metaData.containsKey(overseasChannelKey)
                && metaData.getString(overseasChannelKey).equals("haiwai");
    }

    /**
     * True for an HB app ID above 168, or for any non-empty HB parameter list.
     */
    public boolean isShowFloat() {
        int hb_AppID = getHBAppID();
        List<String> hb_Params = getHBParams();
        return (hb_AppID != 0 && hb_AppID > 168) || (hb_Params != null && !hb_Params.isEmpty());
    }

    /**
     * 判断当前Activity是否在前台
     *
     * @param activityName
     * @return
     */
    public boolean isTopActivity(String activityName) {
        // Uses the SDK's current activity only to reach the system service. It checks whether the
        // top activity's class name contains the given text, so ".RealNameActivity" matches any
        // class whose name ends that way.
        Context activity = getInstance().getContext();
        if (activity == null) {
            return false;
        }
        boolean isTop = false;
        try {
            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            // Since API 21 getRunningTasks reports only the caller's own tasks, so this detects
            // the app's own activities. Any failure is logged and gives false.
            List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(1);
            if (taskInfoList != null && !taskInfoList.isEmpty()) {
                ComponentName topActivity = taskInfoList.get(0).topActivity;
                if (topActivity != null && topActivity.getClassName().contains(activityName)) {
                    isTop = true;
                }
            }
        } catch (Exception e) {
            Log.e("MLSDK", "Error checking top activity", e);
        }
        return isTop;
    }


    /**
     * Each activity forwarder below has the same shape: it calls every registered
     * MLActivityCallback in insertion order.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (activityCallbacks != null) {
            for (MLActivityCallback listener : activityCallbacks) {
                listener.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Must run from the host Application's attachBaseContext before any other SDK call, because it
     * installs MultiDex and loads sdkParams and metaData. metaData must be non-null, since
     * containsKey is called on it without a check.
     */
    public void onAppAttachBaseContext(Application application, Context newContext) {
        MultiDex.install(application);

        // Clearing first keeps a repeated attach from registering the same listeners twice.
        applicationListeners.clear();
        this.application = application;
        preferences = newContext.getSharedPreferences("AccountVists",
                Context.MODE_PRIVATE);
        msgPrefs = newContext.getSharedPreferences("AccountMsg",
                Context.MODE_PRIVATE);
        // Read from the new base context; every sdkParams getter in this class returns its default
        // until this has run.
        sdkParams = MLPluginFactory.getInstance().getSDKParams(newContext);
        metaData = MLPluginFactory.getInstance().getMetaData(newContext);


        setWebViewDataDirectory(application);


        // Proxy listeners are added in the order they are listed, and the game's own listener is
        // added after them. The application forwarders call them in that order.
        if (metaData.containsKey(applicationProxyKey)) {
            String[] proxyNames = metaData.getString(applicationProxyKey).split(",");
            for (String proxyName : proxyNames) {
                if (!TextUtils.isEmpty(proxyName)) {
                    LogUtil.d("add a new application listener:" + proxyName);
                    MLApplicationListener listener = createApplicationListener(application, proxyName);
                    if (listener != null) {
                        applicationListeners.add(listener);
                    }
                }
            }
        }

        if (metaData.containsKey(gameApplicationKey)) {
            String gameName = metaData.getString(gameApplicationKey);
            MLApplicationListener listener = createApplicationListener(application, gameName);
            if (listener != null) {
                LogUtil.d("add a game application listener:" + gameName);
                applicationListeners.add(listener);
            }
        }

        // Forwards attachBaseContext to every listener, and only after all of them have been
        // created.
        for (MLApplicationListener listener : applicationListeners) {
            listener.onProxyAttachBaseContext(newContext);
        }
    }


    /**
     * 非主进程时为WebView设置独立的数据目录
     */
    public final void setWebViewDataDirectory(Application application) {
        // Android 9 and later do not allow two processes to share one WebView data directory. A
        // process whose name differs from the package name uses its own name as the suffix. This
        // has to happen before that process creates any WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = null;
            try {
                processName = Application.getProcessName();
                Log.d(logTag, "processName:" + processName + " packageName:" + application.getPackageName());
                if (!processName.equals(application.getPackageName())) {
                    WebView.setDataDirectorySuffix(processName);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

        }
    }

    /**
     * 按类名创建Application监听，以"."开头的类名补全为SDK包名
     */
    public final MLApplicationListener createApplicationListener(Application application, String className) {
        if (className == null || MLSDKTools.isNullOrEmpty(className)) {
            return null;
        }
        // A leading dot is resolved against the SDK package. For example, ".App" becomes
        // "com.melredor.sdk.App". The class needs an accessible no-arg constructor.
        String fullName = className.startsWith(".") ? defaultSdkApplication + className : className;
        try {
            // An exception other than the three caught below, for example from a constructor or a
            // wrong cast, is not handled here and reaches the caller.
            return (MLApplicationListener) Class.forName(fullName).newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (InstantiationException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Forwards to the application listeners in the order they were registered.
     */
    public void onAppConfigurationChanged(Application application, Configuration newConfig) {
        for (MLApplicationListener listener : applicationListeners) {
            listener.onProxyConfigurationChanged(newConfig);
        }
    }

    public void onAppCreate(Application application) {
        for (MLApplicationListener listener : applicationListeners) {
            listener.onProxyCreate();
        }
    }

    public void onBackPressed() {
        if (activityCallbacks != null) {
            for (MLActivityCallback listener : activityCallbacks) {
                listener.onBackPressed();
            }
        }
    }

    /**
     * Every listener is asked, and the last listener's bitmap is returned. With no listeners the
     * result is null.
     */
    public Bitmap onBitmap() {
        Bitmap bitmap = null;
        for (MelreDorListener listener : gameListeners) {
            bitmap = listener.onBitmap();
        }
        return bitmap;
    }


    public void onConfigurationChanged(Configuration newConfig) {
        if (activityCallbacks != null) {
            for (MLActivityCallback listener : activityCallbacks) {
                listener.onConfigurationChanged(newConfig);
            }
        }
    }

    public void onCreate() {
        if (activityCallbacks != null) {
            for (MLActivityCallback listener : activityCallbacks) {
                listener.onCreate();
            }
        }
    }

    public void onCustomData(String data) {
        for (MelreDorListener listener : gameListeners) {
            listener.onCustomData(data);
        }

    }

    /**
     * Stops log capture, tears down the update package, forwards onDestroy, stops both ping
     * mechanisms, removes the floating ball and drops the role data and the dialog reference.
     * Pinging starts again only after new role data arrives through submitExtraData.
     */
    public void onDestroy() {
        //关闭log
        if (getRecordLog()) {
            LogcatManager.getInstance(application).stop();
        }

        if (updatePackage != null) {
            updatePackage.destroy();
        }
        if (activityCallbacks != null) {
            for (MLActivityCallback listener : activityCallbacks) {
                listener.onDestroy();
            }
        }
        // Removing the runnable stops its self-reposting loop. Cancelling and nulling the timer
        // lets a later reply or role submission schedule a new one.
        if (pingRunnable != null) {
            mainHandler.removeCallbacks(pingRunnable);
        }
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
        try {
            boolean isEmulate = EmulatorUtils.isEmulator(getInstance().getContext());

            // The ball is removed when "showFloat@SL" is "true", or when it is empty and
            // "showFloat@ML" is "true", and never on an emulator. Errors during removal are
            // ignored.
            String showFloatView = getCache("showFloat@SL");
            String mlShowFloatView = getCache("showFloat@ML");
            boolean isMlShow = false;
            if (showFloatView.equals("") && mlShowFloatView.equalsIgnoreCase("true")) {
                isMlShow = true;
            }
            if (!isEmulate && (showFloatView.equalsIgnoreCase("true") || isMlShow)) {
                if (getContext() != null) {
                    FloatingView.get(getContext()).remove();
                }

            }
        } catch (Exception e1) {

        }
        userExtraData = null;
        loadingDialog = null;
    }

    public void onInitResult(MLInitResult result) {
        for (MelreDorListener listener : gameListeners) {
            listener.onInitResult(result);
        }

    }

    public void onLoginGame(MelreDorToken ml_token) {
        Log.d(logTag, "登录成功回调");
        for (MelreDorListener listener : gameListeners) {
            listener.onAuthResult(ml_token);
        }
    }

    /**
     * Notifies the game first, then verifies the login on the executor. The ping loop is reset and
     * the role data dropped, so no pings go out for the new account until its role is submitted.
     */
    public void onLoginResult(Map<String, String> params) {
        for (MelreDorListener listener : gameListeners) {
            listener.onLoginResult(params);
        }

        // isAuth compares getMainURL with null, and getMainURL returns "" rather than null, so
        // this check passes and LoginTask always runs.
        if (isAuth()) {


            LoginTask task = new LoginTask();
            task.executeOnExecutor(executor, params);


        }

        if (pingRunnable != null) {
            mainHandler.removeCallbacks(pingRunnable);
        }
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
        userExtraData = null;


    }

    public void onLogout() {

        // A token that exists but is not successful means the user is already logged out, so the
        // method returns without notifying listeners again. With no token at all, the listeners
        // are still notified.
        if (uToken != null) {
            if (!uToken.isSuc()) {
                return;
            }
        }

        if (MLSDK.getInstance().getUToken() != null) {
            MLSDK.getInstance().getUToken().setSuc(false);
            MLSDK.getInstance().getUToken().setToken("");

            // Clears the refresh token and the role and token caches for the current channel, the
            // same keys init blanks.
            setCache("MLRefreshToken", "");

            MLSDK.getInstance().setCache(
                    "roleInfo.roleId@" + MLSDK.getInstance().getCurrChannel(), "");
            MLSDK.getInstance().setCache(
                    "roleInfo.roleName@" + MLSDK.getInstance().getCurrChannel(), "");
            MLSDK.getInstance().setCache(
                    "roleInfo.roleLevel@" + MLSDK.getInstance().getCurrChannel(), "");
            MLSDK.getInstance().setCache(
                    "roleInfo.serverId@" + MLSDK.getInstance().getCurrChannel(), "");
            MLSDK.getInstance().setCache(
                    "roleInfo.serverName@" + MLSDK.getInstance().getCurrChannel(), "");
            MLSDK.getInstance().setCache(
                    "userInfo.accessToken@" + MLSDK.getInstance().getCurrChannel(), "");
        }

        for (MelreDorListener listener : gameListeners) {
            listener.onLogout();
        }
    }

    public void onNewIntent(Intent intent) {
        if (activityCallbacks != null) {
            for (MLActivityCallback listener : activityCallbacks) {
                listener.onNewIntent(intent);
            }
        }
    }


    public void onPause() {
        if (activityCallbacks != null) {
            for (MLActivityCallback listener : activityCallbacks) {
                listener.onPause();
            }
        }
    }

    public void onPayResult(MLPayResult payResult) {
        for (MelreDorListener listener : gameListeners) {
            listener.onPayResult(payResult);
        }
    }

    /**
     * PermissionManager runs after the activity callbacks; it delivers results to the callback
     * given in init.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (activityCallbacks != null) {
            for (MLActivityCallback listener : activityCallbacks) {
                listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        PermissionManager.onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    public void onRestart() {
        if (activityCallbacks != null) {
            for (MLActivityCallback listener : activityCallbacks) {
                listener.onRestart();
            }
        }
    }

    public void onResult(int code, String msg) {
        for (MelreDorListener listener : gameListeners) {
            listener.onResult(code, msg);
        }

    }

    public void onResume() {
        if (activityCallbacks != null) {
            for (MLActivityCallback listener : activityCallbacks) {
                listener.onResume();
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        if (activityCallbacks != null) {
            for (MLActivityCallback listener : activityCallbacks) {
                listener.onSaveInstanceState(outState);
            }
        }
    }

    public void onScreenCapturer(IScreenCapturerCallBack callback) {
        for (MelreDorListener listener : gameListeners) {
            listener.onScreenCapturer(callback);
        }
    }

    public void onStart() {
        if (activityCallbacks != null) {
            for (MLActivityCallback listener : activityCallbacks) {
                listener.onStart();
            }
        }
    }

    public void onStop() {
        if (activityCallbacks != null) {
            for (MLActivityCallback listener : activityCallbacks) {
                listener.onStop();
            }
        }
    }

    /**
     * 游戏切换账号回调
     */
    public void onSwitchAccount() {
        for (MelreDorListener listener : gameListeners) {
            listener.onSwitchAccount();
        }
    }

    /**
     * 游戏切换账号回调
     */
    public void onSwitchAccount(Map<String, String> params) {

        // The new mode only verifies; its LoginTask result goes to onVerifyResult, and listeners
        // are not told about the switch.
        if ("true".equals(params.get("isNewMode"))) {

            LoginTask task = new LoginTask();
            task.executeOnExecutor(executor, params);

            return;
        }

        for (MelreDorListener listener : gameListeners) {
            listener.onSwitchAccount(params);
        }


        // Only the key's presence counts: any value for "isSkipAuthTask" skips verification after
        // the listeners have been notified.
        if (params.containsKey("isSkipAuthTask")) {
            return;
        }


        LoginTask task = new LoginTask();
        task.executeOnExecutor(executor, params);


    }


    //图标悬浮
    public void openFloatView() {
        // Waits 2000 ms and then decides from the cached flags. Either "showFloat@SL" or
        // "showFloat@ML" equal to "true", compared without regard to case, shows the ball, except
        // on an emulator.
        LogUtil.d("openFloatView");
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isEmulate = EmulatorUtils.isEmulator(getInstance().getContext());
                LogUtil.d("isEmulator:" + isEmulate);
                String showFloatView = getCache("showFloat@SL");
                String mlShowFloatView = getCache("showFloat@ML");

                LogUtil.d("mlShowFloatView:" + mlShowFloatView);
                boolean isMlShow = mlShowFloatView.equalsIgnoreCase("true");

                LogUtil.d("isMlShow:" + isMlShow + "" + "  showFloatView:" + showFloatView);

                if (!isEmulate && (showFloatView.equalsIgnoreCase("true") || isMlShow)) {

                    FloatingView.get(MLSDK.this.getContext()).add();

                    FloatingView.get(getContext()).listener(new MLFloatClickListener() {
                        @Override
                        public void onClick(FloatingMagnetView magnetView) {
                            LogUtil.d("onClick");

                            // A tap opens the center screen without a transition animation and
                            // hides the ball. Code outside this class has to make it visible
                            // again.
                            Intent intent = new Intent(getContext(), XFCenterActivity.class);
                            getContext().startActivity(intent);
                            getContext().overridePendingTransition(0, 0);
                            FloatingView.get(getContext()).getView().setVisibility(View.GONE);
                        }
                    });
                }

            }
        }, 1000 * 2);

    }

    /**
     * Handles the init response on the main thread. The text must be non-blank and must not be the
     * literal "null". A parse error or a missing field shows the failure dialog with the raw text
     * through message 32.
     */
    public void postInit(String result) {

        if (result != null && !result.trim().equals("") && !result.trim().equals("null")) {
            try {
                JSONObject object = new JSONObject(result);
                int resultCode = object.getInt("result");
                // The visit count is increased for every parsed response, including the 301 and
                // failure results.
                preferences.edit().putInt("vists", vists + 1).commit();
                if (resultCode == 200) {

                    JSONObject object_data = object.getJSONObject("data");
                    // Server time minus request_time. A server time of 1000500 for a request sent
                    // at 1000000 gives an offset of 500 ms.
                    time = object_data.getLong("time") - request_time;
                    publicKey = object_data.getString("publicKey");
                    extinfo = object_data.getString("extInfo");

                    String thirdChannelId = MLSDK.getInstance().getCache("channelId@Third");

                    String slChannelId = MLSDK.getInstance().getCache("channelId@SL");


                    Log.d("MLSDK", "main init........");
                    Log.d("MLSDK", "thirdChannel:" + thirdChannelId + "--------slChannel:" + slChannelId);


                    //参数判断
                    if (thirdChannelId.length() > 5) {
                        // Child channels are chained by cache key. A third-party channel longer
                        // than five characters becomes the child of the main channel, and the SL
                        // channel becomes the child of that. saveKFData follows this chain when it
                        // saves role information.
                        getInstance().setCache("childId@" + MLSDK.getInstance().getCurrChannel(), thirdChannelId);
                        MLSDK.getInstance().setCache("childId@" + thirdChannelId, slChannelId);
                    } else {
                        if (slChannelId.length() > 5) {
                            MLSDK.getInstance().setCache("childId@" + MLSDK.getInstance().getCurrChannel(), slChannelId);
                        } else {
                            MLSDK.getInstance().setCache("childId@" + MLSDK.getInstance().getCurrChannel(), "");
                        }
                    }


                    object_data.optString("gameUrl");

                    // The flag bits are tested only for non-negative values. Bit 11 (2048) sets
                    // "flag3", bit 9 (512) turns the floating ball on and bit 6 (64) limits fast
                    // registration. For example, 576 = 512 + 64 turns on the ball and the limit
                    // but not flag3.
                    int bflag = object_data.getInt("flag");

                    if (bflag > -1 && (bflag & (1 << 11)) == 2048) {
                        LogUtil.d("flag3");
                        preferences.edit().putBoolean("flag3", true).commit();
                    }
                    //show float
                    if (bflag > -1 && (bflag & (1 << 9)) == 512) {
                        LogUtil.d("showFloatView:" + true);
                        preferences.edit().putString("showFloatView", "true").commit();
                        setCache("showFloat@ML", "true");
                    } else {
                        LogUtil.d("showFloatView:" + false);
                        preferences.edit().putString("showFloatView", "").commit();
                        setCache("showFloat@ML", "false");
                    }


                    if (bflag > -1 && (bflag & (1 << 6)) == 64) {
                        Log.d(logTag, "litmit fast register");
                        MLSDK.getInstance().setCache("litmitFastRegister", "true");
                    } else {
                        MLSDK.getInstance().setCache("litmitFastRegister", "false");
                    }
                    LogUtil.d("LOAD CONFIG suc");
                    // The whole response text is passed to the game as the init result's
                    // extension, so the game can read fields this method does not parse.
                    final MLInitResult initResult = new MLInitResult();
                    //设置扩展数据
                    initResult.setExtension(result);
                    getInstance().onInitResult(initResult);
                } else if (resultCode == 301) {
                    // A 301 result goes through the handler as message 30, which shows the
                    // download dialog for the returned URL.
                    JSONObject object_data = object.getJSONObject("data");
                    String str_url = object_data.optString("url");
                    sendMessage(30, str_url);
                } else {
                    // Any result other than 200 or 301 shows the retry dialog with the server's
                    // message and code.
                    String msg = object.optString("msg");
                    LogUtil.d("初始化失败:result =  " + resultCode);
                    sendMessage(32,
                            "init fail：" + msg + " code:" + resultCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
                sendMessage(32, result);
            }
        } else {
            // A null, empty or "null" result, for example from an InitTask exception or an empty
            // URL, shows the retry dialog with no text.
            sendMessage(32, "");
            LogUtil.d("初始化失败：result is null");
        }
    }


    /**
     * mainHandler is assigned where it is declared, so the runOnUiThread branch is a fallback
     * only.
     */
    public void runOnMainThread(Runnable runnable) {
        if (mainHandler != null) {
            mainHandler.post(runnable);
        } else if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Builds the customer-service parameter string, saves it under "hwkfdata" and returns it. When
     * role data with a serverId exists, it also saves the role under the main channel, its child
     * and its grandchild, following the chain postInit set up.
     */
    public String saveKFData() {
        Map<String, String> map = new HashMap<>();
        map.put("gameName", MLSDKTools.getAppName(getContext()));

        map.put("packageName", "androidkf");
        map.put("gameType", "休闲");


        String channelId = "" + MLSDK.getInstance().getCurrChannel();
        if (channelId != null && channelId.length() > 5) {

            // gameId and channelId are added only for channels longer than five digits, where
            // gameId is the first five digits.
            map.put("gameId", channelId.substring(0, 5));
            map.put("channelId", MLSDK.getInstance().getCurrChannel() + "");

        }


        if (userExtraData != null &&
                userExtraData.getMapUserExtraData() != null
                && userExtraData.getMapUserExtraData().get("serverId") != null) {
            String serverId = userExtraData.getMapUserExtraData().get("serverId");
            String serverName = userExtraData.getMapUserExtraData().get("serverName");
            String roleId = userExtraData.getMapUserExtraData().get("roleId");
            String roleName = userExtraData.getMapUserExtraData().get("roleName");
            String roleLevel = userExtraData.getMapUserExtraData().get("roleLevel");
            map.put("serverId", serverId);
            map.put("serverName", serverName);
            map.put("roleId", roleId);
            map.put("roleName", roleName);
            map.put("roleLevel", roleLevel);

            String thirdChannelId = MLSDK.getInstance().getCache("childId@" + MLSDK.getInstance().getCurrChannel());
            saveRoleInfo(getCurrChannel() + "", serverId, serverName, roleId, roleName, roleLevel);


            if (thirdChannelId != null && thirdChannelId.length() > 0) {
                saveRoleInfo(thirdChannelId, serverId, serverName, roleId, roleName, roleLevel);
                String slid = MLSDK.getInstance().getCache("childId@" + thirdChannelId);
                if (slid != null && slid.length() > 0) {
                    saveRoleInfo(slid, serverId, serverName, roleId, roleName, roleLevel);
                }
            }


        }

        // buildParamString also puts accessToken into this map, so the saved string includes it.
        String dataString = buildParamString(map);
        LogUtil.d(dataString);
        preferences.edit().putString("hwkfdata", dataString).commit();

        return dataString;
    }

    public void setAccessToken(String access_token) {
        this.access_token = access_token;
    }

    /**
     * Ignores null and callbacks that are already registered.
     */
    public void setActivityCallback(MLActivityCallback callback) {
        if (!activityCallbacks.contains(callback) && callback != null) {
            activityCallbacks.add(callback);
        }
    }

    public void setBid(String bid) {
        this.Bid = bid;
    }

    /**
     * Does nothing before init sets activity, so values written earlier are lost. commit writes to
     * disk synchronously on the calling thread.
     */
    public void setCache(String strKey, String strValue) {
        if (activity == null) {
            return;
        }
        if (preferences == null) {
            preferences = activity.getSharedPreferences("AccountVists",
                    Context.MODE_PRIVATE);

        }

        preferences.edit().putString(strKey, strValue).commit();

    }

    /**
     * Ignores null and listeners that are already registered; listeners are never removed.
     */
    public void setSDKListener(MelreDorListener listener) {
        if (!gameListeners.contains(listener) && listener != null) {
            gameListeners.add(listener);
        }
    }

    public void setServerCallBack(ICallBack callBack) {
        if (!serverCallBacks.contains(callBack) && callBack != null) {
            serverCallBacks.add(callBack);
        }
    }

    /**
     * Posted to the main thread, so it can be called from any thread. Nothing is shown while
     * activity is null.
     */
    public void showTips(String message) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * 是否跳过权限申请
     * true 跳过
     *
     * @return
     */
    public boolean skipRequestPermission() {
        // Returns true, meaning skip, when the parameter is absent, so the permission request in
        // init happens only when the parameter is present and false.
        if (sdkParams == null || !sdkParams.contains("ML_skipRequestPermission")) {
            return true;
        }
        return sdkParams.getBoolean("ML_skipRequestPermission");
    }

    /**
     * Sends the game's role events. The event name is required. "kf" and "forum" open the
     * customer-service screen and stop there, and every other event is posted through
     * ExtraDataTask. For upgrade, enterGame and createRole the role data is also kept, and the
     * last two can start pinging.
     */
    public void submitExtraData(MLUserExtraData data) {
        Map<String, String> prepareData = data.getMapUserExtraData();

        String eventName = prepareData.get("eventName");
        Log.d("MLSDK", "MLUserExtraData:" + data);

        if (eventName == null || eventName.length() == 0) {
            return;
        }

        if (eventName.equals("kf") || eventName.equals("forum")) {

            Intent intent = new Intent();


            String channelId = Integer.toString(MLSDK.getInstance()
                    .getCurrChannel());
            // Channels of two digits or fewer skip the channel-type check, so "forum" is allowed
            // for them.
            if (TextUtils.isEmpty(channelId) || channelId.length() <= 2) {
            } else {
                String chType = channelId.substring(channelId.length() - 2);
                if (eventName.equals("forum")) {
                    // "forum" opens only for channel suffixes 02, 36, 34, 61 and 35. For other
                    // channels the event is dropped without being sent.
                    if (!"02".equals(chType)
                            && !"36".equals(chType)
                            && !"34".equals(chType)
                            && !"61".equals(chType)
                            && !"35".equals(chType)) {
                        return;
                    }
                }
            }

            // buildParamString adds accessToken to the caller's map, and the eventName entry stays
            // in the map but is left out of the URL string.
            String paramString = buildParamString(prepareData);
            LogUtil.d("debug:" + paramString);
            intent.putExtra("extContentUrl", paramString);

            intent.setClass(getContext(),
                    CustomerServiceActivity.class);
            intent.putExtra("type", eventName);

            getContext().startActivity(intent);
            return;
        } else if (eventName.equals("hwkf")) {
        }

        // "hwkf" falls through to here and is sent like any other event.
        if (eventName != null && eventName.length() > 0) {
            ExtraDataTask task = new ExtraDataTask();

            try {
                task.executeOnExecutor(executor, data);

            } catch (Exception e) {
                LogUtil.d("submitExtraData fail:" + e.getMessage());
            }
            // The posted task and the stored reference share the same map, and ExtraDataTask adds
            // accessToken to that map on its worker thread.
            if (eventName.equals("upgrade")) {
                userExtraData = data;
                saveKFData();
            } else if (eventName.equals("enterGame") ||
                    eventName.equals("createRole")) {
                userExtraData = data;
                saveKFData();
                String roleId = prepareData.get("roleId");
                // Pinging starts only when roleId is non-empty, and only if no timer exists yet;
                // the first PingTask reply then schedules the loop through http_Ping.
                if (roleId != null && roleId.length() > 0) {

                    preferences.edit().putString("serverId", prepareData.get("serverId")).commit();

                    preferences.edit().putString("roleId", prepareData.get("roleId")).commit();
                    // Because this return is inside the role branch, it skips nothing after the
                    // if-chain; it only prevents a second PingTask when one is already scheduled.
                    if (pingTimer != null) {
                        return;
                    }
                    PingTask pingTask = new PingTask();
                    pingTask.executeOnExecutor(executor, "");
                }
            }
        }

    }

    //init////////////////////////////////////////////////////////////////////////////////////////

    public void getOAID(com.melredor.sdk.impl.ICallBack call) {
        // A stored value, including the "" left by a failed lookup, is returned at once. Otherwise
        // the lookup is retried on the handler after 500 ms.
        String oaid = preferences.getString("oaid", null);
        this.oaid = oaid;

        if (oaid != null) {

            call.onResponse(oaid);
            return;

        }
        // Runs on the main looper, so the callback, and with it the InitTask launch, happens on
        // the main thread.
        handler.postDelayed(() -> fetchOAID(call), 500);
    }

    public String oaid = null;
    /**
     * Counts failed lookups and is never reset, so the three-attempt limit applies across the
     * whole process.
     */
    public int oaidRetryCount;

    /**
     * 读取OAID，为空时最多重试3次
     */
    private void fetchOAID(com.melredor.sdk.impl.ICallBack call) {
        // On the first call, failures raise the count to 1 and 2 and retry each time; the third
        // failure reports "" and stores "". This bounds the wait at roughly three 500 ms delays.
        this.oaid = PhoneIUtils.getMsaId();
        if (!StringUtils.isNullorEmpty(this.oaid)) {
            call.onResponse(oaid);
            preferences.edit().putString("oaid", this.oaid).commit();
        } else {
            oaidRetryCount++;
            if (oaidRetryCount < 3) {
                getOAID(call);
            } else {
                call.onResponse("");
                preferences.edit().putString("oaid", "").commit();
            }
        }


    }


    /**
     * Routes a code and text to the main-thread handler, which chooses the dialog or the field
     * update.
     */
    public final void sendMessage(int code, String msg) {
        Message message = new Message();
        message.what = code;
        message.obj = msg;

        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    public final void setAdId(String str) {
        adId = str;
    }

    /**
     * Does nothing when an advertising ID is already known. Otherwise the blocking lookup runs on
     * a new thread, and a failure stores "".
     */
    public final void fetchAdId() {
        if (adId != null && adId.length() > 0) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // 异步获取广告标识符
                try {
                    AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                    adId = adInfo.getId();
                } catch (Exception e) {
                    adId = "";
                }
                // Message 33 stores the same value again through setAdId on the main thread.
                sendMessage(33, adId);
            }
        }).start();
    }

    /**
     * The runnable is created once and reused. Each run starts a PingTask and reposts itself with
     * the current pingInterval, so a new interval applies from the next cycle. delay is the wait
     * in ms before the first run. This is called from a Timer thread; posting to mainHandler moves
     * the work to the main thread.
     */
    public final void startPing(long delay) {

        if (pingRunnable == null) {
            pingRunnable = new Runnable() {
                @Override
                public void run() {
                    PingTask pingTask = new PingTask();
                    pingTask.executeOnExecutor(executor, "");
                    mainHandler.postDelayed(this, pingInterval);
                }
            };

        }
        mainHandler.postDelayed(pingRunnable, delay);
    }

    /**
     * Writes five cache keys, each with the channel ID appended after "@", for example
     * "roleInfo.roleId@12345602".
     */
    public final void saveRoleInfo(String channelId, String serverId,
                              String serverName, String roleId, String roleName, String roleLevel) {
        setCache("roleInfo.serverId@" + channelId, serverId);
        setCache("roleInfo.serverName@" + channelId, serverName);
        setCache("roleInfo.roleId@" + channelId, roleId);
        setCache("roleInfo.roleName@" + channelId, roleName);
        setCache("roleInfo.roleLevel@" + channelId, roleLevel);
    }


    /**
     * Loaded from the "isExcuteAskPermission" preference during init.
     */
    public boolean permissionAsked;


    /**
     * Sends the init request with the device and channel headers and hands the reply to postInit
     * on the main thread.
     */
    public class InitTask extends AsyncTask<Void, Void, String> {
        @Override
        public String doInBackground(Void... arg0) {
            try {

                String returnFromHttp = "";

                String url = MLSDK.getInstance().getMainURL();
                // An empty main URL returns "" without a request, and postInit then shows the
                // failure dialog.
                if (url.equals("")) {
                    Log.e("SDK : ", "url is null");

                    return "";
                } else {

                    Map<String, String> params = new HashMap<String, String>();

                    String channel = Integer.toString(MLSDK.getInstance().getCurrChannel());

                    params.put("channelId", channel);

                    Map<String, String> headerAttrs = new HashMap<String, String>();
                    // Channel type from the last two digits. Suffix 33, or an overseas build, adds
                    // the advertising-ID header. A channel with fewer than two digits throws; that
                    // exception is caught below and ends in a null result.
                    int ichannel = getInstance().getCurrChannel();
                    String chStr = Integer.toString(ichannel);
                    String chType = chStr.substring(chStr.length() - 2, chStr.length());
                    int mChannel = Integer.valueOf(chType).intValue();
                    if (mChannel == 33 || MLSDK.getInstance().isOverseasChannel()) {
                        headerAttrs.put("X-App-AdvId", MLSDK.getInstance()
                                .getAdVertisingID(activity));
                    }


                    Log.d(logTag, "OAID:" + getOAID());

                    headerAttrs.put("X-App-AndroidId", MLSDKTools.getAndroidID(activity));
                    headerAttrs.put("X-App-MAC", MLSDKTools.getMac());

                    String model = android.os.Build.BRAND + " " + android.os.Build.MODEL;
                    headerAttrs.put("X-App-DeviceModel", model);

                    Log.d(logTag, "BID:" + getCurrChannelBid());
                    headerAttrs.put("X-App-PackId", getInstance().getCurrChannelBid());
                    headerAttrs.put("X-App-OS", "Android");
                    headerAttrs.put("X-App-Vists", getVists() + "");
                    headerAttrs.put("X-App-OSVersion",
                            android.os.Build.VERSION.RELEASE);
                    headerAttrs.put("X-App-NetType",
                            MLSDKTools.GetNetworkType(activity));

                    headerAttrs.put("X-App-BId",
                            MLSDKTools.getPackageName(activity));

                    headerAttrs.put("X-App-ZoneName", ZoneTimeUtils.getTimeZoneName());
                    headerAttrs.put("X-App-ZoneId", ZoneTimeUtils.getTimeZoneID());


                    // Recorded just before X-App-Time, so the offset postInit computes covers the
                    // request's round trip as well.
                    request_time = System.currentTimeMillis();

                    headerAttrs.put("X-App-Time", Long.toString(System
                            .currentTimeMillis()));

                    // getOAID may return null below API 24, so the header value can be null.
                    headerAttrs.put("X-App-OAID", getOAID());

                    headerAttrs.put("X-App-DeviceId", getImei(activity));

                    headerAttrs.put("X-App-IMEI", getImei(activity));

                    // The signature is computed over the body and every header put so far, using
                    // the app key. Any header added after this call is not in the map when Sign
                    // runs.
                    headerAttrs.put(
                            "X-App-Sign",
                            MLHttpUtils.Sign(params, headerAttrs, getInstance()
                                    .getAppKey()));


                    // Posts to url + "/v2/Init" with the channelId body.
                    returnFromHttp = MLHttpUtils.sendPost(url + "/v2/Init",
                            params, headerAttrs);
                    LogUtil.d(returnFromHttp);

                    return returnFromHttp;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Exceptions produce null, which postInit treats the same as an empty reply.
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            postInit(result);

        }
    }

    //login//////////////////////////////////////////////////////////////////////////


    public class LoginTask extends AsyncTask<Map<String, String>, Void, MelreDorToken> {
        /**
         * Set in the background when the parameters carry isNewMode "true". onPostExecute reads it
         * to choose between onVerifyResult and handleLoginToken.
         */
        public boolean newMode = false;

        @Override
        public MelreDorToken doInBackground(Map<String, String>... paramses) {
            Map<String, String> params = paramses[0];

            if ("true".equals(params.get("isNewMode"))) {
                newMode = true;
            }


            // Verification runs off the main thread, and the token it returns decides everything
            // in onPostExecute.
            return MelreDorVerify.auth(params);
        }

        @Override
        public void onPreExecute() {

            // onPreExecute already runs on the main thread, so this post only delays showing the
            // dialog to a later message.
            MLSDK.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    String loadingText;


                    try {
                        // The text is looked up by resource name. If it is missing, an English or
                        // Chinese default is chosen from the locale's language.
                        loadingText = activity.getResources().getString(ResourceHelper.getIdentifier(activity, "R" +
                                ".string.ml_login_verify"));
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();

                        String language = activity.getResources().getConfiguration().locale.getLanguage();
                        Log.e("MLSDK", "language :" + language);
                        if (language.endsWith("en")) {
                            loadingText = "login_verify";
                        } else {
                            loadingText = "登陆验证中";
                        }
                    }

                    if (!MLSDK.getInstance().getContext().isFinishing()) {
                        // The dialog is created once and reused by later tasks. It keeps the
                        // context of the activity that showed it, until onDestroy drops it.
                        if (loadingDialog == null) {
                            loadingDialog = LoadingDialog.createLoadingDialog(MLSDK.getInstance().getContext(),
                                    loadingText);
                        }
                        if (!loadingDialog.isShowing()) {
                            loadingDialog.show();
                        }
                    }

                }
            });
        }

        @Override
        public void onPostExecute(MelreDorToken ml_token) {
            // The dialog is dismissed only while the current activity is not finishing.
            if (!MLSDK.getInstance().getContext().isFinishing()) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }

            if (newMode) {
                onVerifyResult(ml_token);

                newMode = false;
                return;

            }


            handleLoginToken(ml_token);
        }

    }

    /**
     * Stores the user and token on success and shows the floating ball in every case. A successful
     * login then either goes to real-name verification or reports the login to the game and may
     * prompt for account binding. A failed token gets no further handling here.
     */
    public final void handleLoginToken(MelreDorToken ml_token) {


        if (ml_token.isSuc()) {
            uid = ml_token.getSdkUserID();
            uToken = ml_token;

        }

        // openFloatView decides from cached flags after 2000 ms, so the ball can show even after a
        // failed login.
        openFloatView();


        if (ml_token.isSuc()) {

            int ichannel = getInstance().getCurrChannel();
            String chStr = Integer.toString(ichannel);
            // The last two channel digits choose the phone-binding prompt below; a channel shorter
            // than two digits makes substring throw.
            String chType = chStr.substring(chStr.length() - 2, chStr.length());

            saveKFData();

            //实名认证标志
            if (uToken.getRealNameFlag() == 1) {

                // When the real-name flag is 1, onLoginGame is not called here and the game is not
                // told about the login on this path. With "newSDKLogin" present, an external
                // real-name screen is tried first by class name, and the local one is used if that
                // class is missing.
                if (getSDKParams() != null && getSDKParams().contains("newSDKLogin")) {

                    try {
                        Class<?> forName = Class.forName("com.account.mllibrary.RealNameActivity");
                        Intent intent = new Intent(activity, forName);
                        intent.putExtra("fromActivity", "Login");
                        activity.startActivity(intent);

                    } catch (ClassNotFoundException e) {
                        Intent intent = new Intent(activity, RealNameActivity.class);
                        intent.putExtra("fromActivity", "Login");
                        activity.startActivity(intent);
                    }

                    return;
                }


                Intent intent = new Intent(activity, RealNameActivity.class);
                intent.putExtra("fromActivity", "Login");
                activity.startActivity(intent);

            } else {
                // The game is notified before any binding screen opens, so the login counts even
                // if the user leaves that screen.
                onLoginGame(ml_token);

                //判断是否需要绑定账号
                if (uToken.getBindUserFlag()) {
                    // A server-required binding takes priority over the phone-binding prompt in
                    // the else branch.
                    Intent intent = new Intent(activity, XFCenterActivity.class);
                    intent.putExtra("title", "绑定账号");
                    intent.putExtra("fromActivity", "bindAccount");
                    activity.startActivity(intent);
                } else {

                    int regDays = ml_token.getRegDays();

                    String bindFlag = ml_token.getBindList();


                    // The phone-binding prompt needs all four: no "phone" in the bind list,
                    // channel suffix "02", more than 6 registration days (so 7 or more), and the
                    // first login of the day. A user with regDays 6 is not prompted.
                    if ((bindFlag == null || !bindFlag.contains("phone"))
                            && chType.equals("02") && regDays > 6 &&
                            DailyUtils.isDayOfLoginFirst(activity)) {

                        //未绑定手机号时引导绑定
                        Intent intent = new Intent(activity, XFCenterActivity.class);
                        intent.putExtra("title", "绑定账号");
                        intent.putExtra("fromActivity", "bindAccount");

                        activity.startActivity(intent);

                    }
                }
            }
        }
    }
    //ping//////////////////////////////////////////////////////////////////////
    public class PingTask extends AsyncTask<String, Void, String> {

        /**
         * Returns "" without a request while no role data exists. Every failure also becomes "",
         * so http_Ping always receives a string.
         */
        @Override
        public String doInBackground(String... arg0) {
            Log.d("MLSDK", " =================The Ping============ ");
            String returnFromHttp = "";
            try {


                if (userExtraData == null) {
                    return "";
                }

                String url = MLSDK.getInstance().getMainURL();
                // Headers come from MLHttpUtils, and the signature is added below after the body
                // is complete.
                Map<String, String> params = MLHttpUtils.getHeaderParams();


                Map<String, String> body = new HashMap<>();


                String appkey = MLSDK.getInstance().getAppKey();
                String ext_accessToken = getCache("ext_accessToken");
                // With an external SDK and a cached external token, the external URL and app key
                // are used. Otherwise the request goes to the SDK's own main URL with
                // access_token.
                if (ThirdGetParamsTool.isContainExtSdk() && ext_accessToken != null && ext_accessToken.length() > 0) {
                    url = ThirdGetParamsTool.getExtMainUrl();
                    appkey = ThirdGetParamsTool.getExtAppkey();
                    body.put("accessToken", ext_accessToken);
                    Log.d(logTag, "ext_accessToken: set");

                } else {
                    body.put("accessToken", getAccessToken());

                }


                url = url.replace("://", "://gd");

                body.put("roleId", userExtraData.getMapUserExtraData().get("roleId"));

                String currentAge = getCache("age");

                // An unset age is sent as "-1".
                currentAge = currentAge.equals("") ? "-1" : currentAge;

                body.put("age", currentAge);
                body.put("roleName", userExtraData.getMapUserExtraData().get("roleName"));
                body.put("serverId", userExtraData.getMapUserExtraData().get("serverId"));
                body.put("serverName", userExtraData.getMapUserExtraData().get("serverName"));
                // Signs the finished body with the chosen app key, so the external path uses the
                // external key.
                params.put("X-App-Sign", MLHttpUtils.Sign(body, params, appkey));
                returnFromHttp = MLHttpUtils.sendPost(url + "/gameEvent/Ping", body, params);
                if (returnFromHttp == null) {
                    returnFromHttp = "";
                }
                return returnFromHttp;
            } catch (Exception e) {
                return "";
            }
        }

        @Override
        public void onPostExecute(String result) {
            // Runs on the main thread, and every result, including "", goes through http_Ping,
            // which keeps the ping loop scheduled.
            http_Ping(result);

        }
    }
    //submitExtraData////////////////////////////////////////////////////////////////////////

    public class ExtraDataTask extends AsyncTask<MLUserExtraData, Void, String> {
        /**
         * Posts one event to the "gd" host at "/gameEvent/" plus the event name, for example
         * "/gameEvent/enterGame". The reply is only logged; no onPostExecute handles it.
         */
        @Override
        public String doInBackground(MLUserExtraData... datas) {
            try {
                String returnFromHttp = "";
                String url = MLSDK.getInstance().getMainURL();


                if (url == null || url.equals("")) {
                    Log.e(logTag, "url is null");
                    return "";
                }
                // The same host rewrite as PingTask, applied after the empty-URL check.
                url = url.replace("://", "://gd");


                if (datas[0].getMapUserExtraData() != null && datas[0].getMapUserExtraData().size() > 0) {
                    try {
                        Map<String, String> params = datas[0].getMapUserExtraData();

                        LogUtil.d("提交数据ing...." + params.get("roleId"));

                        String event = params.get("eventName");

                        // Adds the token into the caller's role map, so the map stored in
                        // userExtraData and used by saveKFData carries it too.
                        params.put("accessToken", MLSDK.getInstance().getAccessToken());
                        Map<String, String> headers = MLHttpUtils.getHeaderParams();
                        // The signature covers the full map, including accessToken and eventName,
                        // together with the default headers.
                        headers.put("X-App-Sign", MLHttpUtils.Sign(params, headers, MLSDK.getInstance().getAppKey()));


                        returnFromHttp = MLHttpUtils.sendPost(url + "/gameEvent/" + event,
                                params, headers);


                        Log.d(logTag, "subData:" + returnFromHttp);

                        return returnFromHttp;
                    } catch (Exception e) {
                        LogUtil.d("Exception:" + e.getMessage());
                        return "";
                    }
                }


            } catch (Exception e) {
                return "";
            }
            return "";


        }
    }

    public final void onVerifyResult(MelreDorToken token) {
    }

}
