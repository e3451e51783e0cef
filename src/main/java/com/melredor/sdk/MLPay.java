package com.melredor.sdk;

import android.app.Activity;

import java.util.Map;

/**
 * 支付
 */

public interface MLPay extends MLPlugin {
    int PAY_TYPE=2;

    /**
     * 支付
     * @param payParams 支付参数
     */
    void pay(final MLPayParams payParams);


    /**
     * 支付扩展
     * @param activity activity
     * @param mlPayParams 支付参数
     * @param extraData 渠道支付扩展参数
     */
    void toChannelPayExt(final Activity activity, MLPayParams mlPayParams, Map<String,String> extraData);


}
