/*
 * A FloatingMagnetView that inflates the ball layout into itself and picks its icon from the
 * cached main host of the active channel. The channel is resolved by following "childId@" cache
 * entries for up to two levels. Layouts, ids and drawables are all looked up by resource name
 * through ResourceHelper. The public methods at the end let FloatingView read the icon width and
 * change its image or transparency.
 */
package com.melredor.sdk.ball;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melredor.sdk.MLSDK;
import com.melredor.sdk.utils.ResourceHelper;

public class MLFloatingView extends FloatingMagnetView {

    /**
     * 图片区域View
     */
    public final LinearLayout imageLayout;

    /**
     * 显示的图片
     */
    public final ImageView iconImage;

    public MLFloatingView(@NonNull Context context) {
        // Uses the default ball layout, the same one FloatingView passes explicitly.
        this(context, ResourceHelper.getIdentifier(context,"R.layout.ml_float_icon_view"));
    }

    public MLFloatingView(@NonNull Context context, @LayoutRes int resId) {
        super(context, null);
        // Inflates with this view as the parent, so the findViewById calls below search the new
        // children.
        FrameLayout.inflate(context, resId, this);
        iconImage = findViewById(ResourceHelper.getIdentifier(context,"R.id.ml_float_img"));
        // The default logo is set before any cache lookup.
        iconImage.setImageResource(ResourceHelper.getIdentifier(context,"R.drawable.default_float_logo"));
        //设置对应的logo
        String childChannelId = MLSDK.getInstance().getCache("childId@" + MLSDK.getInstance().getCurrChannel());
        // Picks the host to match. If the current channel has a child and that child has its own
        // child, the grandchild's host is used; otherwise the child's, and with no child the
        // current channel's. Example: current 10, childId@10 = 20, childId@20 empty gives
        // mainHost@20.
        String mainUrl = null;
        if(childChannelId!=null&&childChannelId.length()>0){
            String grandChildChannelId = MLSDK.getInstance().getCache("childId@" + childChannelId);
            if(grandChildChannelId!=null&&grandChildChannelId.length()>0){
                mainUrl = MLSDK.getInstance().getCache("mainHost@" + grandChildChannelId);
            }else{
                mainUrl = MLSDK.getInstance().getCache("mainHost@" + childChannelId);
            }
        }else{
            mainUrl = MLSDK.getInstance().getCache("mainHost@"+MLSDK.getInstance().getCurrChannel());
        }

        // Only values starting with "http" are matched. The first substring found, in the order
        // listed, picks the drawable. No match, or a non-http value, leaves the default logo.
        if(mainUrl!=null&&mainUrl.startsWith("http")){
            if(mainUrl.contains("brand-one.example")){
                iconImage.setImageResource(ResourceHelper.getIdentifier(context,"R.drawable.ml_float_logo"));
            }
            else if(mainUrl.contains("brand-two.example")){
                iconImage.setImageResource(ResourceHelper.getIdentifier(context,"R.drawable.cs_float_logo"));
            }
            else if(mainUrl.contains("brand-three.example")){
                iconImage.setImageResource(ResourceHelper.getIdentifier(context,"R.drawable.ms_float_logo"));
            }
            else if(mainUrl.contains("brand-four.example")){
                iconImage.setImageResource(ResourceHelper.getIdentifier(context,"R.drawable.sd_float_logo"));
            }
            else if(mainUrl.contains("brand-five.example")){
                iconImage.setImageResource(ResourceHelper.getIdentifier(context,"R.drawable.ht_float_logo"));
            }
            else if(mainUrl.contains("brand-six.example")){
                iconImage.setImageResource(ResourceHelper.getIdentifier(context,"R.drawable.ym_float_logo"));
            }
            else{
                iconImage.setImageResource(ResourceHelper.getIdentifier(context,"R.drawable.default_float_logo"));
            }
        }else{
            iconImage.setImageResource(ResourceHelper.getIdentifier(context,"R.drawable.default_float_logo"));
        }

        imageLayout = findViewById(ResourceHelper.getIdentifier(context,"R.id.ml_float_img_lay"));
    }

    /**********************Start-暴露给外部方法********************/
    /**
     * 得到悬浮ICON的宽
     */
    public int getImageWidth() {
        // Returns 0 when there is no icon. getWidth() is also 0 until the view has been laid out.
        if(null==iconImage){
            return 0;
        }
        return iconImage.getWidth();
    }

    /**
     * 设置悬浮ICON的图片
     */
    public void setIconImage(@DrawableRes int resId) {
        iconImage.setImageResource(resId);
    }

    /**
     * 设置透明度
     */
    public void setImageAlpha(float alpha) {
        try {
        // View alpha runs from 0 (invisible) to 1 (opaque); FloatingView starts at 0.5. Any
        // exception here is swallowed.
        iconImage.setAlpha(alpha);
        } catch (Exception e) {
        }
    }
    /**********************End-暴露给外部方法********************/
}
