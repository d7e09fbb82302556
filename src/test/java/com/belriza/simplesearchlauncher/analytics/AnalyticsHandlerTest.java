package com.belriza.simplesearchlauncher.analytics;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Events queued in the analytics database and handed on by a sync. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsHandlerTest {

    @Test
    public void eventsAreQueuedUntilASyncDeliversThem_failuresStayQueued() throws Exception {
        // The application's onCreate has set up the handler (and logged its own start event).
        Context context = RuntimeEnvironment.getApplication();
        AnalyticsHandler handler = AnalyticsHandler.getInstance();
        AnalyticsDatabaseHelper db = new AnalyticsDatabaseHelper(context);
        waitForQueue(handler);
        int before = db.getLogs(100).size();

        final List<String> delivered = new ArrayList<>();
        final boolean[] up = {false};
        handler.setSender(logs -> {
            if (up[0]) {
                delivered.addAll(logs);
            }
            return up[0];
        });

        handler.ev("ev_app_on_create");
        handler.logEvent("ev_search", new AnalyticsHandler.EventProp().add("query_input", "pizza").add("count", 2));

        // The backend is down: nothing is lost, each log counts a failure.
        handler.requestLogsSync(true);
        waitForQueue(handler);
        List<AnalyticsDatabaseHelper.LogInfo> queued = db.getLogs(100);
        assertEquals(before + 2, queued.size());
        assertEquals(1, queued.get(0).numFailures);

        up[0] = true;
        handler.requestLogsSync(true);
        waitForQueue(handler);
        assertEquals(0, db.getLogs(100).size());
        assertEquals(before + 2, delivered.size());
        JSONObject search = new JSONObject(delivered.get(delivered.size() - 1));
        assertEquals("pizza", search.getJSONObject("props").getString("query_input"));
    }

    /** Waits until the handler's worker has run everything queued so far. */
    private static void waitForQueue(AnalyticsHandler handler) throws Exception {
        handler.mExecutor.submit(() -> { }).get(60, TimeUnit.SECONDS);
    }
}
