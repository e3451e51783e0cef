/*
 * Connects the host SDK (MLSDK) to an account and payment library and, when configured, to the
 * AppLog analytics SDK. initSDK must run first: it reads the SDK parameters, turns on AppLog
 * reporting when a channel key is present and moves state to StateInited, which login() requires.
 * After a payment, checkOrder polls the server on a worker thread and passes paid results to
 * payResultHandler on the main thread. There dealPayResult decides whether to report the purchase
 * at once, after a cumulative-charge query or after a deduction query. loginResponse records the
 * registration day and starts a delayed, repeating ping through mainThreadHandler.
 */
package com.melredor.sdk.solnomex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.GameReportHelper;
import com.bytedance.applog.ILogger;
import com.bytedance.applog.IOaidObserver;
import com.bytedance.applog.InitConfig;
import com.solnomex.account.MelreDor;
import com.solnomex.account.OnLoginListener;
import com.melredor.MelreDorPay;
import com.melredor.sdk.MLActivityCallbackAdapter;
import com.melredor.sdk.MLPayParams;
import com.melredor.sdk.MLRealNameInfoListener;
import com.melredor.sdk.MLSDK;
import com.melredor.sdk.MLSDKParams;
import com.melredor.sdk.MLUserExtraData;
import com.melredor.sdk.utils.MLHttpUtils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ManweiSDK {

    /**
     * Lazily created singleton; every caller, ManweiUser included, shares this state.
     */
    private static ManweiSDK instance = null;
    private Activity context;
    public static String channelUserId;

    private Handler mainThreadHandler;
    private SDKState state = SDKState.StateDefault;
    private SharedPreferences preferences;
    private String TAG = "ManweiSDK";

    //头条上报数据
    private IOaidObserver.Oaid oaid;
    /**
     * Set by initSDK when the TouTiao_channle parameter is non-empty. It gates the AppLog
     * lifecycle calls, registration reporting, order polling and the last purchase-report branch
     * of dealPayResult.
     */
    public static boolean isContainTouTiao = false;
    public Runnable timeRunnable;
    private Timer timer;
    /**
     * Interval in milliseconds between pings once setRequest has started them: 40 * 1000 = 40 s.
     */
    public static long nextPing = 40 * 1000;
    /**
     * When true, dealPayResult still sends the paySuc report but skips every purchase report;
     * initSDK resets it to false.
     */
    public static boolean isServicePayReport = false;
    /**
     * Latest parsed payment, kept so the asynchronous charge and deduction callbacks can report it
     * after their queries return.
     */
    private JSONObject lastPayData;
    public static Map<String, String> extCache = new HashMap();
    /**
     * Message code used by the order-polling thread to pass a paid result to payResultHandler.
     */
    private final int PAY_FINISH = 100100;
    private Map<String, String> pingParams = new HashMap();
    /**
     * Orders still being polled: checkOrder adds them on the caller's thread, and the polling
     * thread reads and removes them.
     */
    private List<OrderFind> pendingOrders = new ArrayList<>();


    //查询订单回调处理
    public Handler payResultHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PAY_FINISH:
                    dealPayResult(msg.obj.toString());
                    break;
            }
        }
    };
    /**
     * Order matters: isInited and isLogined compare ordinals, so a new state must sit at the
     * position matching how far it has progressed.
     */
    public enum SDKState {
        StateDefault,
        StateIniting,
        StateInited,
        StateLogin,
        StateLogined
    }

    private ManweiSDK() {

    }

    public static ManweiSDK getInstance() {
        if(instance == null){
            instance = new ManweiSDK();
        }
        return instance;
    }

    /**
     * Builds the common fields and hands the map to LogTask on the thread pool. Any exception is
     * printed and the event is dropped.
     */
    private void logEvent(String event, JSONObject js) {
        try {
            Map<String, String> map = new HashMap<>();
            map.put("channelId", "" + MLSDK.getInstance().getCurrChannel());
            String bid = MLSDK.getInstance().getCurrChannelBid();
            // packId is the bid after its first underscore, so "game_42" gives "42". A bid with no
            // underscore is kept whole, because indexOf returns -1 and substring starts at 0.
            String packId = bid != null ? bid.substring(bid.indexOf("_") + 1) : bid;
            map.put("imei", MLSDK.getInstance().getImei(MLSDK.getInstance().getContext()));
            map.put("packId", packId);
            if (event.equals("logPay")) {
                map.put("eventName", "logPay");
                map.put("productName", js.optString("productName"));
                map.put("productId", js.optString("productId"));
                // Integer division turns cents into whole units and drops the remainder: 650
                // becomes "6".
                map.put("amount", "" + js.optInt("amount") / 100);
            } else if (event.equals("logRegister")) {
                // Register events carry only the common fields, which is why the caller can pass a
                // null js here.
                map.put("eventName", "logRegister");

            }
            new LogTask(MLSDK.getInstance().getContext(), map).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Reports a purchase to AppLog and then to LogTask. js must not be null, and its amount is
     * read as cents and truncated to whole units.
     */
    public void reportPay(JSONObject js) {
        Log.d(TAG, "ReportPay:" + js.optInt("amount"));
        GameReportHelper.onEventPurchase("gift", js.optString("productName"), js.optString("productId"), 1, "wechat", "¥", true, js.optInt("amount") / 100);

        logEvent("logPay", js);
    }

    /**
     * True in StateInited and in every later state.
     */
    public boolean isInited() {
        return (this.state.ordinal() >= SDKState.StateInited.ordinal());
    }

    public boolean isLogined() {
        return (this.state.ordinal() >= SDKState.StateLogined.ordinal());
    }

    /**
     * params is not read; the private overload reads the SDK parameters from MLSDK again.
     */
    public void initSDK(Activity context, MLSDKParams params) {
        this.initSDK(context);
    }

    /**
     * Stores the activity and the preferences that later calls read, so it must run before login,
     * loginResponse or dealPayResult.
     */
    private void initSDK(final Activity context) {
        this.context = context;
        preferences = context.getSharedPreferences("AccountVists", Context.MODE_PRIVATE);
        // The lifecycle callbacks forward pause and resume to AppLog. On destroy they stop the
        // ping runnable and the pending start timer.
        MLSDK.getInstance().setActivityCallback(new MLActivityCallbackAdapter() {
            @Override
            public void onPause() {
                Log.d(TAG, "onPause.....");
                if (isContainTouTiao) {
                    AppLog.onPause(MLSDK.getInstance().getContext());
                }
            }

            @Override
            public void onResume() {
                Log.d(TAG, "onResume.....");
                if (isContainTouTiao) {
                    AppLog.onResume(MLSDK.getInstance().getContext());
                }
            }

            @Override
            public void onDestroy() {
                if (isContainTouTiao) {
                    if (timeRunnable != null) {
                        mainThreadHandler.removeCallbacks(timeRunnable);
                    }
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                }
            }
        });
        try {
            MLSDKParams sdkParams = MLSDK.getInstance().getSDKParams();
            // AppLog is set up only when the channel key exists and is non-empty; otherwise every
            // AppLog-dependent path stays off.
            if (sdkParams != null && sdkParams.contains("TouTiao_channle") && sdkParams.getString("TouTiao_channle").length() > 0) {
                isContainTouTiao = true;
                // Re-reads the game name's bytes from ISO-8859-1 as UTF-8; the result is only
                // logged.
                String gameName = new String((sdkParams.getString("TouTiao_gameName")).getBytes("ISO-8859-1"), "utf-8");
                String channle = sdkParams.getString("TouTiao_channle");
                int appid = sdkParams.getInt("TouTiao_appid");
                Log.d(TAG, "gameName:" + gameName + "   channle:" + channle + " appid:" + appid);
                InitConfig config = new InitConfig(Integer.toString(appid), channle);
                config.setUriConfig(0);
                config.setLogger(new ILogger() {
                    @Override
                    public void log(String s, Throwable throwable) {
                        Log.d("TeaLog1.0", "message:" + s);
                    }
                });
                config.setEnablePlay(true);
                config.setAutoStart(true);
                AppLog.init(MLSDK.getInstance().getApplication(), config);

            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Created before the state change, because the lifecycle callback, loginResponse and
        // setRequest all post to it.
        this.mainThreadHandler = new Handler(Looper.getMainLooper());
        isServicePayReport = false;
        this.state = SDKState.StateInited;
        // Reports init success to the host; login() relies on the StateInited set just above.
        MLSDK.getInstance().onResult(1, "init success");
    }

    private void setOaid() {
        AppLog.setOaidObserver(new IOaidObserver() {
            @Override
            public void onOaidLoaded(final Oaid oaid) {
                ManweiSDK.this.oaid = oaid;
                Log.e(TAG, "odid" + oaid.id);
            }
        });
    }

    public void login() {
        // If init has not run, this only runs initSDK and returns, so the caller must call login
        // again. A session that is already logged in returns with no callback.
        if (!this.isInited()) {
            this.initSDK(context);
            return;
        }
        if (this.isLogined()) {
            return;
        }
        // State is set before the key check, so a null public key leaves StateLogin with no result
        // reported.
        this.state = SDKState.StateLogin;
        if (MLSDK.getInstance().getPublicKey() == null)
            return;
        MelreDor.Login(this.context, new OnLoginListener() {

            @Override
            public void onFailure(int errorCode) {
                // State stays StateLogin on failure; a retry still proceeds, because only
                // StateLogined makes login() return early.
                MLSDK.getInstance().onResult(5, "Login fail");
            }

            @Override
            public void onSuccess(JSONObject json) {
                try {
                    String loginType = json.optString("loginType");
                    Map<String, String> data = new HashMap<String, String>();
                    // A weixin login forwards the code and the solnomex value. Any other type needs
                    // userToken. If userToken is missing, getString throws, no result is sent and
                    // state stays StateLogin.
                    if (loginType != null && loginType.equals("weixin")) {
                        data.put("code", json.optString("code"));
                        data.put("solnomex", json.optString("solnomex"));
                    } else {
                        data.put("userToken", json.getString("userToken"));
                        data.put("solnomex", "solnomex");
                    }
                    // Reports success before forwarding the credentials map, and only then marks
                    // the session as logged in.
                    MLSDK.getInstance().onResult(4, "Login success");
                    MLSDK.getInstance().onLoginResult(data);
                    state = SDKState.StateLogined;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void loginResponse(String res) {
        // userId becomes channelUserId, which later keys the cumulative-charge preference. A parse
        // error is printed and nothing else changes.
        try {
            JSONObject jsonData = new JSONObject(res);
            int registered = jsonData.optInt("regFlag");
            channelUserId = jsonData.optString("userId");
            Log.d("MLSDK", "Register:" + registered);
            if (isContainTouTiao) {
                if (registered == 1) {//注册成功，记录注册日期
                    // Stores today as a yyyyMMdd integer; dealPayResult reports purchases through
                    // the deduction path only on this day.
                    int registerTime = getCurDayDate(System.currentTimeMillis());
                    preferences.edit().putInt("registerTime", registerTime).commit();
                    AppLog.setUserUniqueID(channelUserId);//先初始化userunique再上传数据
                    GameReportHelper.onEventRegister("phone", true);
                    logEvent("logRegister", null);
                }
                // Clears any ping and pending timer from an earlier login, so repeated logins
                // leave only one schedule.
                if (timeRunnable != null) {
                    mainThreadHandler.removeCallbacks(timeRunnable);
                }
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                // After 3 minutes the Timer thread calls setRequest(0), which posts the first ping
                // to the main handler with no delay.
                TimerTask task = new TimerTask() {
                    public void run() {
                        setRequest(0);
                    }
                };
                timer = new Timer();
                long delay = 3 * 60 * 1000;
                timer.schedule(task, delay);//毫秒数
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void checkOrder(final MLPayParams payParams) {
        Log.d(TAG, "checkOrder");
        // Does nothing when AppLog reporting is off.
        if (!isContainTouTiao) {
            return;
        }
        Log.d(TAG, "checkOrder start payReport");
        String orderId = payParams.getOrderID();
        OrderFind orderFind = new OrderFind(orderId);
        pendingOrders.add(orderFind);
        // A polling thread starts only when the list grows from empty to one entry; later orders
        // join the running thread's loop.
        if (pendingOrders.size() == 1) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Waits 25 s before the first query, then waits 20 s between passes.
                        Thread.sleep(25000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    while (true) {
                        for (int i = 0; i < pendingOrders.size(); i++) {
                            OrderFind orderFind = pendingOrders.get(i);
                            // The count goes up before each query, so it records how many attempts
                            // were made.
                            orderFind.setCount(orderFind.getCount() + 1);

                            Map<String, String> params = new HashMap();
                            params.put("orderId", orderFind.getOrderId());
                            params.put("channelId", "" + MLSDK.getInstance().getCurrChannel());
                            Map headers = MLHttpUtils.getHeaderParams();
                            // Signs the order and channel parameters together with the headers and
                            // app key; the signature travels in the X-App-Sign header.
                            String sign = MLHttpUtils.Sign(params, headers, MLSDK.getInstance().getAppKey());
                            headers.put("X-App-Sign", sign);
                            // Blocking POST to the checkorder endpoint, made on this polling
                            // thread.
                            String result = MLHttpUtils.sendPost(MLSDK.getInstance().getMainURL() + "/payment/pay/checkorder", params, headers);
                            Log.d("sdf", "result:" + result);
                            if (result != null) {
                                try {
                                    JSONObject jsonData = new JSONObject(result);
                                    // A result of 200 means paid: the order leaves the list and
                                    // the raw response goes to the main thread.
                                    if (jsonData.optInt("result") == 200) {
                                        pendingOrders.remove(i);
                                        // Stepping i back stops the element that moved into slot i
                                        // from being skipped.
                                        i--;
                                        // Hands the paid result to the main thread through
                                        // payResultHandler.
                                        Message message = new Message();
                                        message.what = PAY_FINISH;
                                        message.obj = result;
                                        if (payResultHandler != null) {
                                            payResultHandler.sendMessage(message);
                                        }
                                    }
                                } catch (JSONException e) {

                                }
                            }
                        }

                        // Drops an order after 25 attempts. The first query comes at 25 s and the
                        // 25th at 25 + 24 × 20 = 505 s, plus request time.
                        for (int i = 0; i < pendingOrders.size(); i++) {
                            if (pendingOrders.get(i).getCount() == 25) {
                                pendingOrders.remove(i);
                                i--;
                            }
                        }
                        // The thread ends once the list is empty; the next checkOrder then starts
                        // a new one.
                        if (pendingOrders.size() == 0) {
                            break;
                        }
                        try {
                            Thread.sleep(20000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }).start();
        }
    }

    public void submitExtraData(MLUserExtraData userExtraData) {
        Log.d(TAG, "submitExtraData");
        // Only logs the values and sends nothing. An empty or null server name takes the map
        // branch.
        if (userExtraData.getServerName() == null || userExtraData.getServerName().length() < 1) {//进入游戏
            Map<String, String> mapUserExtraData = userExtraData.getMapUserExtraData();
            String eventName = mapUserExtraData.get("eventName");
            String serServerId = mapUserExtraData.get("serverId");
            String roleId = mapUserExtraData.get("roleId");
            Log.d(TAG, "eventName:" + eventName);
            Log.d(TAG, "serviceId:" + serServerId);
            Log.d(TAG, "roleId:" + roleId);
        } else {//进入服务器
            String serverName = userExtraData.getServerName();
            Log.d(TAG, "serverName:" + serverName);
        }
    }

    public void logout(int mode) {
        // Only mode 1 acts: it returns state to StateInited, so the next login() starts a fresh
        // login, and then tells the host.
        if (mode == 1) {
            this.state = SDKState.StateInited;
            MLSDK.getInstance().onLogout();
        }
    }

    public void exit() {
        //调起退出前提示用户界面
        MLSDK.getInstance().runOnMainThread(new Runnable() {

            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MLSDK.getInstance().getContext());
                builder.setTitle("退出框");
                builder.setMessage("确认退出？");
                builder.setCancelable(true);

                builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setNeutralButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        JSONObject exitEvent = new JSONObject();
                        try {
                            exitEvent.put("eventName", "exit");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        MLSDK.getInstance().onCustomData(exitEvent.toString());
                        MLSDK.getInstance().getContext().finish();
                        System.exit(0);
                    }
                });

                builder.create().show();
            }
        });
    }

    public void toChannelPayExt(Activity act, MLPayParams payParams, Map<String, String> extra) {
        // Passes the activity, order parameters and extras to the payment library unchanged.
        MelreDorPay.getInstance().toGetOrder(act, payParams, extra);
    }

    public void realNameRegister(MLRealNameInfoListener listener) {
        // A null listener is logged and ignored; otherwise the listener is told real-name
        // verification passed, with the value 17.
        if (listener == null) {
            Log.e(TAG, "realNameRegister fail:listener is null");
            return;
        }
        listener.onRealNameResult(true, 17);
    }

//--------------------------------------SDK调用-------------------------------------------------


    private void dealPayResult(String result) {
        // The checkorder response nests a JSON string inside data.data, which is parsed a second
        // time. The paySuc report then goes out, and the bid selects the purchase-report path.
        try {
            JSONObject jsonData = new JSONObject(result);
            JSONObject dataObj = jsonData.getJSONObject("data");
            result = dataObj.getString("data");
            jsonData = new JSONObject(result);
            this.lastPayData = jsonData;
            // registerTime is 0 when no registration was stored, so it never equals today's date
            // value.
            final int registerTime = preferences.getInt("registerTime", 0);
            int curDate = getCurDayDate(System.currentTimeMillis());
            HttpReportTask reportTask = new HttpReportTask();
            String amount = jsonData.optString("amount");
            Map<String, String> reportSave = new HashMap<String, String>();
            reportSave.put("cmd", "paySuc");
            reportSave.put("amount", amount);
            reportSave.put("orderId", jsonData.optString("orderId"));
            Log.e(TAG, "orderId11:" + jsonData.optString("orderId"));
            // paySuc goes out for every paid order, before the isServicePayReport check.
            reportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reportSave);

            if (isServicePayReport) {
                return;
            }
            String bid = MLSDK.getInstance().getBid();
            // Compares the locally stored total for channelUserId with the limit parsed from the
            // bid. Below the limit, the server total is fetched and dealChargeData decides.
            if (bid != null && bid.contains("_sbxg")) {//累充上报
                int cumulativeCharge = preferences.getInt(channelUserId, 0);
                int limitPrice = getCumulativeChargeLimit(MLSDK.getInstance().getBid());
                Log.d(TAG, "LimitPrice:" + limitPrice);
                if (cumulativeCharge >= limitPrice) {
                    reportPay(jsonData);
                } else {
                    // Handler() binds to the current looper, which is main here because this runs
                    // from payResultHandler. The server total is queried 20 s later.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            new ChargeQuery().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }, 20000);
                }

            } else if (bid != null && bid.contains("_sbhx_")) {//充值上报
                // This branch reports every payment, with no threshold or query.
                reportPay(jsonData);
            } else if (isContainTouTiao) {
                // Only payments on the registration day are reported. A payReport of "" means no
                // deduction answer is cached yet, "true" reports and "false" suppresses reporting.
                if (registerTime == curDate) {
                    String payReport = preferences.getString("payReport", "");
                    Log.d(TAG, "PayReport:" + payReport);
                    if (payReport.equals("true")) {//未被扣量，进行上报
                        reportPay(jsonData);
                    } else if (payReport.equals("")) {
                        new RequestTTReporting().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //查询累充结果处理
    public void dealChargeData(String result) {
        // Returns early on a null response or the listed placeholder strings.
        if (result == null || result == "" || result == "null") {

            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.getInt("result");
            if (code == 200) {
                JSONObject jsonData = jsonObject.getJSONObject("data");
                int charge = jsonData.optInt("Charge");
                // Caches the server total, so later payments compare against it locally without a
                // query.
                preferences.edit().putInt(channelUserId, charge).commit();
                // The limit is parsed from the bid again on each call, so a changed bid changes
                // the threshold.
                int limitPrice = getCumulativeChargeLimit(MLSDK.getInstance().getBid());
                if (charge >= limitPrice) {
                    // Reports this.lastPayData, which is the latest payment held. If another payment
                    // arrived in between, that one is reported.
                    reportPay(this.lastPayData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    //查询扣量结果处理
    public void dealTTData(String result) {
        // Returns early on a null response or the listed placeholder strings.
        if (result == null || result == "" || result == "null") {

            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.getInt("result");
            if (code == 200) {
                JSONObject jsonData = jsonObject.getJSONObject("data");
                // getBoolean throws when IsDeduct is missing; the catch below then leaves
                // payReport unset, so the next same-day payment asks again.
                boolean isDeduct = jsonData.getBoolean("IsDeduct");//true：扣量，false：不扣量

                if (isDeduct) {//被扣量不上报
                    // Caches the answer for later same-day payments: "false" stops all later
                    // reports, while "true" reports now and every time after.
                    preferences.edit().putString("payReport", "false").commit();
                } else {    //不是扣量，上报
                    preferences.edit().putString("payReport", "true").commit();
                    if (this.lastPayData == null) {
                        return;
                    }
                    reportPay(this.lastPayData);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts the access token to the cumulative-data endpoint on the thread pool; onPostExecute
     * then runs dealChargeData on the main thread. A null base URL or a caught exception yields
     * null, which dealChargeData ignores.
     */
    public class ChargeQuery extends AsyncTask<Void, Void, String> {

        /**
         * Private, so only ManweiSDK creates these tasks.
         */
        private ChargeQuery() {
        }

        @Override
        public String doInBackground(Void... voids) {
            try {
                Map<String, String> data = new HashMap();
                data.put("accessToken", MLSDK.getInstance().getAccessToken());
                Map headers = new HashMap();
                String baseUrl = MLSDK.getInstance().getMainURL();
                if (baseUrl == null) {
                    return null;
                }
                String result = MLHttpUtils.sendPost(baseUrl + "/Adm/IData/API/tfuserdata", data, headers);
                Log.d(TAG, result);
                return result;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            dealChargeData(result);
        }
    }

    /**
     * Same threading as ChargeQuery. The response updates the cached payReport flag.
     */
    public class RequestTTReporting extends AsyncTask<Void, Void, String> {

        private RequestTTReporting() {
        }

        @Override
        public String doInBackground(Void... voids) {
            try {
                Map<String, String> data = new HashMap();
                // The bid is sent as the source, so the server answers for this package.
                data.put("source", MLSDK.getInstance().getBid());
                Map headers = new HashMap();
                Log.d(TAG, "doInBackground：" + MLSDK.getInstance().getBid());
                String baseUrl = MLSDK.getInstance().getMainURL();
                if (baseUrl == null) {
                    return null;
                }
                String result = MLHttpUtils.sendPost(baseUrl + "/Adm/IData/GameDeduct/GameDeductAPI", data, headers);
                Log.d(TAG, result);
                return result;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            dealTTData(result);
        }
    }


    /**
     * Creates the repeating runnable once and reuses it. Each run sends pingParams through
     * HttpReportTask and reposts itself nextPing ms later, until removeCallbacks stops it.
     */
    private void setRequest(long delay) {
        if (timeRunnable == null) {
            timeRunnable = new Runnable() {
                @Override
                public void run() {
                    new HttpReportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pingParams);
                    mainThreadHandler.postDelayed(this, nextPing);
                }
            };
        }
        mainThreadHandler.postDelayed(timeRunnable, delay);

    }

    /**
     * Parses the digits after "_sbxg" up to the next underscore: "pkg_sbxg30_a" gives 30. If an
     * underscore follows "_sbxg" at once, or parsing fails (for example, no later underscore), the
     * limit is 1.
     */
    private int getCumulativeChargeLimit(String bid) {
        String chargePrice = "";
        int price = 1;
        try {
            int start = bid.indexOf("_sbxg");
            chargePrice = bid.substring(start + 5);
            if (!chargePrice.startsWith("_")) {
                int end = chargePrice.indexOf("_");
                chargePrice = chargePrice.substring(0, end);
                price = Integer.valueOf(chargePrice);
            }
        } catch (Exception e) {

        }
        return price;
    }

    /**
     * Formats in the default time zone as an eight-digit yyyyMMdd number, so two days compare by
     * plain equality.
     */
    private int getCurDayDate(long timeStamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String stringDate = sdf.format(new Date(timeStamp));
        return Integer.parseInt(stringDate);
    }
}
