/*
 * Sends ConnectivityWidgetProvider a Wi-Fi-down ACTION_WIFI_CONNECTION_STATE. It then checks that
 * this leads to exactly one LocaleConditionUpdater.ACTION_REQUEST_QUERY broadcast, carrying
 * MainActivity's class name as EXTRA_ACTIVITY.
 */
package com.teldavik.rw.optimizer.locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.teldavik.rw.optimizer.MainActivity;
import com.teldavik.rw.optimizer.OptimizerApp;
import com.teldavik.rw.optimizer.widget.ConnectivityWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocaleConditionUpdaterTest {

    @Test
    public void routingChangeAsksLocaleToQueryCondition() {
        final Application app = RuntimeEnvironment.getApplication();
        // Wi-Fi reported down: the widget resolves to cell routing and tells local listeners
        new ConnectivityWidgetProvider().onReceive(app,
                new Intent(OptimizerApp.Intent.ACTION_WIFI_CONNECTION_STATE)
                        .putExtra(OptimizerApp.Intent.EXTRA_CONNECTION, false));
        // Runs the main looper's posted work so that the updater's broadcast has been sent before
        // the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        final List<Intent> queries = new ArrayList<Intent>();
        // Every broadcast the application sent is recorded; only those with the request-query
        // action are kept.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (LocaleConditionUpdater.ACTION_REQUEST_QUERY.equals(sent.getAction())) {
                queries.add(sent);
            }
        }
        // Exactly one query is expected, so a duplicate request fails the test as surely as none
        // does.
        assertEquals(1, queries.size());
        assertEquals(MainActivity.class.getName(),
                queries.get(0).getStringExtra(LocaleConditionUpdater.EXTRA_ACTIVITY));
    }
}
