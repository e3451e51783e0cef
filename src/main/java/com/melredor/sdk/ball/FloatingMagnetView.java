/*
 * A draggable floating button that follows the finger and then snaps to a screen edge.
 * onTouchEvent records the press and drags the shared FloatingView host through updateXY. On
 * release it tells a click (under 300 ms and within 8 dp) from a drag, and clicks go to the
 * listener set by setMagnetViewListener. After a delay it runs animateToPosition, whose end
 * callback picks an edge from the last touch point and the orientation, dims the host and saves
 * the spot through MLSDK.setCache. touchX/touchY, clickState and the cached screen sizes are
 * fields shared by the touch handler and that callback.
 */
package com.melredor.sdk.ball;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.melredor.menusdk.UiUtil;
import com.melredor.sdk.MLSDK;
import com.melredor.sdk.ball.utils.SystemUtils;
import com.melredor.sdk.log.LogUtil;

/**
 * 磁铁悬浮控件
 */
public class FloatingMagnetView extends FrameLayout {

	public static final int MARGIN_EDGE = 13;
	/**
	 * Longest time in milliseconds from press to release for the release to count as a click, as
	 * checked by isQuickClick.
	 */
	public static final int CLICK_TIMEOUT = 300;

	/**
	 * 状态栏高度
	 */
	public int statusBarHeight;
	/**
	 * 屏幕的实际宽高
	 */
	public int maxWidth;
	public int maxHeight;
	/**
	 * 页面的宽高
	 */
	public int screenWidth;
	public int screenHeight;
	/**
	 * 底部虚拟按键的高度
	 */
	public int navigationBarHeight;

	/**
	 * 手指按下的坐标
	 */
	public float pressRawX;
	public float pressRawY;

	/**
	 * 贴边动画
	 */
	public ValueAnimator animator;
	public TimeInterpolator interpolator;

	/**
	 * 记录按下时的时间，用来拦截点击事件
	 */
	public long pressTime;

	/**
	 * 边缘大小
	 */
	public int edgeSize;

	/**
	 * Set on each press: 0 when the press lands within half of edgeSize of the left, right or top
	 * edge, and 1 otherwise. A value of 0 suppresses the click and lengthens the snap delay, and
	 * the end of each snap resets it to 0.
	 */
	public int clickState;

	/**
	 * Refreshed on every touch event. The snap callback reads touchX/touchY, so it places the view
	 * from the last event seen, and it may overwrite touchY.
	 */
	public float viewX, viewY, touchX, touchY;
	public MLFloatClickListener clickListener;
	/**
	 * Runs the delayed snaps. Each press clears its pending posts so that an earlier snap cannot
	 * fire in the middle of a drag.
	 */
	public Handler handler = new Handler();

	public FloatingMagnetView(Context context) {
		this(context, null);
	}

