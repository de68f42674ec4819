/*
 * Stand-in for the SlidingMenu library, which no registry serves: a small working replacement
 * with only the members the app calls. The content lies above a left menu and a right
 * (secondary) menu; opening one moves the content aside by the screen width less the behind
 * offset. No animation.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_FULLSCREEN = 1;

    public static final int LEFT_RIGHT = 2;

    private final FrameLayout mMenu;
    private final FrameLayout mSecondaryMenu;
    private final FrameLayout mContent;
    private final int mTouchSlop;
    private int mBehindOffset;
    private int mMenuWidth;
    private int mShadowWidth;
    private Drawable mShadow;
    private Drawable mSecondaryShadow;
    private float mFadeDegree;
    private int mMode;
    private int mTouchModeAbove;
    /** 1: the left menu is open, -1: the right one, 0: the content. */
    private int mOpen;
    private float mDownX;
    private float mDownY;

    public SlidingMenu(Context context) {
        super(context);
        mMenu = new FrameLayout(context);
        mSecondaryMenu = new FrameLayout(context);
        mContent = new FrameLayout(context);
        addView(mMenu, new LayoutParams(0, LayoutParams.MATCH_PARENT, Gravity.LEFT));
        addView(mSecondaryMenu, new LayoutParams(0, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        addView(mContent);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
        update();
    }

    public void setContent(View view) {
        mContent.removeAllViews();
        mContent.addView(view);
    }

    public void setMenu(View view) {
        mMenu.removeAllViews();
        mMenu.addView(view);
    }

    public void setSecondaryMenu(int layoutResId) {
        mSecondaryMenu.removeAllViews();
        inflate(getContext(), layoutResId, mSecondaryMenu);
    }

    public void setBehindOffset(int offset) {
        mBehindOffset = offset;
        requestLayout();
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        mShadow = getResources().getDrawable(resId);
        invalidate();
    }

    public void setSecondaryShadowDrawable(int resId) {
        mSecondaryShadow = getResources().getDrawable(resId);
        invalidate();
    }

    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
        invalidate();
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    public void toggle() {
        mOpen = mOpen == 1 ? 0 : 1;
        update();
    }

    public void showContent() {
        mOpen = 0;
        update();
    }

    private void update() {
        mMenu.setVisibility(mOpen == 1 ? VISIBLE : INVISIBLE);
        mSecondaryMenu.setVisibility(mOpen == -1 ? VISIBLE : INVISIBLE);
        mContent.setTranslationX(mOpen * mMenuWidth);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mMenuWidth = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - mBehindOffset);
        mMenu.getLayoutParams().width = mMenuWidth;
        mSecondaryMenu.getLayoutParams().width = mMenuWidth;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        update();
    }

    /** The shadow lies along the content's edge; the content left in view is dimmed by the fade degree. */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mOpen == 0) {
            return;
        }
        int edge = mOpen == 1 ? mMenuWidth : getWidth() - mMenuWidth;
        Drawable shadow = mOpen == 1 ? mShadow : mSecondaryShadow;
        if (shadow != null) {
            shadow.setBounds(mOpen == 1 ? edge - mShadowWidth : edge, 0,
                    mOpen == 1 ? edge : edge + mShadowWidth, getHeight());
            shadow.draw(canvas);
        }
        canvas.save();
        canvas.clipRect(mOpen == 1 ? edge : 0, 0, mOpen == 1 ? getWidth() : edge, getHeight());
        canvas.drawColor(Color.argb((int) (mFadeDegree * 255), 0, 0, 0));
        canvas.restore();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
        }
        float dx = Math.abs(ev.getX() - mDownX);
        return mTouchModeAbove == TOUCHMODE_FULLSCREEN && ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY);
    }

    /**
     * A swipe to the right opens the left menu or closes the right one, and the reverse. The
     * touch-down point was kept by onInterceptTouchEvent, which a ViewGroup always asks on DOWN.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && mTouchModeAbove == TOUCHMODE_FULLSCREEN) {
            float dx = ev.getX() - mDownX;
            if (dx > mTouchSlop) {
                mOpen = mOpen == -1 ? 0 : 1;
            } else if (dx < -mTouchSlop) {
                mOpen = mOpen == 1 || mMode != LEFT_RIGHT ? 0 : -1;
            }
            update();
        }
        return true;
    }
}
