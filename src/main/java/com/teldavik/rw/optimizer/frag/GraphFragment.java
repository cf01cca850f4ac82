/*
 * Draws the personal usage graph from UsageData events delivered on the app's Otto bus. The
 * fragment subscribes in onStart and unsubscribes in onStop, so only updates posted while it is
 * started get drawn. Each valid update replaces the graph with a new one showing one point per day
 * plus the personal and community averages.
 */
package com.teldavik.rw.optimizer.frag;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teldavik.rw.optimizer.OptimizerApp;
import com.teldavik.rw.optimizer.R;
import com.teldavik.rw.optimizer.graph.GraphView;
import com.teldavik.rw.optimizer.graph.RepublicGraphView;
import com.teldavik.rw.usage.UsageData;
import com.squareup.otto.Subscribe;

import java.util.Locale;

public class GraphFragment extends Fragment {
    private static final String TAG = GraphFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.graph, parent, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        OptimizerApp.getApp().getBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        OptimizerApp.getApp().getBus().unregister(this);
    }

    @Subscribe
    public void onUsageDataChange(UsageData usageData) {
        Log.d(TAG, "usage data -> " + usageData);
        renderGraph(usageData);
    }

    private void renderGraph(UsageData usageData) {
        // Requires at least one day and three arrays of equal length; anything else leaves the
        // current graph untouched.
        if (usageData == null || usageData.daysOfWeek.length <= 0
                || usageData.daysOfWeek.length != usageData.personal.length
                || usageData.personal.length != usageData.community.length) {
            // TODO internal error
            return;
        }

        ViewGroup graphArea = (ViewGroup) getActivity().findViewById(R.id.usage_graph_area);
        if (null != graphArea) {
            // Old graphs are removed first, so repeated events never stack views.
            graphArea.removeAllViews();

            GraphView.GraphViewData[] graphViewData = new GraphView.GraphViewData[usageData.daysOfWeek.length];
            for (int i = 0; i < usageData.daysOfWeek.length; ++i) {
                // TODO localize day of week letter
                String day = (usageData.daysOfWeek[i].toLowerCase(Locale.US).charAt(0)) + "";
                // Values are divided by 100.0, so 75 becomes 0.75; the community array is checked
                // for length, but only its average is drawn.
                double value = usageData.personal[i] / 100.0;
                graphViewData[i] = new GraphView.GraphViewData(day, 0, value);
            }

            RepublicGraphView graph = new RepublicGraphView(getActivity());
            graph.setSeries(graphViewData);
            graph.setPersonalAverage(usageData.personalAvg / 100.0);
            graph.setCommunityAverage(usageData.communityAvg / 100.0);

            graphArea.addView(graph);
        }
    }
}