	public FloatingMagnetView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public FloatingMagnetView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLayout();
	}

	/**
	 * Caches the bar heights and edgeSize (45 dp in pixels) from the SDK context, then fills in
	 * the screen sizes.
	 */
	public final void initLayout() {
		statusBarHeight = SystemUtils.getStatusBarHeight(MLSDK.getInstance()
				.getContext());
		navigationBarHeight = UiUtil.getNavigationBarHeight(MLSDK.getInstance()
				.getContext());
		edgeSize = UiUtil.dp2px(MLSDK.getInstance().getContext(), 45);
		setClickable(true);
		updateScreenSize();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {// 屏幕发生变化时调用
		super.onConfigurationChanged(newConfig);
		updateScreenSize();
	}

	/**
	 * 更新缓存的屏幕宽高
	 */
	public void updateScreenSize() {
		// maxWidth/maxHeight come from this view's context, while screenWidth/screenHeight come
		// from the SDK context, and the snap rules use both pairs.
		maxWidth = SystemUtils.getMaxWidth(getContext());
		maxHeight = SystemUtils.getMaxHeight(getContext());

		screenWidth = UiUtil.getScreenSize(MLSDK.getInstance().getContext())[0];
		screenHeight = UiUtil.getScreenSize(MLSDK.getInstance().getContext())[1];
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Declared final so the Runnables posted on ACTION_UP can capture it.
		final int targetX;
		// 每次事件都记录控件位置和触摸点的绝对坐标
		viewX = getX();
		viewY = getY();
		touchX = event.getRawX();
		touchY = event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 记录按下时候的坐标
			// 切记不可用getX()，getY()，这是类似left一样的坐标，
			// 是相对于父控件的坐标，而getRawX()是获取绝对的坐标
			pressRawX = event.getRawX();
			pressRawY = event.getRawY();
			// 停止吸边动画
			cancelAnimation();
			handler.removeCallbacksAndMessages(null);
			// 更新屏幕尺寸
			updateScreenSize();

            FloatingView.get(MLSDK.getInstance().getContext()).setAlpha(1f);

			pressTime = System.currentTimeMillis();

			// Example with edgeSize 90: edgeSize / 2 is 45, so a press at raw x 30 counts as the
			// left edge. clickState becomes 0 and the host moves to x 80. A right-edge press moves
			// it to maxWidth - 135 instead.
			if (touchX <= edgeSize / 2 || Math.abs(SystemUtils.getMaxWidth(getContext()) - touchX) < edgeSize / 2
					|| touchY <= edgeSize / 2) {

				clickState = 0;
				if (touchY <= edgeSize / 2) {
					FloatingView.get(MLSDK.getInstance().getContext()).updateY(80);
				} else {
					if (touchX <= edgeSize / 2) {
						FloatingView.get(MLSDK.getInstance().getContext()).updateX(80);
					} else {
						FloatingView.get(MLSDK.getInstance().getContext()).updateX(maxWidth - (edgeSize / 2) * 3);
					}
				}
			} else {
				clickState = 1;
			}

			Log.d("sdf001", "clickTime：" + clickState);
			break;
		case MotionEvent.ACTION_MOVE:
			// 手指移动的过程中更新控件位置
			// getRawX和getX的区别在于getX是获取相对于所在控件的坐标，而getRawX是获取相对手机屏幕左上角的坐标
			int x = (int) (event.getRawX() - (this.getWidth() / 2));
			int y = (int) (event.getRawY() - (this.getHeight() / 2));
			if(y<0)y= statusBarHeight;
			if(y>screenHeight-statusBarHeight)y= screenHeight-90;
			if(x>(screenWidth-(this.getWidth()/2))){x=screenWidth;}
			if(x<0){x=40;}

			FloatingView.get(MLSDK.getInstance().getContext()).updateXY(x, y);

			break;
		case MotionEvent.ACTION_UP:
			// 手指抬起，判断是否贴边
			targetX = (int) event.getRawX();
			// 将最后的位置存起来
			MLSDK.getInstance().setCache("int_floatview_y", "" + (int) event.getRawY());

		// A click needs a release within 300 ms of the press and a last raw point within 8 dp of
		// the press point on both axes. For example, at density 3 the limit is 24 px.
		boolean onClick = isQuickClick() && !(Math.abs(touchX - pressRawX) > TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 8, MLSDK.getInstance().getContext().getResources().getDisplayMetrics()))
				&& !(Math.abs(touchY - pressRawY) > TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
				MLSDK.getInstance().getContext().getResources().getDisplayMetrics()));

			// A drag snaps after 500 ms. A click snaps after 200 ms, or after 1500 ms for an edge
			// press, and only non-edge presses (clickState 1) reach the listener.
			if(!onClick) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						animateToPosition(targetX);
					}
				}, 500);
			} else {
				long timeDelay = 200;
				if (clickState == 0) {
					timeDelay = 1500;
				}
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						animateToPosition(targetX);
					}
				}, timeDelay);
				if (clickState == 1) {
					dispatchClick(false);
				}
			}
			break;
		default:
			break;
		}
		return false;
	}

	public boolean isQuickClick() {
		return (System.currentTimeMillis() - pressTime) < CLICK_TIMEOUT;
	}

	/**
	 * The animator runs from startX to 0 over 500 ms, but no update listener reads its values. The
	 * docking is done in its end callback.
	 */
	public final void animateToPosition(int startX) {
		if (interpolator == null) {
			interpolator = new DecelerateInterpolator();
		}
		animator = ObjectAnimator.ofInt(startX, 0);
		animator.setInterpolator(interpolator);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
                clickState = 0;
				LogUtil.d("imgHeight:" + edgeSize);
				LogUtil.d("mStatusBarHeight:" + statusBarHeight);
				LogUtil.d("navigationHeight:" + navigationBarHeight);
				LogUtil.d("mScreenWidth:" + screenWidth);
				LogUtil.d("mScreenHeight:" + screenHeight);
				LogUtil.d("screenWidth:" + maxWidth);
				LogUtil.d("screenHeight:" + maxHeight);

				int x=0,y=0;

				// Any orientation other than portrait or 7 uses the first set of rules, which
				// adjusts y away from the middle third of the screen.
				int orientation = MLSDK.getInstance().getContext().getResources().getConfiguration().orientation;
				if(orientation != Configuration.ORIENTATION_PORTRAIT && orientation != 7) {
					// Landscape, left half and below the status bar: the view docks half off the
					// left edge. A y in the middle third moves to a quarter of the height, and a y
					// near the bottom moves to four fifths. Example: with screenHeight 1080, touch
					// y 500 lies between 360 and 720, so y becomes 270.
					if(touchX < screenWidth/2 && touchY > statusBarHeight + 80){
						x = 0 - edgeSize/2;
						y = (int) touchY;
						if(y>screenHeight/3 && y<screenHeight*2/3){
							touchY = y = screenHeight/4;
							FloatingView.get(MLSDK.getInstance().getContext()).updateY((int) touchY);
						}

						if(y>screenHeight - statusBarHeight - edgeSize){
							y = screenHeight * 4/5;
							FloatingView.get(MLSDK.getInstance().getContext()).updateY(y);
						}
						FloatingView.get(MLSDK.getInstance().getContext()).updateX(x);
					}else if(touchX > screenWidth/2 && touchY > statusBarHeight + 80){
						x = maxWidth - edgeSize/2;
						y = (int) touchY;
						if(y>screenHeight/3 && y<screenHeight*2/3){
							touchY = y = screenHeight/4;
							FloatingView.get(MLSDK.getInstance().getContext()).updateY((int) touchY);
						}

						if(y>screenHeight - statusBarHeight - edgeSize - navigationBarHeight){
							y = screenHeight * 4/5;
							FloatingView.get(MLSDK.getInstance().getContext()).updateY(y);
						}
						FloatingView.get(MLSDK.getInstance().getContext()).updateX(x);
					}else if(touchY < statusBarHeight + 120) {
						x = (int) touchX;
						if(touchX < 40 || touchX > screenWidth - 40){
							x = 80;
						}
						y = 0-getHeight()/2;

						FloatingView.get(MLSDK.getInstance().getContext()).updateX(x);
						FloatingView.get(MLSDK.getInstance().getContext()).updateY(y);
					} else {
						x = 0 - edgeSize / 2 - statusBarHeight;
						y = (int) touchY;

						if(y>screenHeight/3 && y<screenHeight*2/3){
							touchY = y = screenHeight/4;
							FloatingView.get(MLSDK.getInstance().getContext()).updateY((int) touchY);
						}

						if(y>screenHeight - statusBarHeight - edgeSize){
							y = screenHeight * 4/5;
							FloatingView.get(MLSDK.getInstance().getContext()).updateY(y);
						}
						FloatingView.get(MLSDK.getInstance().getContext()).updateX(x);
					}
				} else {
					// Portrait: a touch in the left or right half docks at that side, keeping the
					// touch y unless it is near the bottom. Otherwise the view docks half above
					// the top, where an x in the middle third becomes screenWidth/3 - edgeSize.
					// Example: with width 1080 and edgeSize 135, x 500 becomes 225.
					if(touchX < screenWidth/2 && touchY > statusBarHeight + 80){
						x = 0 - edgeSize/2;
						y = (int) touchY;
						if(y>screenHeight - statusBarHeight - edgeSize - navigationBarHeight){
							y = screenHeight * 4/5;
						}
					}else if(touchX > screenWidth/2 && touchY > statusBarHeight + 80){
						x = screenWidth - edgeSize/2;
						y = (int) touchY;
						if(y>screenHeight - statusBarHeight - edgeSize - navigationBarHeight){
							y = screenHeight * 4/5;
						}
					} else {
						x = (int) touchX;

						if(touchX > screenWidth/3 && touchX < screenWidth*2/3){
							x =  screenWidth/3 - edgeSize;
						} else if(touchX < edgeSize || touchX > screenWidth - edgeSize){
							if(touchX < edgeSize){
								x = edgeSize;
							}
							if(touchX > screenWidth - edgeSize){
								x = screenWidth - edgeSize;
							}

						}

						y = 0 - edgeSize / 2;
						
						FloatingView.get(MLSDK.getInstance().getContext()).updateX(x);
						FloatingView.get(MLSDK.getInstance().getContext()).updateY(y);
					}
					FloatingView.get(MLSDK.getInstance().getContext()).updateX(x);
					FloatingView.get(MLSDK.getInstance().getContext()).updateY(y);
				}

				LogUtil.d("int_floatview_x:" + x);
				LogUtil.d("int_floatview_y:" + y);

                // After docking, the host drops to half opacity until the next press. The docked x
                // and y are cached, replacing the raw y saved on release.
                FloatingView.get(MLSDK.getInstance().getContext()).setAlpha(0.5f);
				// 将最后的位置存起来
				MLSDK.getInstance().setCache("int_floatview_x", "" + x);
				MLSDK.getInstance().setCache("int_floatview_y", "" + y);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				animator.removeAllUpdateListeners();
				animator.removeAllListeners();
				animator = null;
			}
		});
		animator.setDuration(500).start();
	}

	public final void cancelAnimation() {
		if (animator != null && animator.isRunning()) {
			animator.cancel();
		}
	}

	/**
	 * 分发点击事件
	 * 
	 * @param isWindowLoc
	 */
	public final void dispatchClick(boolean isWindowLoc) {
		// Only the false case forwards the click, and onTouchEvent always passes false. With no
		// listener set, the click is only logged.
		if (!isWindowLoc) {
			if (clickListener != null) {
                Log.e("test", "dealClickEvent");
				clickListener.onClick(this);
			} else{
                Log.e("test", "dealClickEvent is null");
            }
		}
	}

	public void setMagnetViewListener(MLFloatClickListener clickListener) {
		this.clickListener = clickListener;
	}
}
