package com.teldavik.rw.optimizer.sliding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Holds the content and, behind it, one panel (the view). Opening slides the content up and
 * uncovers the panel along the bottom edge; the behind offset is how much of the content stays in
 * sight. While sliding is enabled, a vertical drag over the content moves it too.
 */
public class SlidingView extends ViewGroup {
    /** The panel's place: along the bottom edge, uncovered by sliding the content up. */
    public static final int BOTTOM = 4096;
    /** The touch mode in which a drag anywhere over the content slides it. */
    public static final int TOUCHMODE_FULLSCREEN = 1;

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private View mContent;
    private View mView;
    private int mMode = BOTTOM;
    private boolean mSlidingEnabled;
    private int mTouchModeAbove;
    private int mBehindOffset;
    private float mBehindScrollScale;
    private float mFadeDegree;
    private int mShadowWidth;
    private Drawable mShadow;
    private OnOpenedListener mOpenedListener;
    private OnClosedListener mClosedListener;

    private boolean mShowing;
    /** 0 while closed, 1 while open, in between during a drag. */
    private float mOpen;
    private boolean mDragging;
    private float mDownX;
    private float mDownY;
    private float mDownOpen;
    private final int mTouchSlop;

    public SlidingView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setContent(View content) {
        mContent = content;
        addView(content);
    }

    /**
     * Puts the panel behind the content, replacing any earlier one. It is attached at once, so its
     * views can be found through the activity.
     */
    public void setView(View view, int mode) {
        if (mView != null) {
            removeView(mView);
        }
        mView = view;
        addView(view, 0);
        setMode(mode);
    }

    /** The panel's place; BOTTOM is the one this view lays out. */
    public void setMode(int mode) {
        mMode = mode;
        requestLayout();
    }

    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        mShadow = getResources().getDrawable(resId);
        invalidate();
    }

    /** How far the panel moves for each pixel that the content moves (0 keeps it still). */
    public void setBehindScrollScale(float scale) {
        mBehindScrollScale = scale;
    }

    /** How much the panel is faded while it is still covered (0 never fades it). */
    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    /** The height of content left in sight while the panel is open. */
    public void setBehindOffset(int offset) {
        mBehindOffset = offset;
        requestLayout();
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOpenedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mClosedListener = listener;
    }

    public boolean isViewShowing() {
        return mShowing;
    }

    public void showView() {
        mShowing = true;
        setOpen(1f);
        if (mOpenedListener != null) {
            mOpenedListener.onOpened();
        }
    }

    public void showContent() {
        mShowing = false;
        setOpen(0f);
        if (mClosedListener != null) {
            mClosedListener.onClosed();
        }
    }

    private int getPanelHeight() {
        return Math.max(0, getHeight() - mBehindOffset);
    }

    private void setOpen(float open) {
        mOpen = open;
        final int distance = getPanelHeight();
        mContent.setTranslationY(-mOpen * distance);
        if (mView != null) {
            mView.setTranslationY((1f - mOpen) * distance * mBehindScrollScale);
            mView.setAlpha(1f - (1f - mOpen) * mFadeDegree);
            mView.setVisibility(mOpen > 0f ? VISIBLE : INVISIBLE);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = getDefaultSize(0, widthMeasureSpec);
        final int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        final int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        mContent.measure(exactWidth, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        if (mView != null) {
            mView.measure(exactWidth, MeasureSpec.makeMeasureSpec(
                    Math.max(0, height - mBehindOffset), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;
        final int height = b - t;
        mContent.layout(0, 0, width, height);
        if (mView != null && mMode == BOTTOM) {
            mView.layout(0, height - mView.getMeasuredHeight(), width, height);
        }
        setOpen(mOpen);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // the content casts its shadow over the uncovered panel
        if (mShadow != null && mOpen > 0f) {
            final int edge = (int) (mContent.getBottom() + mContent.getTranslationY());
            mShadow.setBounds(0, edge, getWidth(), edge + mShadowWidth);
            mShadow.draw(canvas);
        }
    }

    private boolean canSlide() {
        return mSlidingEnabled && mTouchModeAbove == TOUCHMODE_FULLSCREEN && mView != null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return canSlide() && track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canSlide()) {
            return false;
        }
        track(ev);
        return true;
    }

    /**
     * Follows one gesture; true once it has become a vertical drag. On release the panel settles
     * open or closed, whichever is nearer.
     */
    private boolean track(MotionEvent ev) {
        final float dy = ev.getY() - mDownY;
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = ev.getX();
            mDownY = ev.getY();
            mDownOpen = mOpen;
            mDragging = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (!mDragging && Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(ev.getX() - mDownX)) {
                mDragging = true;
            }
            if (mDragging && getPanelHeight() > 0) {
                setOpen(Math.max(0f, Math.min(1f, mDownOpen - dy / getPanelHeight())));
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mDragging) {
                mDragging = false;
                if (mOpen > 0.5f) {
                    showView();
                } else {
                    showContent();
                }
            }
            break;
        }
        return mDragging;
    }
}
