/*
 * Requests a server-side order for a payment and then sends the player on according to the reply.
 * onPreExecute shows a loading dialog on the main thread. doInBackground flattens the MLPayParams
 * into a string map, signs it with the app key and posts it to url. onPostExecute parses the JSON
 * reply: code 200 either shows a real-name prompt or hands the completed params to channel
 * payment, code 301 opens a web payment page in NetActivity, and any other code shows the server's
 * message. payParams is set in doInBackground and reused in onPostExecute, so execute must receive
 * at least one MLPayParams.
 */
package com.melredor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import com.solnomex.utils.CustomDialog;
import com.solnomex.utils.MLSdkUtils;
import com.melredor.sdk.MLPayParams;
import com.melredor.sdk.MLSDK;
import com.melredor.sdk.log.LogUtil;
import com.melredor.sdk.plugin.MLDataReport;
import com.melredor.sdk.utils.LoadingDialog;
import com.melredor.sdk.utils.MLHttpUtils;
import com.melredor.sdk.utils.ResourceHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 获取订单号工具类
 */
public class MLOrderTask extends AsyncTask<MLPayParams, Void, String> {

    /**
     * 上下文
     */
    public Activity activity;

    /**
     * 请求URL
     */
    public String url;

    /**
     * 额外参数
     */
    public Map<String, String> extraParams;

    /**
     * 支付需要的参数
     */
    public MLPayParams payParams;

    /**
     * 加载dialog
     */
    public Dialog dialog;

    /**
     * 异常提示
     */
    public String message;

    /**
     * 获取订单号任务
     *
     * @param context     上下文对象
     * @param url         请求地址
     * @param extraParams 额外参数
     */
    public MLOrderTask(Activity context, String url,
                       Map<String, String> extraParams) {
        // Only stores the arguments. extraParams may be null, and then doInBackground adds no
        // caller extras.
        this.activity = context;
        this.url = url;
        this.extraParams = extraParams;
    }

