/*
 * Shows a splash layout, fades its image in over two seconds, then opens the game activity found
 * by class name and closes itself. onCreate sets the layout found by resource name and starts
 * playSplashAnimation. That method finds the image and attaches the fade, and the fade's end
 * callback goes through goToGameActivity to startGameActivity.
 */
package com.melredor.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melredor.MLBaseActivity;

public class SplashActivity extends MLBaseActivity {

    public static void goToGameActivity(SplashActivity activity) {
        activity.startGameActivity();
    }

    public final void startGameActivity() {
        try {
            // The target class is looked up by name at runtime. If it cannot be found, the
            // exception is caught before finish() runs, so the splash screen stays open.
            Class cls = Class.forName("qyhx.MainActivity");
            this.startActivity(new Intent(SplashActivity.this, cls));
            SplashActivity.this.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void playSplashAnimation() {
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setRepeatMode(Animation.REVERSE);
        fadeIn.setRepeatCount(0);
        fadeIn.setDuration(2000);
        // Resource ids are looked up by name in the running package. If the layout has no
        // ml_splash_img, the first child of ml_splash_layout is animated instead.
        ImageView image = findViewById(this.getResources().getIdentifier("ml_splash_img", "id", this.getPackageName()));
        if (image == null) {
            RelativeLayout layout = findViewById(this.getResources().getIdentifier("ml_splash_layout", "id", this.getPackageName()));
            image = (ImageView) layout.getChildAt(0);

        }
        image.setAnimation(fadeIn);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                goToGameActivity(SplashActivity.this);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutId = getResources().getIdentifier("ml_splash", "layout", getPackageName());
        this.setContentView(layoutId);
        playSplashAnimation();
    }
}
