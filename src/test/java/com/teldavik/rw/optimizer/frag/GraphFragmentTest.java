/*
 * Renders the usage graph into a bitmap-backed Canvas and reads back, through the legacy canvas
 * shadow's history, one bar and one day label per day plus the two average lines, at the y
 * positions recomputed by y(). Before MainActivity starts, the first test needs a supported
 * product, a device id, Wi-Fi, a signed EULA, enabled components and completed onboarding;
 * Host.pump then runs the work that follows. The second test uses a bare GraphView whose
 * drawSeries does nothing, to check that resetData marks the content child for redrawing.
 */
package com.teldavik.rw.optimizer.frag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.teldavik.rw.optimizer.MainActivity;
import com.teldavik.rw.optimizer.OptimizerApp;
import com.teldavik.rw.optimizer.R;
import com.teldavik.rw.optimizer.graph.GraphView;
import com.teldavik.rw.optimizer.graph.RepublicGraphView;
import com.teldavik.rw.usage.UsageData;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import host.Host;
import host.Wifi;
import stubs.servers.StubServers;

/** The usage graph in the sliding panel, drawn from the figures that the usage stand-in serves. */
@RunWith(RobolectricTestRunner.class)
public class GraphFragmentTest {
	/**
	 * WIDTH and HEIGHT are the size the graph is measured and laid out at. LABEL_BUFFER is the top
	 * offset that y() adds.
	 */
	private static final int WIDTH = 400, HEIGHT = 240, LABEL_BUFFER = 40;

	private final OptimizerApp mApp = (OptimizerApp) Host.app();

	@BeforeClass
	public static void startServers() throws Exception {
		StubServers.startAll();
	}

	private static float y(int figure) {
		// Maps a percentage to a y coordinate in the upper half of the area below the buffer. With
		// these sizes, 100 gives 40, 50 gives 200/2*0.5+40 = 90, and 0 gives 140.
		return (HEIGHT - LABEL_BUFFER) / 2f * (1f - figure / 100f) + LABEL_BUFFER;
	}

	@Test
	public void graphDrawsADayBarPerFigureAndBothAverages() {
		ReflectionHelpers.setStaticField(Build.class, "PRODUCT", mApp.getResources().getStringArray(R.array.supported_products)[0]);
		// Gives TelephonyManager a device id before the app starts.
		shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		Wifi.associate(72);
		// the EULA accepted: the app's forced usage fetch, then onboarding done
		mApp.getOnboarding().signEULA();
		mApp.enableApplicationComponents();
		mApp.getOnboarding().completeOnboard();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.pump();

		UsageData usage = mApp.getUsageData();
		assertNotNull(usage);
		ViewGroup area = (ViewGroup) activity.findViewById(R.id.usage_graph_area);
		// The graph area must hold exactly one child, the graph view.
		assertEquals(1, area.getChildCount());
		RepublicGraphView graph = (RepublicGraphView) area.getChildAt(0);
		// No window lays out the view, so it is measured and laid out by hand at the test's size
		// before drawing.
		graph.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
		graph.layout(0, 0, WIDTH, HEIGHT);
		Canvas canvas = new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888));
		graph.draw(canvas);
		// The legacy canvas shadow records the draw calls so that they can be read back in order.
		ShadowLegacyCanvas drawn = Shadow.extract(canvas);

		// Only the day bars are drawn as rectangles, so the rectangle count equals the number of
		// days.
		assertEquals(usage.daysOfWeek.length, drawn.getRectPaintHistoryCount());
		for (int i = 0; i < usage.daysOfWeek.length; i++) {
			ShadowCanvas.RectPaintHistoryEvent bar = drawn.getDrawnRect(i);
			assertEquals(y(usage.personal[i]), bar.bottom, 0.01);
			// Each label is the day name's first letter in lower case; a day name starting with
			// "M" would give "m".
			assertEquals(usage.daysOfWeek[i].substring(0, 1).toLowerCase(), drawn.getDrawnTextEvent(i).text);
		}
		assertEquals(y(usage.personalAvg), drawn.getDrawnLine(0).startY, 0.01);
		assertEquals(y(usage.communityAvg), drawn.getDrawnLine(1).startY, 0.01);
	}

	@Test
	public void resetDataDrawsTheSeriesAgain() {
		GraphView.GraphViewSeries series = new GraphView.GraphViewSeries(
				new GraphView.GraphViewData[] {new GraphView.GraphViewData("m", 0, 0.5)});
		// drawSeries is overridden to do nothing, so only the view machinery of GraphView is
		// exercised.
		GraphView graph = new GraphView(mApp) {
			@Override
			public void drawSeries(Canvas canvas, GraphView.GraphViewData[] values, float width, float height) {}
		};
		graph.addSeries(series);
		graph.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
		graph.layout(0, 0, WIDTH, HEIGHT);
		// The first draw leaves the views clean; without it, isDirty would be true whether or not
		// resetData did anything.
		graph.draw(new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)));

		// Replaces the single point with another one-point array.
		series.resetData(new GraphView.GraphViewData[] {new GraphView.GraphViewData("t", 0, -0.5)});
		// the content view that draws the series is to be drawn again, not only the layout around it
		assertTrue(graph.getChildAt(0).isDirty());
	}
}
