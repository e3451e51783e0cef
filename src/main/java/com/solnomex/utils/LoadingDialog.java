/*
 * Builds a non-cancelable loading dialog from the sl_tt_loading layout with a message and an
 * optional button, and returns it unshown for the caller to show and dismiss.
 */
package com.solnomex.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melredor.sdk.utils.CustomDialogShow;

/**
 * 自定义Loading提示框
 */
public class LoadingDialog {
    /**
     * 创建Loading提示框，btnText为null时隐藏按钮
     *
     * @param context
     * @param msg
     * @param btnText
     * @param onClickListener
     * @return
     */
    public static Dialog createLoadingDialog(Context context, String msg, String btnText, View.OnClickListener onClickListener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(ResourceHelper.getIdentifier(context, "R.layout.sl_tt_loading"), null);// 得到加载view
        LinearLayout layout = v.findViewById(ResourceHelper.getIdentifier(context, "R.id.dialog_view"));// 加载布局
        TextView tipTextView = v.findViewById(ResourceHelper.getIdentifier(context, "R.id.tipTextView"));// 提示文字
        tipTextView.setText(msg);// 设置加载信息

        Dialog loadingDialog = new CustomDialogShow(context, ResourceHelper.getIdentifier(context, "R.style.loading_tt_dialog"));// 创建自定义样式dialog

        // Because the dialog cannot be cancelled, the caller must keep the returned reference and
        // dismiss it when loading ends.
        loadingDialog.setCancelable(false);// 不可以用“返回键”取消
        loadingDialog.setContentView(layout);// 设置布局

        Button loading_btn = v.findViewById(ResourceHelper.getIdentifier(context, "R.id.btn"));
        // The click listener is attached only when btnText is non-null; with null text the button
        // is removed from view and onClickListener is ignored.
        if (btnText != null) {
            loading_btn.setOnClickListener(onClickListener);
            loading_btn.setText(btnText);
        } else {
            loading_btn.setVisibility(View.GONE);
        }
        return loadingDialog;

    }
}