    @Override
    public void onPreExecute() {
        Log.d("MelreDorSDK", "正在获取订单号");
        // The dialog is built and shown through runOnMainThread. The local message below shadows
        // the field of the same name, so the field is not touched here.
        MLSDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                String message = "";
                try {
                    message = activity.getResources().getString(ResourceHelper.getIdentifier(activity, "R.string.ml_tt_gopay_loading"));
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                    // If the string resource lookup throws, a hardcoded label is chosen by locale:
                    // a language code ending in "en" gets the English text, and any other gets the
                    // Chinese text.
                    if (activity.getResources().getConfiguration().locale.getLanguage().endsWith("en")) {
                        message = "loading";
                    } else {
                        message = "加载中";
                    }
                }

                // The dialog is created once, against the SDK context rather than activity, and
                // show is skipped if it is already visible.
                if (dialog == null) {
                    dialog = LoadingDialog.createLoadingDialog(MLSDK.getInstance().getContext(), message);
                }
                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }
            }
        });
    }

    @Override
    public String doInBackground(MLPayParams... params) {
        // Only the first argument is used. It is kept in payParams because onPostExecute writes
        // the order id into this same object and forwards it.
        payParams = params[0];

        // 未设置orderExt时使用extension
        if (this.payParams.getOrderExt() == null
                || this.payParams.getOrderExt().length() == 0) {
            // A null and an empty orderExt both count as unset. The extension is copied as it is,
            // even when it is null too.
            this.payParams.setOrderExt(this.payParams.getExtension());
        }

        // 拼装请求参数
        try {
            Map<String, String> values = new HashMap<String, String>();
            // The price is sent as its String.valueOf text. roleName and serverName are trimmed,
            // so a null name throws here, and the catch below turns that into an empty response.
            values.put("amount", String.valueOf(payParams.getPrice()));
            values.put("productId", payParams.getProductId());
            values.put("productName", payParams.getProductName());
            values.put("productDesc", payParams.getProductDesc());
            values.put("roleId", payParams.getRoleId());
            values.put("roleName", payParams.getRoleName().trim());
            values.put("serverId", payParams.getServerId());
            values.put("serverName", payParams.getServerName().trim());
            values.put("channelId", String.valueOf(MLSDK.getInstance().getCurrChannel()));
            values.put("orderExt", payParams.getOrderExt());
            // The access token comes from the SDK singleton, so the request carries whatever
            // session is current when the task runs.
            values.put("accessToken", MLSDK.getInstance().getAccessToken());
            values.put("level", Integer.toString(payParams.getRoleLevel()));

            // 添加货币类型，如果不指定货币类型则默认人民币
            if (payParams.getCurrency() != null && payParams.getCurrency().length() > 0) {
                values.put("currency", payParams.getCurrency());
            } else {
                values.put("currency", "CNY");
            }

            // 支付结果回调地址
            values.put("noticeUrl", payParams.getPayNotifyUrl());

            // 渠道扩展数据
            for (Map.Entry<String, String> entry : MLSDK.getInstance().getUToken().getExtData().entrySet()) {
                // Entries with null or empty values are dropped, and the rest get a "ch_" prefix;
                // for example, key "sid" is sent as "ch_sid".
                if (entry.getValue() != null && entry.getValue().length() > 0) {
                    values.put("ch_" + entry.getKey(), entry.getValue());
                }
            }

            // 游戏传来的渠道扩展数据
            if (extraParams != null) {
                // Caller extras are added after the channel data with the same prefix, so when
                // both use the same key the caller's value overwrites the channel's.
                for (Map.Entry<String, String> entry : extraParams.entrySet()) {
                    if (entry.getValue() != null && entry.getValue().length() > 0) {
                        values.put("ch_" + entry.getKey(), entry.getValue());
                    }
                }
            }

            Map<String, String> headers = MLHttpUtils.getHeaderParams();
            // The signature is computed over the body values and the header map before it is put
            // into the headers, so X-App-Sign is absent from the headers at signing time.
            headers.put("X-App-Sign", MLHttpUtils.Sign(values, headers, MLSDK.getInstance().getAppKey()));
            return MLHttpUtils.sendPost(url, values, headers);
        } catch (Exception e) {
            // Any exception while building, signing or posting ends with the empty string below,
            // which onPostExecute treats as a failed request.
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void onPostExecute(String response) {
        // The dialog is dismissed before any branch, so it closes on success, on failure and on
        // parse errors alike.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // 请求失败处理
        if (response.equals("")) {
            // An empty body, including the one doInBackground returns after an exception, shows a
            // generic tip and returns without touching payParams.
            Log.e("MelreDorSDK", "获取订单号失败，orderId为空");
            MLSDK.getInstance().showTips(activity.getString(ResourceHelper.getIdentifier(activity, "R.string.ml_tt_login_17")));
            return;
        }

        // 处理返回结果
        try {
            JSONObject jsonMessage = new JSONObject(response);
            // "result" is required, so a reply without it throws into the catch. realNameFlag is
            // optional, and optInt gives 0 when it is missing.
            int code = jsonMessage.getInt("result");
            int realNameFlag = jsonMessage.optInt("realNameFlag");

            if (code == 200) {
                // With realNameFlag 1, no payment starts. The positive button opens
                // RealNameActivity with fromActivity set to "pay", and the negative button only
                // closes the prompt.
                if (realNameFlag == 1) {
                    CustomDialog.Builder builder = new CustomDialog.Builder(MLSDK
                            .getInstance().getContext(), "R.layout.ml_realname_warn", "");
                    builder.setPositiveButton(
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(MLSDK.getInstance().getContext(),
                                            RealNameActivity.class);
                                    intent.putExtra("fromActivity", "pay");
                                    MLSDK.getInstance().getContext().startActivity(intent);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.createCommon().show();
                } else {
                    // 获取订单号成功
                    JSONObject result = jsonMessage.getJSONObject("data");
                    Log.d("MelreDorSDK", "获取订单成功，订单号为:" + result.getString("orderId"));

                    // The server's orderId and extData overwrite the params before channelPay, so
                    // from here on the extension holds the server's value, not the game's.
                    payParams.setOrderID(result.getString("orderId"));
                    payParams.setExtension(result.getString("extData"));

                    // 渠道支付
                    MelreDorPay.getInstance().channelPay(payParams);

                    // 埋点上报
                    if (MLDataReport.getInstance().isSupport("pay")) {
                        // Reporting runs after channelPay has been called and only when the report
                        // plugin supports the "pay" event.
                        MLDataReport.getInstance().pay(payParams);
                    }
                }
            } else {
                // 下单失败，提示服务端返回的信息
                if (code != 301) {
                    // Any code other than 200 and 301 shows the server's msg in a non-cancelable
                    // dialog. optString yields "" when msg is absent. The text is stored in the
                    // field so that the runnable can read it.
                    message = jsonMessage.optString("msg");
                    MLSDK.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MLSDK.getInstance().getContext());
                            builder.setMessage(message);
                            builder.setPositiveButton("关闭",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.setCancelable(false);
                            builder.show();
                        }
                    });
                    Log.d("MLSDK", "get order failed. code:" + code);
                } else //拉网页支付
                {

                    // For 301 the order id is stored first. Then a fast repeated click, or
                    // NetActivity already being on top, returns early and skips reporting and the
                    // web page.
                    JSONObject result = jsonMessage.getJSONObject("data");
                    payParams.setOrderID(result.getString("orderId"));
                    //快速重复点击不处理
                    if (MLSdkUtils.isFastClick()) {
                        return;
                    }

                    //页面存在时不重复启动，防双击
                    if (MLSDK.getInstance().isTopActivity("NetActivity")) {
                        return;
                    }

                    // When the SDK params hold a non-empty TouTiao_channle, channel payment also
                    // runs before the web page opens.
                    String touTiaoChannel = MLSDK.getInstance().getSDKParams().getString("TouTiao_channle");
                    //配置了TouTiao_channle时调用渠道支付
                    if (touTiaoChannel != null && touTiaoChannel.length() > 0) {
                        MelreDorPay.getInstance().channelPay(payParams);
                    }

                    // 埋点上报
                    if (MLDataReport.getInstance().isSupport("pay")) {
                        MLDataReport.getInstance().pay(payParams);
                    }

                    Intent intent = new Intent();
                    String payUrl = result.getString("payUrl");

                    // A payUrl that does not start with "http" is treated as relative and prefixed
                    // with getMainURL(); http and https URLs are kept as they are.
                    if (!payUrl.startsWith("http")) {
                        payUrl = MLSDK.getInstance().getMainURL() + payUrl;
                    }

                    LogUtil.d("purl:" + payUrl);

                    intent.putExtra("url", payUrl);

                    intent.setClass(activity, NetActivity.class);
                    // NetActivity is started for a result with request code 0 and a fade
                    // transition instead of the default animation.
                    activity.startActivityForResult(intent, 0);
                    activity.overridePendingTransition(android.R.anim.fade_in,
                            android.R.anim.fade_out);
                }
            }
        } catch (Exception e) {
            // Parse errors, missing fields, and exceptions thrown by channelPay or the dialog code
            // all end here with the same generic tip.
            Log.e("MLSDK", "获取订单号失败，解析服务端返回失败.response:" + response);
            e.printStackTrace();
            MLSDK.getInstance().showTips(activity.getString(ResourceHelper.getIdentifier(activity, "R.string.ml_tt_login_17")));
        }
    }
}
