/*
 * Adapts the host's user interface to ManweiSDK: constructing it runs initSDK, and each call
 * forwards to the shared singleton.
 */
package com.melredor.sdk.solnomex;

import android.app.Activity;
import android.util.Log;

import com.melredor.sdk.MLSDK;
import com.melredor.sdk.MLUserAdapter;
import com.melredor.sdk.MLUserExtraData;
import com.melredor.sdk.utils.Arrays;

public class ManweiUser extends MLUserAdapter {

    public ManweiUser(Activity context) {
        // Init runs at construction, so state reaches StateInited before the host can request
        // login.
        ManweiSDK.getInstance().initSDK(context, MLSDK.getInstance().getSDKParams());
    }

    /**
     * Names reported to the host through isSupportMethod; exit is overridden but is not listed.
     */
    private String[] supportedMethods = {"login", "switchLogin", "logout", "loginResponse", "submitExtraData"};

    @Override
    public boolean isSupportMethod(String methodName) {
        return Arrays.contain(supportedMethods, methodName);
    }

    @Override
    public void login() {
        Log.d("ManweiSDK","====================Login=====================");
        ManweiSDK.getInstance().login();
    }

    @Override
    public void switchLogin() {
        // logout(1) resets the state and logs the account out, so login() asks for the next account.
        ManweiSDK.getInstance().logout(1);
        ManweiSDK.getInstance().login();
    }

    @Override
    public void loginResponse(String res) {
        ManweiSDK.getInstance().loginResponse(res);
    }

    @Override
    public void exit() {
        ManweiSDK.getInstance().exit();
    }

    @Override
    public void logout() {
        ManweiSDK.getInstance().logout(1);
    }

    @Override
    public void submitExtraData(MLUserExtraData userExtraData) {
        // The extra-data map is checked for null only for this log line.
        Log.d("ManweiSDK","====================submitExtraData====================="+ (userExtraData.getMapUserExtraData()!=null ? userExtraData.getMapUserExtraData().toString() : "" ));
        ManweiSDK.getInstance().submitExtraData(userExtraData);
    }
}
