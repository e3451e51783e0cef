/*
 * Target of the web page's "webbridge" calls: XFCenterActivity looks up its two-String methods by
 * name and invokes them through reflection. Each method starts an activity from the held Activity
 * and then finishes that Activity.
 */
package com.melredor.sdk.ball;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.melredor.CustomerServiceActivity;

public class Webbridge {

    public static Webbridge instance;
    
    public Activity activity;
    
    public Webbridge(Activity activity) {
        this.activity = activity;
    }

    /**
     * Keeps the first Activity it is given. XFCenterActivity does not use this and calls the
     * constructor directly for each call.
     */
    public static Webbridge getInstance(Activity activity) {
        if (null == instance) {
            instance = new Webbridge(activity);
        }
        return instance;
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW; id is not used. Does nothing without an
     * Activity.
     */
    public void openSystemBrowser(String url, String id) {
        if(null==this.activity) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        this.activity.startActivity(intent);
        // Finishing after the launch closes the web screen that made the request.
        this.activity.finish();
    }

    public void showView(String url, String title) {
        if(null==this.activity) {
            return;
        }
        // Hands the URL and title to CustomerServiceActivity under the extras "xf_url" and
        // "xf_title".
        Intent intent = new Intent(activity, CustomerServiceActivity.class);
        intent.putExtra("xf_url", url);
        intent.putExtra("xf_title", title);
        this.activity.startActivity(intent);
        this.activity.finish();
    }
}
