/*
 * Draws one series as vertical bars, with a white line for the personal average, a coloured line
 * for the community average, and four icons. Values and averages share one scale: y = 1 lands at
 * the top of the plot area, just under a 40-pixel label strip, and y = -1 lands on the bottom
 * edge. setSeries is the only way to add data, because addSeries throws. Both averages must be set
 * before drawing, or their lines sit at the bottom edge.
 */
package com.teldavik.rw.optimizer.graph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.teldavik.rw.optimizer.R;

public class RepublicGraphView extends GraphView {
	/**
	 * Gap in pixels that is removed from each bar's width so that neighbouring bars stay apart.
	 */
	private static final int BORDER= 15;
	/**
	 * Top strip kept free for the bar labels, which are drawn at a baseline of 30.
	 */
	public static final int LABEL_BUFFER= 40;
	private static final int ORIGIN_TOP_LEFT= 0;
	private static final int ORIGIN_BOTTOM_LEFT= 1;
	private static final int ORIGIN_TOP_RIGHT= 2;
	private static final int ORIGIN_BOTTOM_RIGHT= 3;

	/**
	 * With the default of -1, the line's y works out to graphHeight + LABEL_BUFFER, which is the
	 * full height, so an unset average is drawn on the bottom edge.
	 */
	private float mPersonalAverage= -1;
	private float mCommunityAverage= -1;
	private Bitmap mPersonalIcon;
	private Bitmap mCommunityIcon;
	private Bitmap mWifiIcon;
	private Bitmap mCellIcon;

