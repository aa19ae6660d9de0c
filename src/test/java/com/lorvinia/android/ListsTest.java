/*
 * Robolectric tests that sign a user in by mobile number, open a screen from the home grid or the
 * drawer, and check the rows, detail tables, charts and dialogs filled from the stub backend's
 * answers. A typical test goes home, then tile or click, then next for the screen that opens. It
 * polls with waitUntil, since rows arrive only after the screen opens. Lists are read straight
 * from each screen's genericList field rather than from its views. The helpers are static and
 * package-visible so other tests in the package can reuse them, and decide chains several of them
 * for each leave decision.
 */
package com.lorvinia.android;

import static com.lorvinia.android.TestSupport.drawer;
import static com.lorvinia.android.TestSupport.next;
import static com.lorvinia.android.TestSupport.signedIn;
import static com.lorvinia.android.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.mikephil.charting.data.PieDataSet;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.lorvinia.android.custom.MyRequestParams;
import com.lorvinia.android.helper.Utils;
import com.lorvinia.android.model.Generic;
import com.lorvinia.android.model.Leave;
import com.lorvinia.android.model.LocalRequestParam;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** J15 broadcasts, J16 leave, J17 staff report, J18 my presence, J19 admin report against the stub backend. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /** Home of a signed-in user, once the grid is built and the search parameters are cached. */
    static MainActivity home(String mobile) {
        // Signs in before the activity is built, so setup(), which takes it through create, start
        // and resume, runs as that user.
        signedIn(mobile);
        final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for two things: the grid adapter that tile's clicks need, and a cached
        // search-parameters string longer than two characters, so more than an empty "{}"; one
        // staff-report test later edits that cache.
        waitUntil(() -> home.gridAdapter != null
                && Utils.loadJSONObject(home, "getAllSearchParametersAdvance/v2/searchparams").length() > 2);
        return home;
    }

    /**
     * Clicks the grid cell at this adapter position and returns the screen of the given class that
     * the click starts, as next finds it.
     */
    static <T extends Activity> T tile(MainActivity home, int position, Class<T> screen) {
        click(home.findViewById(R.id.main_grid_list), position);
        return next(home, screen);
    }

    static void click(RecyclerView list, int position) {
        // A RecyclerView only has a view holder for positions it has laid out, so the position is
        // scrolled into view and polled for before its item view is clicked; without the wait the
        // lookup returns null and the click throws.
        list.scrollToPosition(position);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Picks an item as a tap in the spinner's drop-down does (the drop-down leaves the selected item out). */
    static void pick(MaterialSpinner spinner, int index) {
        // Drop-down rows are matched by equality with the spinner's item at index because the row
        // numbers shift: with items A, B, C and A selected the rows are B, C, so index 2 is row 1.
        // If the item is already selected nothing is clicked and the assertion still holds.
        ListView items = spinner.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).equals(spinner.getItems().get(index))) items.performItemClick(null, i, 0);
        }
        assertEquals(index, spinner.getSelectedIndex());
    }

    /** The (start, count) ranges the list's adapter announces as inserted. */
    static List<int[]> inserts(RecyclerView list) {
        // Only insertions announced after this observer is registered are recorded, so it must be
        // registered before the scroll that loads a page; the returned list fills in as
        // notifications arrive and is never cleared.
        final List<int[]> inserts = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserts.add(new int[]{start, count});
            }
        });
        return inserts;
    }

    /**
     * Returns the first row whose title equals the given one, or -1; a row with a null title
     * before the match would throw.
     */
    static int indexOf(List<Generic> rows, String title) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getTitle().equals(title)) return i;
        }
        return -1;
    }

    /** The value cell of the details table's row with this key, or null. */
    static String cell(Activity details, String key) {
        // Each row is taken to hold the key TextView at child 0 and the value at child 1; the
        // first row whose key matches wins, and a child that is not a TableRow fails the cast.
        TableLayout table = details.findViewById(R.id.details_table);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            if (((TextView) row.getChildAt(0)).getText().toString().equals(key)) {
                return ((TextView) row.getChildAt(1)).getText().toString();
            }
        }
        return null;
    }

    /**
     * Reads the content text of the most recently shown dialog; callers first check that a dialog
     * exists, since getLatestDialog is null until one is shown.
     */
    static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.md_content)).getText().toString();
    }

    @Test
    public void broadcastListShowsTheNoticesAndOpensOneAndTheForm() {
        // Tile 6 opens the broadcast list; the notice is waited for by title rather than by
        // position, and its index is looked up again each time it is used.
        MasterActivity list = tile(home("9000000501"), 6, MasterActivity.class);
        waitUntil(() -> indexOf(list.genericList, "Submit hand pump survey") >= 0);
        assertEquals("Drinking Water", list.genericList.get(indexOf(list.genericList, "Submit hand pump survey")).getSubtitle());

        // Opening the row shows its title and department on the details screen; the list's
        // floating button then starts the broadcast form, read back from the intent Robolectric
        // records.
        click(list.findViewById(R.id.master_list), indexOf(list.genericList, "Submit hand pump survey"));
        DetailsActivity details = next(list, DetailsActivity.class);
        assertEquals("Submit hand pump survey", ((TextView) details.findViewById(R.id.details_name)).getText().toString());
        assertEquals("Drinking Water", cell(details, "Department"));

        list.findViewById(R.id.main_list_fab).performClick();
        assertEquals("broadcast", shadowOf(list).getNextStartedActivity().getStringExtra("type"));
    }

    @Test
    public void leaveListFiltersByJurisdictionAndDecisionsUpdateStatusAndBalance() {
        // Tile 10 opens the leave list for an officer; the first load holds at least four
        // applications, and the one at position 3 is already verified.
        MasterActivity list = tile(home("9000000501"), 10, MasterActivity.class);
        waitUntil(() -> list.genericList.size() >= 4);
        assertEquals("Kamal Yadav", list.genericList.get(2).getTitle());
        assertEquals("EL | 20/05/2024 - 21/05/2024", list.genericList.get(2).getDesc());
        assertTrue(list.genericList.get(3).isVerfied());

        // Each decision leaves the list filtered to that one application, so row 0 is it and
        // balance reads its balance: medical leave at 9 after the rejection, earned leave at 10
        // after the approval.
        decide(list, 3, "Arjun Pal", "0", "rejected");
        assertTrue(balance(list).contains("\"medical_leave\":\"9\""));
        decide(list, 2, "Kamal Yadav", "1", "approved");
        assertTrue(balance(list).contains("\"earned_leave\":\"10\""));
        // After the approval, the single filtered row is marked verified.
        assertTrue(list.genericList.get(0).isVerfied());
        // the leave form gets each leave type once, however often the list loaded
        list.findViewById(R.id.main_list_fab).performClick();
        assertEquals(3, shadowOf(list).getNextStartedActivity().getParcelableArrayListExtra("leaveTypes").size());
    }

    /** Filters the list to one place, opens its one application and approves (tag 1) or rejects it. */
    private static void decide(final MasterActivity list, int place, final String name, String tag, final String status) {
        // Picks the place in the first sort spinner, then applies the filter and waits until
        // exactly the named application is left, so an earlier result still on screen is not
        // taken.
        pick(list.findViewById(R.id.master_sort_spinner1), place);
        list.onFilter(null);
        waitUntil(() -> list.genericList.size() == 1 && list.genericList.get(0).getTitle().equals(name));
        click(list.findViewById(R.id.master_list), 0);
        DetailsActivity details = next(list, DetailsActivity.class);
        // Before the decision the status reads Pending and the Block cell equals the picked
        // place's text; the leave layout is visible to someone who can decide, and holds the two
        // buttons told apart by tag.
        assertEquals("Pending", cell(details, "Status"));
        MaterialSpinner places = list.findViewById(R.id.master_sort_spinner1);
        assertEquals(places.getItems().get(place).toString(), cell(details, "Block"));
        assertEquals(View.VISIBLE, details.findViewById(R.id.details_leave_layout).getVisibility());
        // Tag "1" approves and "0" rejects; for status "approved" the confirmation dialog must
        // read "Leave has been approved."
        details.findViewById(R.id.details_leave_layout).findViewWithTag(tag).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && dialogText().equals("Leave has been " + status + "."));
        // Filtering again fetches the application anew; its desc2 is compared ignoring case, so a
        // stored "Approved" matches the status "approved".
        list.onFilter(null);
        waitUntil(() -> list.genericList.size() == 1 && list.genericList.get(0).getDesc2().equalsIgnoreCase(status));
    }

    private static String balance(MasterActivity list) {
        // Reads the balance from the Leave object behind the first row; a row holding another
        // model fails the cast.
        return ((Leave) list.genericList.get(0).getObject()).getLeaveBalanceStr();
    }

    @Test
    public void leaveOfAStaffMemberIsHisOwnOnlyWithoutTheDecisionButtons() {
        // A staff member's own list: waits for the search button to show and rows to arrive, then
        // expects exactly two, and the details screen hides the decision layout.
        MasterActivity list = tile(home("9000000503"), 10, MasterActivity.class);
        waitUntil(() -> list.searchFab.getVisibility() == View.VISIBLE && list.genericList.size() > 0);
        assertEquals(2, list.genericList.size());
        assertEquals("Sunita Devi", list.genericList.get(0).getTitle());
        click(list.findViewById(R.id.master_list), 0);
        DetailsActivity details = next(list, DetailsActivity.class);
        assertEquals(View.GONE, details.findViewById(R.id.details_leave_layout).getVisibility());
        assertEquals("Pending", cell(details, "Status"));
    }

    @Test
    public void leaveListWithAQueuedApplicationGivesTheFormABalanceAndAProfileWithoutPictureOpens() {
        MainActivity home = home("9000000503");
        // The queued application is saved as an offline request before the list opens, so the list
        // shows three rows with the offline one first.
        MyRequestParams queued = new MyRequestParams();
        queued.add("leave_type", "casual_leave");
        queued.add("on_or_from", "03/06/2024");
        queued.add("to", "03/06/2024");
        Utils.saveRequestParams(home, new LocalRequestParam("registerLeaveBy/v2/user", queued)); // applied offline
        MasterActivity list = tile(home, 10, MasterActivity.class);
        waitUntil(() -> list.genericList.size() == 3);
        assertTrue(list.genericList.get(0).isOffline());
        // The form gets the balance of the user's own application at row 1, the first row after
        // the queued one.
        list.findViewById(R.id.main_list_fab).performClick();
        Leave own = (Leave) list.genericList.get(1).getObject();
        assertEquals(own.getLeaveBalanceStr(), shadowOf(list).getNextStartedActivity().getStringExtra("leaveBalance"));

        // The picture is removed from the row's object before its icon is tapped; the profile
        // dialog must still open and show the mobile number.
        own.setProfilePic(null); // an application without profile_pic
        RecyclerView rows = list.findViewById(R.id.master_list);
        waitUntil(() -> rows.findViewHolderForAdapterPosition(1) != null);
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.generic_icon_layout).performClick();
        assertEquals("Mobile: 9000000503", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_profile_mobile)).getText().toString());
    }

    @Test
    public void staffReportWithoutCachedStaffOptionsLoadsOnFilter() throws Exception {
        MainActivity home = home("9000000501");
        // The staff options are removed from the cached search parameters after home has waited
        // for them to be stored, and the edited JSON is saved back under the same key; filtering
        // on tile 11 must still load the three staff.
        String key = "getAllSearchParametersAdvance/v2/searchparams";
        JSONObject cached = new JSONObject(Utils.loadJSONObject(home, key));
        cached.remove("mystaf_search_options");
        Utils.saveJSONObject(home, key, cached.toString());
        MasterActivity report = tile(home, 11, MasterActivity.class);
        report.onFilter2(null);
        waitUntil(() -> report.genericList.size() == 3);
    }

    @Test
    public void staffReportCountsTheChosenDayAndTheSummaryApprovesAUser() {
        // Tile 11 opens the staff report, which first lists three staff.
        final MasterActivity report = tile(home("9000000501"), 11, MasterActivity.class);
        waitUntil(() -> report.genericList.size() == 3);
        // onDate and onDateSet are called directly with a null view in place of taps on a picker;
        // onFilter2 then reloads for the chosen day.
        report.onDate(null);
        report.onDateSet(null, 2024, 4, 6);
        report.onFilter2(null);
        // a later page of the first day may still answer: wait for the chosen day's counts too
        waitUntil(() -> report.genericList.size() == 3 && report.genericList.get(0).getDesc().startsWith("Status: Present")
                && report.mChart.getData().getDataSetByIndex(0).getEntryForIndex(0).getLabel().equals("Present: 1"));

        // The chart's first data set carries the total of three and one entry per status, in the
        // order present, absent and leave, here one each, so the entries add up to the total.
        PieDataSet pie = report.mChart.getData().getDataSetByIndex(0);
        assertEquals("Total Staff: 3", pie.getLabel());
        assertEquals("Present: 1", pie.getEntryForIndex(0).getLabel());
        assertEquals("Absent: 1", pie.getEntryForIndex(1).getLabel());
        assertEquals("Leave: 1", pie.getEntryForIndex(2).getLabel());
        // One of the three crossed the geofence, which also shows in row 0's description.
        assertEquals("GeoFence Crossed: 1", ((TextView) report.findViewById(R.id.master_geofence_crossed)).getText().toString());
        assertEquals("Status: Present | Outside Geofence: Y", report.genericList.get(0).getDesc());
        assertEquals("Status: On Leave", report.genericList.get(1).getDesc());

        // Index 2 of the third spinner leaves one unverified staff member; opening that row shows
        // a grid summary with more than three tiles, whose leave tile counts one.
        pick(report.findViewById(R.id.master_sort_spinner3), 2);
        report.onFilter2(null);
        waitUntil(() -> report.genericList.size() == 1);
        assertEquals("Arjun Pal", report.genericList.get(0).getTitle());
        assertFalse(report.genericList.get(0).isVerfied());

        click(report.findViewById(R.id.master_list), 0);
        final MasterGridActivity summary = next(report, MasterGridActivity.class);
        assertTrue(summary.genericList.size() > 3);
        int leave = indexOf(summary.genericList, "Leave");
        assertEquals("1", summary.genericList.get(leave).getTextIcon());
        // The approve button hides once the approval succeeds, and filtering again shows the same
        // row as verified.
        View approve = summary.findViewById(R.id.master_grid_approve_button);
        approve.performClick();
        waitUntil(() -> approve.getVisibility() == View.GONE);

        report.onFilter2(null);
        waitUntil(() -> report.genericList.size() == 1 && report.genericList.get(0).isVerfied());
    }

    @Test
    public void aListRowReusedForAnotherItemShowsOnlyThatItem() {
        // a staff member without a name hides the row's title; the row, reused for the next list, shows it again,
        // and keeps nothing of the first row's status, icons or offline grey
        MasterActivity report = tile(home("9000000501"), 11, MasterActivity.class);
        // The holder is created by hand from the adapter with view type 0, so binding is not tied
        // to layout; genericList is changed without notifying the adapter, and bindViewHolder
        // reads position 0 from it directly.
        RecyclerView list = report.findViewById(R.id.master_list);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        Generic first = new Generic("", "Rampur Block");
        first.setStatus2("On duty");
        first.setIcon1("gmd-person");
        first.setIcon2("gmd-place");
        first.setOffline(true);
        report.genericList.add(0, first);
        // Binding the first item and then the next one into the same holder reproduces what
        // recycling does.
        adapter.bindViewHolder(row, 0);
        Generic next = new Generic("Vikas Roy", "Rampur Block");
        next.setIcon1("local-user"); // no picture of his own
        report.genericList.set(0, next);
        // After the second bind, the "local-user" icon must leave icon1 without a drawable.
        adapter.bindViewHolder(row, 0);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.generic_title).getVisibility());
        assertEquals(View.GONE, row.itemView.findViewById(R.id.generic_status2).getVisibility());
        assertEquals(View.GONE, row.itemView.findViewById(R.id.generic_icon2).getVisibility());
        assertNull(((ImageView) row.itemView.findViewById(R.id.generic_icon1)).getDrawable());
        assertNull(row.itemView.getBackground());
    }

    @Test
    public void myPresencePagesThroughOwnAttendanceAndOpensADay() {
        // Tile 5 opens the signed-in user's own attendance; the observer is registered after the
        // first ten rows are in, so only the next page's insertion is recorded.
        final MasterActivity list = tile(home("9000000502"), 5, MasterActivity.class);
        RecyclerView rows = list.findViewById(R.id.master_list);
        waitUntil(() -> list.genericList.size() >= 10);
        List<int[]> inserts = inserts(rows);
        // Scrolling to the tenth row loads the next page as one insertion at start 10 with count
        // 2, bringing the list to 12 with the oldest day at position 11.
        rows.scrollToPosition(9);
        waitUntil(() -> list.genericList.size() == 12);
        assertArrayEquals(new int[]{10, 2}, inserts.get(0));
        rows.scrollToPosition(11);
        waitUntil(() -> rows.findViewHolderForAdapterPosition(11) != null);
        assertEquals("01/05/2024", ((TextView) rows.findViewHolderForAdapterPosition(11).itemView
                .findViewById(R.id.generic_desc)).getText().toString());

        int day = 7; // 14, 13, 11, 10, 9, 8, 7, 6/05: newest first
        assertEquals("06/05/2024", list.genericList.get(day).getDesc());
        // Opening day 7 shows its arrival and departure times in the details table and no on-duty
        // button.
        click(rows, day);
        DetailsActivity details = next(list, DetailsActivity.class);
        assertEquals("06/05/2024 9:40 am", cell(details, "Arrival"));
        assertEquals("06/05/2024 5:45 pm", cell(details, "Departure"));
        assertEquals(View.GONE, details.findViewById(R.id.details_onduty_button).getVisibility());
    }

    @Test
    public void adminReportCountsPostsOfTheRangeAndATileOpensThem() {
        // The admin report opens from the drawer; the dates are typed into the start and end
        // fields before onGenerate, and the attendance tile reaching 9 marks the new counts as
        // loaded.
        MainActivity home = home("9000000501");
        drawer(home, R.string.label_report);
        final MasterGridActivity report = next(home, MasterGridActivity.class);
        waitUntil(() -> indexOf(report.genericList, "Leave") >= 0);
        ((MaterialEditText) report.findViewById(R.id.form_leave_start_date)).setText("01/05/2024");
        ((MaterialEditText) report.findViewById(R.id.form_leave_end_date)).setText("10/05/2024");
        report.onGenerate(null);
        waitUntil(() -> "9".equals(report.genericList.get(indexOf(report.genericList, "Attendance")).getTextIcon()));
        // For the range 01/05/2024 to 10/05/2024 the counts are four leaves, one geofence crossing
        // and no events.
        assertEquals("4", report.genericList.get(indexOf(report.genericList, "Leave")).getTextIcon());
        assertEquals("1", report.genericList.get(indexOf(report.genericList, "Geo fencing")).getTextIcon());
        assertEquals("0", report.genericList.get(indexOf(report.genericList, "Event")).getTextIcon());

        // The leave tile opens the four applications it counted, titled with the applicant's
        // mobile.
        click(report.findViewById(R.id.master_grid_list), indexOf(report.genericList, "Leave"));
        final MasterActivity leaves = next(report, MasterActivity.class);
        waitUntil(() -> leaves.genericList.size() == 4);
        assertEquals("9000000503's Leave Application", leaves.genericList.get(0).getTitle());
    }
}
