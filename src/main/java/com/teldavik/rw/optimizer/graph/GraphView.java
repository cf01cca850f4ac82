package com.teldavik.rw.optimizer.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds data series and draws each through drawSeries into one full-size child view; subclasses
 * decide how a series looks.
 */
public abstract class GraphView extends LinearLayout {

	private class GraphViewContentView extends View {
		private float mHeight;
		private float mWidth;

		public GraphViewContentView(Context context) {
			super(context);
			setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// One Paint is shared by every series and by subclasses, so each draw pass has to set
			// whatever it relies on.
			mPaint.setAntiAlias(true);
			mPaint.setStrokeWidth(0);

			// height and width
			mHeight= getHeight();
			mWidth= getWidth();

			// =======================================================
			for (int i= 0; i < mGraphSeries.size(); i++) {
				drawSeries(canvas, getValues(i), mWidth, mHeight);
			}
		}

	}	//	GraphViewContentView

	/**
	 * represenatation of the data to be graphed
	 */
	static public class GraphViewData {
		final public double x;
		final public double y;
		final public String label;

		public GraphViewData(final String label, final double x, final double y) {
			this.label= label;
			this.x= x;
			this.y= y;
		}
	}

	private final List<GraphViewSeries> mGraphSeries;

	/**
	 * graph series
	 */
	static public class GraphViewSeries {
		/**
		 * graph views object
		 */
		private final List<GraphView> mGraphViews= new ArrayList<GraphView>();

		/**
		 * the data
		 */
		/* package */ GraphViewData[] mValues;

		public GraphViewSeries(final GraphViewData[] values) {
			// The array is kept as given, not copied.
			mValues= values;
		}

		/**
		 * add graph view; called by GraphView so we can
		 * redraw when the series data changes
		 * 
		 * @param graphView	graph view object
		 */
		public void addGraphView(final GraphView graphView) {
			mGraphViews.add(graphView);
		}

		/**
		 * append data
		 * 
		 * @param value		value to add
		 */
		public void appendData(GraphViewData value) {
			// copy old values to new
			final GraphViewData[] newValues= new GraphViewData[mValues.length + 1];
			System.arraycopy(mValues, 0, newValues, 0, mValues.length);
			newValues[mValues.length]= value;
			mValues= newValues;
		}

		/**
		 * reset the data
		 * 
		 * @param values	values to reset with
		 */
		public void resetData(GraphViewData[] values) {
			// set new data
			mValues= values;

			// notify graphs
			for (final GraphView g : mGraphViews) {
				// Every graph that has added this series is invalidated, including graphs that
				// later removed it.
				g.redrawAll();
			}
		}

	}

	/**
	 * simple base for a graph
	 * 
	 * @param context
	 */
	public GraphView(Context context) {
		super(context);
		setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));

		mPaint= new Paint();
		mGraphSeries= new ArrayList<GraphViewSeries>();

		addView(new GraphViewContentView(context), new LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
	}

	/**
	 * get values for a given index
	 * 
	 * @param ix	index into graph series
	 * @return	graph data values
	 */
	private GraphViewData[] getValues(int ix) {
		return mGraphSeries.get(ix).mValues;
	}

	/**
	 * add data
	 * 
	 * @param data		graph data
	 */
	public void addSeries(GraphViewSeries data) {
		// Registers this graph with the series first, so that resetData can trigger redrawAll on
		// it.
		data.addGraphView(this);
		mGraphSeries.add(data);
	}

	/**
	 * remove data
	 * 
	 * @param series		series to remove
	 */
	public void removeSeries(GraphViewSeries series) {
		mGraphSeries.remove(series);
	}

	/**
	 * reemove data by index
	 * 
	 * @param index			index of data to remove
	 */
	public void removeSeries(final int index) {
		mGraphSeries.remove(index);
	}

	/**
	 * force a redraw; derived classes should overwrite
	 * if the need to be notified when graph data is changed
	 */
	public void redrawAll() {
		invalidate();
		// the series are drawn by the content view, which a hardware-accelerated redraw of this
		// layout alone does not draw again
		getChildAt(0).invalidate();
	}

	public abstract void drawSeries(final Canvas canvas,
			final GraphViewData[] values, final float width,
			final float height);

	protected final Paint mPaint;
}
