/*
 * Stand-in for the sliding-menu library's SlidingMenu: a FrameLayout holding a behind view (the
 * menu) under an above view (the content). When the menu is shown the above view is moved right
 * so that only the behind offset of it stays in view; when hidden the content covers the menu,
 * which is then INVISIBLE. There is no drag gesture: the menu is either fully open or closed.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	/** Changes the canvas the behind view is drawn on; percentOpen is 0 (closed) to 1 (open). */
	public interface CanvasTransformer {
		void transformCanvas(Canvas canvas, float percentOpen);
	}

	private View mBehind;
	private View mAbove;
	private boolean mSlidingEnabled = true;
	private boolean mMenuShowing;
	private int mBehindOffset;
	private int mShadowWidth;
	private Drawable mShadowDrawable;
	private CanvasTransformer mTransformer;

	public SlidingMenu(Context context) {
		super(context);
	}

	/** Puts the menu view in the behind slot, replacing the previous one. */
	public void setMenu(View view) {
		if (mBehind != null) {
			removeView(mBehind);
		}
		mBehind = view;
		if (view != null) {
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			lp.rightMargin = mBehindOffset;
			addView(view, 0, lp);
		}
		updateState();
	}

	/** Puts the content view in the above slot, replacing the previous one; it fills the menu. */
	public void setContent(View view) {
		ViewGroup.LayoutParams params = view != null ? view.getLayoutParams() : null;
		if (params == null) {
			params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		setContent(view, params);
	}

	public void setContent(View view, ViewGroup.LayoutParams params) {
		if (mAbove != null) {
			mAbove.setTranslationX(0);
			removeView(mAbove);
		}
		mAbove = view;
		if (view != null) {
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			addView(view, params);
		}
		updateState();
	}

	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
		if (!enabled) {
			showContent();
		}
	}

	/** The stand-in has no drag gesture, so no touch opens the menu. */
	public void setTouchModeAbove(int mode) {
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getResources().getDrawable(resId, getContext().getTheme());
		invalidate();
	}

	public void setBehindOffsetRes(int resId) {
		setBehindOffset(getResources().getDimensionPixelSize(resId));
	}

	/** Width in pixels of the content that stays in view while the menu is shown. */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		if (mBehind != null && mBehind.getLayoutParams() instanceof LayoutParams) {
			((LayoutParams) mBehind.getLayoutParams()).rightMargin = offset;
			mBehind.requestLayout();
		}
		updateState();
	}

	/** The menu opens at once, so there is no fade or scroll while it slides. */
	public void setFadeDegree(float degree) {
	}

	public void setBehindScrollScale(float scale) {
	}

	public void setBehindCanvasTransformer(CanvasTransformer transformer) {
		mTransformer = transformer;
		invalidate();
	}

	/** Shows the menu when hidden and hides it when shown; does nothing while sliding is off. */
	public void toggle() {
		if (!mSlidingEnabled) {
			return;
		}
		mMenuShowing = !mMenuShowing;
		// The switch is immediate here, where the library animates the content sliding across.
		updateState();
	}

	/** Hides the menu so the content covers the whole view. */
	public void showContent() {
		mMenuShowing = false;
		updateState();
	}

	private void updateState() {
		if (mBehind != null) {
			mBehind.setVisibility(mMenuShowing ? View.VISIBLE : View.INVISIBLE);
		}
		if (mAbove != null) {
			mAbove.setTranslationX(mMenuShowing ? Math.max(0, getWidth() - mBehindOffset) : 0);
		}
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// the open position depends on the width, known only now
		updateState();
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		if (child == mBehind && mTransformer != null) {
			int save = canvas.save();
			// percentOpen is only ever 0 or 1 in this stub, while the library passes the fractions
			// in between as the menu slides open or shut.
			mTransformer.transformCanvas(canvas, mMenuShowing ? 1f : 0f);
			boolean result = super.drawChild(canvas, child, drawingTime);
			canvas.restoreToCount(save);
			return result;
		}
		if (child == mAbove && mMenuShowing && mShadowDrawable != null && mShadowWidth > 0) {
			// shadow along the left edge of the moved content
			int edge = child.getLeft() + (int) child.getTranslationX();
			mShadowDrawable.setBounds(edge - mShadowWidth, child.getTop(), edge, child.getBottom());
			mShadowDrawable.draw(canvas);
		}
		return super.drawChild(canvas, child, drawingTime);
	}
}
