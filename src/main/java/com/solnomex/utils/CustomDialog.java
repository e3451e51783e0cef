/*
 * Builds and shows modal dialogs whose layouts, styles and view ids are looked up by name at
 * runtime through ResourceHelper. A Builder collects a message, a layout name and click listeners.
 * One of its create methods then inflates the layout, finds the ok, cancel, close and message
 * views, wires the listeners and returns a CustomDialog for the caller to show. Every create
 * method writes into the same Builder fields, so the dialog and buttons reached through those
 * fields belong to the dialog created last. CustomDialog itself only changes show() so the
 * navigation bar stays hidden while the dialog is up.
 */
package com.solnomex.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melredor.sdk.utils.NavigationBarUtil;

public class CustomDialog extends Dialog {
    public CustomDialog(Context context) {
        super(context);
    }

    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void show() {
        // The window is marked not focusable before super.show() and made focusable again only
        // after the navigation bar is hidden, so these calls must keep this order around the show.
        NavigationBarUtil.setNotFocusable(getWindow());
        super.show();//先把dialog显示出来
        NavigationBarUtil.hideNavigationBar(getWindow());
        NavigationBarUtil.clearNotFocusable(getWindow());
    }


    /**
     * Listeners passed in are only stored here; they are attached when a create method runs, so
     * the setters must be called before createCommon, create or createServiceDialog.
     */
    public static class Builder {
        public String message = "";
        public TextView okButton, cancelButton, messageView, closeButton;
        public View contentView;
        public String layoutName;
        public DialogInterface.OnClickListener positiveListener, negativeListener, serviceListener, privacyListener;
        public Context context;
        /**
         * Holds the dialog built most recently; the click handlers read this field at click time,
         * so they pass whichever dialog this Builder made last.
         */
        public CustomDialog dialog;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder(Context context, String layoutName, String message) {
            this.context = context;
            this.layoutName = layoutName;
            this.message = message;
        }

        public Builder setLayoutAndMessage(String layoutName, String msg) {
            this.layoutName = layoutName;
            this.message = msg;
            return this;
        }

        public Builder setPositiveButton(final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener) {
            this.positiveListener = positiveListener;
            this.negativeListener = negativeListener;
            return this;
        }

        public Builder setPositiveButton(int textId, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener) {
            this.positiveListener = positiveListener;
            this.negativeListener = negativeListener;
            return this;
        }


        /**
         * Stores the listeners for the two linked titles and the ok button used by
         * createServiceDialog; the negative listener is left as it was.
         */
        public Builder setListener(final DialogInterface.OnClickListener serviceListener, final DialogInterface.OnClickListener privacyListener, final DialogInterface.OnClickListener positiveListener) {
            this.serviceListener = serviceListener;
            this.privacyListener = privacyListener;
            this.positiveListener = positiveListener;
            return this;
        }

        private CountDownTimer getCountDownTimer(final Dialog dialog, final TextView mBtn, final DialogInterface.OnClickListener onClickListener, long timeout) {
            long mIntervalTime = 1000;
            if (timeout == 0) {
                timeout = 5000;
            }
            final long mCountDown = timeout;//默认5秒倒计时

            return new CountDownTimer(mCountDown, mIntervalTime) {
                @Override
                public void onTick(long millisUntilFinished) {
                    int time = (int) millisUntilFinished / 1000;
                    String cur_content = String.format("确定(%ds)", time);
                    mBtn.setText(cur_content);
                }

                @Override
                public void onFinish() {
                    if (onClickListener != null) {
                        onClickListener.onClick(Builder.this.dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                }
            };
        }

        /**
         * Inflates the layout named by layoutName, in R.type.name form, with the Dialog_tt style.
         * Any exception during lookup or inflation is printed and the method carries on, so the
         * later steps rely on the layout having btn_ok, btn_cancel and message views whenever the
         * matching listener is set.
         */
        public CustomDialog createCommon() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            try {
                dialog = new CustomDialog(context, ResourceHelper.getIdentifier(context, "R.style.Dialog_tt"));
                contentView = inflater.inflate(ResourceHelper.getIdentifier(context, layoutName), null);
                dialog.addContentView(contentView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                okButton = contentView.findViewById(ResourceHelper.getIdentifier(context, "R.id.btn_ok"));
                cancelButton = contentView.findViewById(ResourceHelper.getIdentifier(context, "R.id.btn_cancel"));
                messageView = contentView.findViewById(ResourceHelper.getIdentifier(context, "R.id.message"));

                // The message replaces the layout's own text only when non-empty; an empty message
                // keeps whatever text the layout defines.
                if (message != "" && message.length() > 0) {
                    messageView.setText(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A button whose listener is null gets no handler from this builder. The handler does
            // not dismiss the dialog; closing it is left to the listener through the dialog it
            // receives.
            if (positiveListener != null) {
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        okButton.setClickable(true);
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                });
            }

            if (negativeListener != null) {
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cancel button is made unclickable before the listener runs, so a
                        // quick second tap cannot run it twice.
                        cancelButton.setClickable(false);
                        negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                });
            }

            // Neither the back key nor a touch outside closes this dialog, so the user can leave
            // it only through the buttons and whatever their listeners do.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);//窗口以外的区域不可点击取消
            // setFullDialog hides the navigation bar now and re-applies immersive flags whenever
            // the system shows the bars again.
            setFullDialog(dialog);//设置dialog全屏幕
            dialog.setContentView(contentView);
            return dialog;
        }

        /**
         * Follows the same steps as createCommon, but always uses the ml_tt_warn layout whatever
         * layoutName holds. It never calls setCancelable, so the back key keeps Dialog's default
         * and can close it.
         */
        public CustomDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            try {
                dialog = new CustomDialog(context, ResourceHelper.getIdentifier(context, "R.style.Dialog_tt"));
                contentView = inflater.inflate(ResourceHelper.getIdentifier(context, "R.layout.ml_tt_warn"), null);
                dialog.addContentView(contentView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                okButton = contentView.findViewById(ResourceHelper.getIdentifier(context, "R.id.btn_ok"));
                cancelButton = contentView.findViewById(ResourceHelper.getIdentifier(context, "R.id.btn_cancel"));
                messageView = contentView.findViewById(ResourceHelper.getIdentifier(context, "R.id.message"));

                if (message != null && message.length() > 0) {
                    messageView.setText(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (positiveListener != null) {
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both buttons here are disabled on their first tap before the listener
                        // runs, which guards against a repeated press.
                        okButton.setClickable(false);
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                });
            }

            if (negativeListener != null) {
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelButton.setClickable(false);
                        negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                });
            }
            dialog.setCanceledOnTouchOutside(false);//窗口以外的区域不可点击取消
            setFullDialog(dialog);//设置dialog全屏幕
            dialog.setContentView(contentView);
            return dialog;
        }


