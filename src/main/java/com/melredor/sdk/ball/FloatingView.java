/*
 * Shows one floating ball in an application-level window and moves or removes it. add() fills the
 * shared WindowManager.LayoutParams with size, flags, gravity and a start position, then calls
 * addViewToWindow(). That method swaps any attached view for a new MLFloatingView. The update
 * methods write new coordinates into the same params and push them to the window manager, so add()
 * must run first to attach magnetView. One object is shared through get(), and remove() detaches
 * the view on the main thread.
 */
package com.melredor.sdk.ball;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.LayoutRes;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.melredor.menusdk.UiUtil;
import com.melredor.sdk.MLSDK;
import com.melredor.sdk.ball.utils.GetApplication;
import com.melredor.sdk.ball.utils.SystemUtils;
import com.melredor.sdk.utils.ResourceHelper;
import com.melredor.sdk.utils.StringUtils;

public class FloatingView implements IFloatingView {

    /**
     * Created lazily by get(). Only the first caller's Context is used to obtain the
     * WindowManager.
     */
    public static FloatingView instance;

    /**
     * 添加到window的view
     */
    public FloatingMagnetView magnetView;

    /**
     * 展示的view
     */
    public MLFloatingView floatView;

    /**
     * Taken from the Context given to the constructor. Used for every add, update and remove.
     */
    public final WindowManager windowManager;

    /**
     * One params object reused by add() and every update call, so the ball's current position
     * always lives in its x and y.
     */
    public final WindowManager.LayoutParams layoutParams;

    /**
     * Mirrors the last x passed to updateX or updateXY. add() does not set it, so it can differ
     * from layoutParams.x.
     */
    public int posX;

    public int posY;

    public FloatingView(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
    }

    /**
     * After the first call, the context argument is ignored and the same object is returned.
     */
    public static FloatingView get(Context context) {
        if (null == instance) {
            synchronized (FloatingView.class) {
                if (null == instance) instance = new FloatingView(context);
            }
        }
        return instance;
    }

