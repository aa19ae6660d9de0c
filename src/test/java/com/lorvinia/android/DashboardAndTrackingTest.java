/*
 * Robolectric tests that drive the dashboard screen and the JRHService location tracking against
 * the stub backend, built on helpers from ListsTest, TestSupport and MapAndDetailsTest. The
 * dashboard tests set filters through list dialogs with choose, read pie slices with chart, send a
 * report through the app's own REST client with call, and walk the floating menu with icons. The
 * tracking test fixes the tracked hours and the device position before starting the service, then
 * moves the position and advances the main looper by one check interval. After each interval it
 * reads the stored time of the last fence report.
 */
package com.lorvinia.android;

import static com.lorvinia.android.ListsTest.click;
import static com.lorvinia.android.ListsTest.home;
import static com.lorvinia.android.ListsTest.tile;
import static com.lorvinia.android.MapAndDetailsTest.locatedAt;
import static com.lorvinia.android.TestSupport.answered;
import static com.lorvinia.android.TestSupport.errorPage;
import static com.lorvinia.android.TestSupport.next;
import static com.lorvinia.android.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.mikephil.charting.data.PieDataSet;
import com.google.android.gms.maps.model.Circle;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lorvinia.android.helper.RESTClient;
import com.lorvinia.android.helper.Utils;
import com.lorvinia.android.model.Menu;
import com.lorvinia.android.service.JRHService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import cz.msebera.android.httpclient.Header;

/** J38 dashboard, J39 location tracking (JRHService) against the stub backend. */
@RunWith(RobolectricTestRunner.class)
public class DashboardAndTrackingTest {

    /** Picks the item of the list dialog now showing. */
    private static void choose(int index) {
        // Requiring the dialog to be showing skips one that has already closed, and the wait for
        // it to hide below makes the next choose see the following dialog rather than this one.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        click(dialog.getRecyclerView(), index);
        waitUntil(() -> !dialog.isShowing());
    }

    /** The slices of the chart page, as "label" lines after the chart's title. */
    private static List<String> chart(DashboardActivity dashboard, int page) {
        List<String> slices = new ArrayList<>();
        ChartFragment fragment = (ChartFragment) dashboard.adapter.getItem(page);
        // Returns an empty list while the chart or its data is not yet built, so the polling
        // comparisons keep waiting instead of failing on null.
        if (fragment.chart == null || fragment.chart.getData() == null) return slices;
        PieDataSet data = fragment.chart.getData().getDataSet();
        // The first line is the data set's label, for example "Works by status", and each slice
        // label such as "Complete: 0" follows it.
        slices.add(data.getLabel());
        for (int i = 0; i < data.getEntryCount(); i++) slices.add(data.getEntryForIndex(i).getLabel());
        return slices;
    }