        //服务协议提示
        public CustomDialog createServiceDialog() {

            // Shows the service-agreement tips layout. The layout's own message text is read back
            // into message, so any message given to the Builder is not used here.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            try {
                dialog = new CustomDialog(context, ResourceHelper.getIdentifier(context, "R.style.Dialog_tt"));
                contentView = inflater.inflate(ResourceHelper.getIdentifier(context, "R.layout.ml_tt_service_tips"), null);
                dialog.addContentView(contentView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                okButton = contentView.findViewById(ResourceHelper.getIdentifier(context, "R.id.btn_ok"));
                closeButton = contentView.findViewById(ResourceHelper.getIdentifier(context, "R.id.ml_btn_close"));
                messageView = contentView.findViewById(ResourceHelper.getIdentifier(context, "R.id.message"));
                message = messageView.getText().toString();
                // Only text containing 《服务协议》 gets clickable titles; the first 《 marks the service
                // title and the last 《 marks the privacy title.
                if (message != null && message.length() > 0 && message.contains("《服务协议》")) {
                    SpannableStringBuilder spannable = new SpannableStringBuilder();

                    spannable.append(message);
                    ClickableSpan clickSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            // serviceListener and privacyListener are called without a null check,
                            // so setListener must have supplied both before a title is tapped.
                            serviceListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            ds.setUnderlineText(false);
                        }
                    };
                    ClickableSpan clickSpanPrivacy = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            privacyListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            ds.setUnderlineText(false);
                        }
                    };
                    //服务协议的位置
                    int oneStart = message.indexOf("《");
                    //隐私协议位置
                    int twoStart = message.lastIndexOf("《");
                    // Each span covers six characters from its 《, the length of a title such as
                    // 《服务协议》 with both brackets: with 《 at index 3 the span runs from 3 to 9. A
                    // longer title is only partly covered. If the text holds a single 《, indexOf
                    // and lastIndexOf agree and both spans land on the same range.
                    int oneEnd = oneStart + 6;
                    int twoEnd = twoStart + 6;
                    spannable.setSpan(clickSpan, oneStart, oneEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), oneStart, oneEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//加粗
                    spannable.setSpan(clickSpanPrivacy, twoStart, twoEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), twoStart, twoEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//加粗
                    messageView.setText(spannable);
                    spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#ffff8800")), oneStart, oneEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//设置颜色
                    spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#ffff8800")), twoStart, twoEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//设置颜色
                    // LinkMovementMethod is what makes the ClickableSpans respond to taps; without
                    // it the titles are only styled text.
                    messageView.setMovementMethod(LinkMovementMethod.getInstance());
                    messageView.setText(spannable);
                    messageView.setHighlightColor(0);//清除点击效果

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The close button is optional in this layout; when present it just dismisses the
            // dialog without calling any listener.
            if (closeButton != null) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }

            if (positiveListener != null) {
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        okButton.setClickable(false);
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);

                    }
                });
            }
            // Unlike the other dialogs, this one can be closed with the back key or an outside
            // touch, and setFullDialog is not applied to it.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);//窗口以外的区域可点击取消
            dialog.setContentView(contentView);
            return dialog;
        }

        /**
         * Hides the navigation bar once, then re-applies full-screen flags each time the system UI
         * visibility changes, so a swipe that brings the bars back is answered by hiding them
         * again. From KitKat on, the sticky immersive flag is used; older versions get low-profile
         * mode instead. A null dialog is ignored.
         */
        public void setFullDialog(final Dialog dialog) {

            if (null == dialog) {
                return;
            }

            dialog.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            dialog.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    int uiFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            : View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN;
                    dialog.getWindow().getDecorView().setSystemUiVisibility(uiFlags);
                }
            });
        }
    }


}
