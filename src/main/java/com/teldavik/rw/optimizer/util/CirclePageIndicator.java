/*
 * Draws a row of outlined circles, one per adapter page of the attached ViewPager, with a filled
 * circle that slides between them as the pager scrolls. setViewPager makes this view the pager's
 * page-change listener. Scroll events update mCurrentPage and mPageOffset, which onDraw reads. A
 * listener set through setOnPageChangeListener receives each event after this view has handled it.
 * setViewPager must come before setCurrentItem, which uses the pager directly.
 */
package com.teldavik.rw.optimizer.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One circle per page of its ViewPager, the current page's filled. It listens to the pager itself
 * and hands every page event on to the listener it is given.
 */
public class CirclePageIndicator extends View implements PageIndicator {
    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;
    private float mPageOffset;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The radius is 4 density-independent pixels, e.g. 8 px at density 2. The stroke is a
        // third of the radius, and each circle's slot is three radii wide.
        mRadius = 4 * getResources().getDisplayMetrics().density;
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setStrokeWidth(mRadius / 3);
        mPaintStroke.setColor(Color.GRAY);
        mPaintFill.setColor(Color.WHITE);
    }

    private int getCount() {
        // No pager or no adapter counts as zero pages, so the view measures to just its padding
        // and draws nothing.
        return (mViewPager == null || mViewPager.getAdapter() == null) ? 0
                : mViewPager.getAdapter().getCount();
    }

    @Override
    public void setViewPager(ViewPager view) {
        mViewPager = view;
        // A ViewPager holds a single listener here, so any listener already on it is replaced; an
        // outside listener must go through setOnPageChangeListener to keep receiving events.
        mViewPager.setOnPageChangeListener(this);
        mCurrentPage = view.getCurrentItem();
        requestLayout();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the page on the left of the scroll and positionOffset its fraction toward
        // the next page. For example, position 1 with offset 0.5 draws the fill halfway between
        // the second and third circles.
        mCurrentPage = position;
        mPageOffset = positionOffset;
        invalidate();
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // During a scroll the offset is nonzero and onPageScrolled already moves the fill, so a
        // selection only moves it while the pager is at rest.
        if (mPageOffset == 0f) {
            mCurrentPage = position;
            invalidate();
        }
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is one slot per page plus padding. Height is the diameter plus the stroke plus one
        // pixel, e.g. radius 8 gives 16 + 2.67, truncated to 18, plus 1 = 19.
        final int spacing = (int) (3 * mRadius);
        final int width = getPaddingLeft() + getPaddingRight() + getCount() * spacing;
        final int height = getPaddingTop() + getPaddingBottom() + (int) (2 * mRadius + mPaintStroke.getStrokeWidth()) + 1;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int count = getCount();
        if (count == 0) {
            return;
        }
        // the row of circles is centred in the view
        final float spacing = 3 * mRadius;
        // The first centre sits half a slot into a row centred on the full width, not the padded
        // width. For example, width 100 with 3 pages of 24 gives (100 - 72) / 2 + 12 = 26.
        final float left = (getWidth() - count * spacing) / 2 + spacing / 2;
        final float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * spacing, cy, mRadius, mPaintStroke);
        }
        // The fill is drawn last so it covers the outline of the circle it sits on.
        canvas.drawCircle(left + (mCurrentPage + mPageOffset) * spacing, cy, mRadius, mPaintFill);
    }
}