    /** A request as the app makes it, answered before this returns. */
    private static JSONObject call(Context context, String endpoint, RequestParams params) {
        // Only the JSONObject success callback fills this, so the wait ends only on such an
        // answer.
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        RESTClient.post(context, endpoint, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                answer.set(response);
            }
        });
        waitUntil(() -> answer.get() != null);
        return answer.get();
    }

    /**
     * Gathers views depth-first in child order whose id is the menu's label icon, so the list
     * keeps the menu's order for the screens array below.
     */
    private static List<View> icons(View view, List<View> found) {
        if (view.getId() == com.wangjie.rapidfloatingactionbutton.R.id.rfab__content_label_list_icon_iv) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) icons(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    @Test
    public void dashboardChartsCountTheWorksOfTheChosenFiltersAndItsMenuOpensTheScreens() {
        DashboardActivity dashboard = tile(home("9000000701"), 0, DashboardActivity.class);
        // Two charts plus the MasterFragment at index 2 give the three pages.
        waitUntil(() -> dashboard.graphItems.size() == 2 && dashboard.adapter.getCount() == 3);
        assertTrue(dashboard.adapter.getItem(2) instanceof MasterFragment);
        assertEquals("TODAY", ((Button) dashboard.findViewById(R.id.dashboard_date_button)).getText().toString());
        assertEquals("RAMPUR BLOCK", ((Button) dashboard.findViewById(R.id.dashboard_jurisdiction_button)).getText().toString());

        // The three picks are taken in turn as sector, sub sector and service, as the button texts
        // below confirm.
        dashboard.onSector(null);
        choose(1);
        choose(0);
        choose(1);
        assertEquals("WATER SUPPLY", ((Button) dashboard.findViewById(R.id.dashboard_sector_button)).getText().toString());
        assertEquals("HAND PUMP", ((Button) dashboard.findViewById(R.id.dashboard_subsector_button)).getText().toString());
        assertEquals("MAINTENANCE", ((Button) dashboard.findViewById(R.id.dashboard_service_button)).getText().toString());
        // the maintained pump of the sector was added in 2024, not today
        waitUntil(() -> chart(dashboard, 0).equals(List.of("Works by status", "Complete: 0", "In Complete: 0")));

        // a progress report on it today, as an inspection sends it
        RequestParams progress = new RequestParams("mobilenumber", "9000000701", "post_type", "project_progress",
                "project_id", "801", "physical_progress", "75", "status", "In Complete", "project_inspection_status", "Maintenance");
        // The report gives project 801 status "In Complete" and 75 physical progress. After the
        // date dialog is answered with its first entry, the counts become "In Complete: 1" and
        // "75%: 1".
        call(dashboard, "listInfo/v2/all", progress);
        dashboard.onDate(null);
        choose(0);
        waitUntil(() -> chart(dashboard, 0).equals(List.of("Works by status", "Complete: 0", "In Complete: 1")));
        ViewPager pager = dashboard.findViewById(R.id.dashboad_viewpager);
        // The second chart is read only after the pager moves to page 1.
        pager.setCurrentItem(1);
        waitUntil(() -> chart(dashboard, 1).equals(List.of("Physical progress", "Not started: 0", "25%: 0", "50%: 0", "75%: 1", "Completed: 0")));

        // the jurisdiction button opens the spinner's list, whose choice filters the charts
        dashboard.onJurisdiction(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 0);
        // Picking row 3 gives SITAPUR BLOCK, where both counts are back to zero.
        waitUntil(() -> chart(dashboard, 0).equals(List.of("Works by status", "Complete: 0", "In Complete: 0")));
        assertEquals("SITAPUR BLOCK", ((Button) dashboard.findViewById(R.id.dashboard_jurisdiction_button)).getText().toString());

        // Each name is the started component's short class name with its dots removed, followed by
        // its "type" extra when there is one. For example, ".MapActivity" with type "project"
        // becomes "MapActivity project".
        String[] screens = {"ShadowActivity", "EventsActivity", "NaturalActivity", "MapActivity project", "MasterActivity Dynamic",
                "MasterActivity notice", "MapActivity landmark"};
        // The content is expanded before its icons are gathered, and seven icons are expected, one
        // per screen.
        dashboard.rfabHelper.expandContent();
        List<View> items = icons(dashboard.rfabHelper.obtainRFAContent(), new ArrayList<>());
        assertEquals(7, items.size());
        for (int i = 0; i < 7; i++) {
            items.get(i).performClick();
            // Each click is checked against the intent it started, because the next started
            // activity is taken off the queue on every pass.
            Intent started = shadowOf(dashboard).getNextStartedActivity();
            String screen = started.getComponent().getShortClassName().replace(".", "");
            assertEquals(screens[i], started.hasExtra("type") ? screen + " " + started.getStringExtra("type") : screen);
        }
    }

    private static String text(DashboardActivity dashboard, int button) {
        return ((Button) dashboard.findViewById(button)).getText().toString();
    }

    @Test
    public void dashboardFetchesAMissingOrUnreadableCacheAndTakesASectorWithoutSubSectorsAndAChartWithoutData() throws Exception {
        Context context = TestSupport.signedIn("9000000701");
        // Both an empty object and text that is not JSON still end with the default jurisdiction
        // and six spinner entries, so the dashboard has fetched the parameters again.
        for (String cache : new String[]{"{}", "not json"}) {
            Utils.saveJSONObject(context, "getAllSearchParametersAdvance/v2/searchparams", cache);
            DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
            waitUntil(() -> dashboard.graphItems.size() == 2 && dashboard.adapter.getCount() == 3);
            assertEquals("RAMPUR BLOCK", text(dashboard, R.id.dashboard_jurisdiction_button));
            assertEquals(6, dashboard.jurisdictionSpinner.getCount());
        }

        // Removes reporting_parameters from the first scheme in the cache that was just refetched.
        // Choosing sector 0 then leaves the sub sector at its placeholder, and no further dialog
        // is answered.
        JSONObject options = new JSONObject(Utils.loadJSONObject(context, "getAllSearchParametersAdvance/v2/searchparams"));
        options.getJSONArray("scheme").getJSONObject(0).remove("reporting_parameters");
        Utils.saveJSONObject(context, "getAllSearchParametersAdvance/v2/searchparams", options.toString());
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.onSector(null);
        choose(0);
        assertEquals("RURAL ROADS", text(dashboard, R.id.dashboard_sector_button));
        assertEquals("SELECT SUB SECTOR", text(dashboard, R.id.dashboard_subsector_button));

        // a chart element that is null gets no page: the pages stay in step with the charts
        TestSupport.changed("graphs/v2/byservice", body -> body.replace("\"charts\":[", "\"charts\":[null,"), () -> {
            DashboardActivity charts = Robolectric.buildActivity(DashboardActivity.class).setup().get();
            waitUntil(() -> charts.graphItems.size() == 2 && charts.adapter.getCount() == 3);
        });
    }

    /** Whether the service reports at its next check, a check interval from now. */
    private static boolean reportsAtNextCheck(Context context) {
        // Clearing the stored time first means any value above zero after one interval was written
        // by this check. JRHService must already be running.
        Utils.saveLastGeoFenceReport(context, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(JRHService.CHECK_INTERVAL_MS));
        return Utils.loadLastGeoFenceReport(context) > 0;
    }

    @Test
    public void trackingReportsAPositionOutsideEveryFenceInTrackedTimeOnly() throws Exception {
        // The point is 0.0003 degrees of latitude, about 33 m, from the fence centre of 26.8467,
        // so it is inside the 200 m fence and the first check stores no report.
        locatedAt(26.8470, 80.9465); // in the user's block, whose fence is 200 m round its centre
        MainActivity home = home("9000000702");
        // tracked all day, no closed day: the checks do not depend on the time of the test
        Utils.saveOpeningTime(home, "00:00");
        Utils.saveClosingTime(home, "23:59");
        Utils.saveGraceTime(home, "0");
        Utils.saveClosedDay(home, "");
        Robolectric.buildService(JRHService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Utils.loadLastGeoFenceReport(home));

        // 0.0133 degrees north of the centre is about 1.5 km, far outside the 200 m radius.
        locatedAt(26.8600, 80.9462);
        assertTrue(reportsAtNextCheck(home));
        answered(); // the report is with the backend

        // With every day closed, no report is sent.
        Utils.saveClosedDay(home, "Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, Sunday");
        assertTrue(!reportsAtNextCheck(home));
        Utils.saveClosedDay(home, "");
        // 720 minutes is 12 hours taken off each end of 00:00 to 23:59, which leaves no tracked
        // time.
        Utils.saveGraceTime(home, "720"); // late arrival and early leaving allowed all day
        assertTrue(!reportsAtNextCheck(home));
        Utils.saveGraceTime(home, "0");
        // With tracking off, no report is sent even inside tracked time.
        Utils.saveGeoFenceTracking(home, false);
        assertTrue(!reportsAtNextCheck(home));

        // the day's record shows the reported position and the fence
        Intent open = new Intent(home, MasterActivity.class).putExtra("type", "Dynamic").putExtra("menu",
                new Menu("Geo fencing", "faw-edit", "listInfo/v2/all?mobilenumber=9000000702&post_type=geo_fencing", "geo_fencing"));
        MasterActivity records = Robolectric.buildActivity(MasterActivity.class, open).setup().get();
        // The one geo_fencing record counts the single crossing reported above.
        waitUntil(() -> records.genericList.size() == 1);
        assertEquals("Crossed: 1", records.genericList.get(0).getDesc2());
        click(records.findViewById(R.id.master_list), 0);
        DetailsActivity record = next(records, DetailsActivity.class);
        waitUntil(() -> record.mMap != null && record.mMap.getMarkers().size() == 1 && record.mMap.getCircles().size() == 1);
        // The marker is at the reported 26.8600, and the circle uses the fence centre and 200 m
        // radius from the tracking test's opening setup.
        assertEquals(26.86, record.mMap.getMarkers().get(0).getPosition().latitude, 1e-9);
        Circle fence = record.mMap.getCircles().get(0);
        assertEquals(26.8467, fence.getCenter().latitude, 1e-9);
        assertEquals(200, fence.getRadius(), 1e-9);

        // a report the backend answers with an error page is kept for the replay
        Utils.saveGeoFenceTracking(home, true);
        // Under the error page the check still stores its report time, and the request parameters
        // are kept once for the replay.
        errorPage(() -> {
            assertTrue(reportsAtNextCheck(home));
            waitUntil(() -> Utils.loadRequestParams(home).size() == 1);
        });
    }
}