    @Override
    public FloatingView add() {
        Log.e("test", "add...");
        //设置大小
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        //设置flags
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        //设置类型
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        // With START|TOP gravity, x and y are offsets from the top-left corner of the window area.
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        //获取屏幕x,y轴位置


        String cachedX = MLSDK.getInstance().getCache("int_floatview_x");
        // Both coordinates are read back as strings from the MLSDK cache. If either one is
        // missing, both are computed again.
        String cachedY = MLSDK.getInstance().getCache("int_floatview_y");

        Log.d("sdf001","int_floatview_x:"+cachedX+" int_floatview_y:"+cachedY);

        // With no cached position, x is a share of the maximum width: a quarter outside portrait,
        // a sixth in portrait. For example, a 1920 px width in landscape gives x = 480. y is minus
        // half of 45dp, so at density 2 it is -45 and the ball pokes above the top edge.
        if(StringUtils.isNullorEmpty(cachedY)||StringUtils.isNullorEmpty(cachedX)){
            int orientation = MLSDK.getInstance().getContext().getResources().getConfiguration().orientation;
            // 非竖屏
            if (orientation != Configuration.ORIENTATION_PORTRAIT && orientation != 7) {
                layoutParams.x = SystemUtils.getMaxWidth(GetApplication.get()) / 4;
                layoutParams.y = -UiUtil.dp2px(MLSDK.getInstance().getContext(),45.0f) / 2;
            } else {
                layoutParams.x = SystemUtils.getMaxWidth(GetApplication.get()) / 6;
                layoutParams.y = -UiUtil.dp2px(MLSDK.getInstance().getContext(),45.0f) / 2;
            }
        }else{
            // If either cached string is not an integer, the fallback is x = minus half of 45dp
            // and y = 80.
            try {
                layoutParams.x = Integer.valueOf(cachedX);
                layoutParams.y = Integer.valueOf(cachedY);
            } catch (Exception e){
                layoutParams.x = -UiUtil.dp2px(MLSDK.getInstance().getContext(),45.0f) / 2;
                layoutParams.y = 80;
            }
        }

        // Only in full-screen mode does the window also get FLAG_FULLSCREEN and display-cutout
        // handling.
        if (SystemUtils.isFullScreen(MLSDK.getInstance().getContext())) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            // 适配齐刘海
            SystemUtils.enableDisplayCutoutMode(layoutParams);
        }
        if ((layoutParams.gravity & Gravity.CENTER) == Gravity.CENTER) {
            SystemUtils.setCenter(layoutParams);
        }
        // RGBA_8888 gives the window surface an alpha channel, so the half-transparent icon blends
        // with what is under it.
        layoutParams.format = PixelFormat.RGBA_8888;
        // Runs last because it attaches the view with the params filled in above.
        addViewToWindow();
        return this;
    }


    @Override
    public FloatingView layoutParams(ViewGroup.LayoutParams params) {
        return this;
    }

    @Override
    public FloatingView icon(int resId) {
        return this;
    }

    /**
     * 自定义悬浮点
     */
    @Override
    public FloatingView customView(@LayoutRes int resId) {
        return this;
    }

    /**
     * 自定义悬浮点
     */
    @Override
    public FloatingView customView(FloatingMagnetView magnetView) {
        // Whatever is stored here is replaced by the next add(), because addViewToWindow always
        // creates a new MLFloatingView.
        this.magnetView = magnetView;
        return this;
    }

    @Override
    public FloatingMagnetView getView() {
        return magnetView;
    }

    @Override
    public int getX() {
        // Reports the params position, which after add() is the cached or computed start point,
        // not posX.
        return layoutParams.x;
    }

    @Override
    public int getY() {
        return layoutParams.y;
    }

    /**
     * 悬浮点点击监听
     */
    @Override
    public FloatingView listener(MLFloatClickListener magnetViewListener) {
        // The listener goes only on the view that is current now. Call it after add(), because
        // add() creates a fresh view without a listener.
        if (null != this.magnetView) {
            this.magnetView.setMagnetViewListener(magnetViewListener);
        } else {
            Log.e("MLSDK", "mEnFloatingView is null");
        }
        return this;
    }

    @Override
    public FloatingView remove() {
        // Posting to the main looper lets callers on any thread remove the ball. The removal runs
        // later, using whatever magnetView holds then, and the field is not cleared.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                windowManager.removeView(magnetView);
            }
        };
        mainHandler.post(myRunnable);
        return this;
    }

    public void setAlpha(float alpha) {
        // Does nothing until add() has created floatView.
        if (null == this.floatView) return;
        this.floatView.setImageAlpha(alpha);
    }

    /**
     * 将小悬浮窗的View添加到WindowManager
     */
    public final void addViewToWindow() {
        // Locking on this serializes concurrent add() calls, so the remove-then-add sequence is
        // not interleaved.
        synchronized (this) {
            try {
                // The previous ball is detached first so repeated add() calls do not stack several
                // views. Any exception from removal is swallowed.
                if (magnetView != null) {
                    windowManager.removeView(magnetView);
                    this.magnetView = null;
                }
            } catch (Exception e) {
            }
            //添加MagnetView控件
            floatView = new MLFloatingView(GetApplication.get(),
                    ResourceHelper.getIdentifier(GetApplication.get().getApplicationContext(), "R.layout.ml_float_icon_view"));
            // From here on, magnetView and floatView are the same object. The window holds the
            // magnetView reference.
            magnetView = floatView;
            //设置初始化透明度
            floatView.setImageAlpha(0.5f);
            Log.d("test", "addViewToWindow..." + layoutParams.x);
            // Attached with the params prepared by add(). Calling this without add() uses whatever
            // the params hold.
            windowManager.addView(magnetView, layoutParams);
        }
    }

    @Override
    public void updateX(int x) {
        // Stores the coordinate in both the params and posX, then applies it at once. The view
        // must already be attached, or WindowManager rejects the update.
        layoutParams.x = posX = x;
        windowManager.updateViewLayout(magnetView, layoutParams);
    }


    @Override
    public void updateY(int y) {
        // Same as updateX for the vertical axis, stored in posY.
        layoutParams.y = posY = y;
        windowManager.updateViewLayout(magnetView, layoutParams);
    }


    @Override
    public void updateXY(int x, int y) {
        // Moves both axes with a single layout update instead of two.
        layoutParams.x = posX = x;
        layoutParams.y = posY = y;
        windowManager.updateViewLayout(magnetView, layoutParams);
    }
}