	/**
	 * constructor
	 * 
	 * @param context
	 */
	public RepublicGraphView(final Context context) {
		super(context);

		// init the icons
		mPersonalIcon= BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_personal_chart);
		mCommunityIcon= BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_community_chart);
		mWifiIcon= BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_wifi);
		mCellIcon= BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_cell);
	}

	/**
	 * 
	 * @param context
	 * @param attrs
	 */
	public RepublicGraphView(Context context, AttributeSet attrs) {
		super(context);

		// init the icons
		mPersonalIcon= BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_personal_chart);
		mCommunityIcon= BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_community_chart);
		mWifiIcon= BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_wifi);
		mCellIcon= BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_cell);
	}

	/**
	 * set the personal average to draw, must be set prior to
	 * drawing
	 */
	public void setPersonalAverage(final double average) {
		mPersonalAverage= (float)average;
	}

	/**
	 * set the community average to draw, must be set prior to
	 * drawing
	 */
	public void setCommunityAverage(final double average) {
		mCommunityAverage= (float)average;
	}

	/**
	 * set the data series
	 * 
	 * @param data	data series to set
	 */
	public void setSeries(final GraphViewData[] data) {
		//
		// use the parent implementation to add the series since
		// this graph will always only maintain one data set
		//
		super.addSeries(new GraphViewSeries(data));
	}

	@Override
	public void addSeries(final GraphViewSeries data) {
		// Replaced by setSeries, which calls the parent's addSeries directly.
		throw new UnsupportedOperationException("RepublicGraphView only supports one data set series; use setSeries instead");
	}

	@Override
	public void drawSeries(final Canvas canvas, final GraphViewData[] values, final float width, final float height) {
		canvas.drawColor(Color.TRANSPARENT);

		// set up painting
		mPaint.setStyle(Paint.Style.FILL);

		// compute the bar widths
		final float barChartWidth= 0.70f * width;
		final float barChartOffset= 0.15f * width;
		// Bars share the middle 70% of the width, with 15% margins on each side. For example,
		// width 400 with 4 values gives a chart width of 280, an offset of 60 and a bar width of
		// 70.
		final float barWidth= (barChartWidth/ values.length);

		// compute the line for personal & global averages
		final float graphHeight= height- LABEL_BUFFER;
		// For example, height 240 gives graphHeight 200, and an average of 0.5 maps to 100 * 0.5 +
		// 40 = 90.
		final float personalY= (graphHeight / 2) * (1f - mPersonalAverage) + LABEL_BUFFER;
		final float communityY= (graphHeight / 2) * (1f - mCommunityAverage) + LABEL_BUFFER;

		// draw personal average
		final int triangleSize= 10;
		mPaint.setColor(Color.WHITE);
		canvas.drawLine(0, personalY, width, personalY, mPaint);

		// draw left arrow
		final Path personalLeft= new Path();
		personalLeft.moveTo(0, personalY - triangleSize);
		personalLeft.lineTo(triangleSize, personalY);
		personalLeft.lineTo(0, personalY + triangleSize);
		personalLeft.lineTo(0, personalY - triangleSize);
		personalLeft.close();
		canvas.drawPath(personalLeft, mPaint);

		// draw right arrow
		final Path personalRight= new Path();
		personalRight.moveTo(width, personalY - triangleSize);
		personalRight.lineTo(width - triangleSize, personalY);
		personalRight.lineTo(width, personalY + triangleSize);
		personalRight.lineTo(width, personalY - triangleSize);
		personalRight.close();
		canvas.drawPath(personalRight, mPaint);

		// draw community average
		mPaint.setColor(getContext().getResources().getColor(R.color.community_line));
		canvas.drawLine(0, communityY, width, communityY, mPaint);

		// draw the labels
		canvas.drawBitmap(mWifiIcon, null, getRect(10, 10, mWifiIcon, ORIGIN_TOP_LEFT), null);
		canvas.drawBitmap(mCellIcon, null, getRect(10, Math.round(height - 10), mCellIcon, ORIGIN_BOTTOM_LEFT), null);
		// The bottom-right corner is anchored 20 pixels in from the right edge on each average
		// line, so each icon sits just above the end of its line.
		canvas.drawBitmap(mCommunityIcon, null, getRect(Math.round(width - 20), Math.round(communityY), mCommunityIcon, ORIGIN_BOTTOM_RIGHT), null);
		canvas.drawBitmap(mPersonalIcon, null, getRect(Math.round(width - 20), Math.round(personalY), mPersonalIcon, ORIGIN_BOTTOM_RIGHT), null);

		// do the bars
		mPaint.setColor(Color.WHITE);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.widget_small_title));

		for (int i= 0; i < values.length; i++) {
			final float barTop= (graphHeight / 2) * (1f - (float)values[i].y) + LABEL_BUFFER;
			// Every bar has a fixed height of graphHeight / 2 and only moves vertically. With
			// graphHeight 200 and y = 0.5, the top is 90 and the bottom is 190.
			final float barBottom= barTop + graphHeight / 2;
			final float barX= barWidth * i;
			// This is integer division. With 4 values, 15 / 4 = 3, so bar 1 is shifted 3 pixels.
			// Continuing the example, left = 70 + 3 + 60 = 133 and right = 133 + 70 - 15 = 188.
			final float offset= (BORDER / values.length) * i;
			final float left= barX + offset + barChartOffset;
			final float right= left + barWidth - BORDER;
			final float labelCenter= (left + right) / 2f;
			canvas.drawRect(left, barBottom, right, barTop, mPaint);
			// Labels are centred over their bars inside the top label strip.
			canvas.drawText(values[i].label, labelCenter, 30, mPaint);
		}
	}

	/**
	 * Builds the rectangle for a bitmap so that the chosen corner sits at (x, y). For example,
	 * ORIGIN_BOTTOM_LEFT at (10, 230) with a 24x24 icon gives left 10, right 34, top 206 and
	 * bottom 230.
	 */
	private Rect getRect(final int x, final int y, final Bitmap bitmap, final int origin) {
		final int bitmapWidth= bitmap.getWidth();
		final int bitmapHeight= bitmap.getHeight();
		final Rect rect= new Rect();

		switch (origin) {
		case ORIGIN_TOP_LEFT:
			rect.left= x;
			rect.right= rect.left + bitmapWidth;
			rect.top= y;
			rect.bottom= rect.top + bitmapHeight;
			break;

		case ORIGIN_BOTTOM_LEFT:
			rect.left= x;
			rect.right= rect.left + bitmapWidth;
			rect.bottom= y;
			rect.top= rect.bottom - bitmapHeight;
			break;

		case ORIGIN_TOP_RIGHT:
			rect.right= x;
			rect.left= rect.right - bitmapWidth;
			rect.top= y;
			rect.bottom= rect.top + bitmapHeight;
			break;

		case ORIGIN_BOTTOM_RIGHT:
			rect.right= x;
			rect.left= rect.right - bitmapWidth;
			rect.bottom= y;
			rect.top= rect.bottom - bitmapHeight;
			break;
		}

		// Any other origin value leaves all four edges at zero, so the bitmap is drawn into an
		// empty rectangle.
		return rect;
	}
}
