/*
 * Exercises the search of works, a work's comments and progress, and the events list and dashboard
 * event page through Robolectric. ListsTest helpers open home tiles, pick spinner entries, click
 * list rows and record adapter inserts, and TestSupport's next builds each following screen from
 * the intent the previous one started. Lists fill asynchronously from the stub backend, so each
 * check on genericList follows a waitUntil on its size or titles. Events added without a fast
 * network are kept as saved request params. They must appear first, marked offline, in both
 * EventsActivity and MasterFragment.
 */
package com.lorvinia.android;

import static com.lorvinia.android.ListsTest.cell;
import static com.lorvinia.android.ListsTest.click;
import static com.lorvinia.android.ListsTest.home;
import static com.lorvinia.android.ListsTest.inserts;
import static com.lorvinia.android.ListsTest.pick;
import static com.lorvinia.android.ListsTest.tile;
import static com.lorvinia.android.TestSupport.next;
import static com.lorvinia.android.TestSupport.signedIn;
import static com.lorvinia.android.TestSupport.waitUntil;
import static com.lorvinia.android.TestSupport.wifi;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvinia.android.helper.Utils;
import com.lorvinia.android.model.LocalRequestParam;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J20 search of works, J21 comments and progress of a work, J22 events and the dashboard's event page. */
@RunWith(RobolectricTestRunner.class)
public class WorksAndEventsTest {

    /**
     * Tile 4 of the home grid opens a MapActivity, and its list button leads to the works search
     * screen.
     */
    private static MasterActivity search() {
        MapActivity map = tile(home("9000000501"), 4, MapActivity.class);
        map.findViewById(R.id.main_list_fab).performClick();
        return next(map, MasterActivity.class);
    }

    @Test
    public void searchOfWorksFiltersByPlaceAndDepartmentFromTheSlideUp() {
        final MasterActivity search = search();
        View panel = search.findViewById(R.id.dialog_search_slideview);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // first place, last department: the school wall of a Rampur village
        waitUntil(() -> search.genericList.size() == 1);
        assertEquals("Kheri school boundary wall", search.genericList.get(0).getTitle());

        pick(panel.findViewById(R.id.slider_spinner1), 3);
        pick(panel.findViewById(R.id.slider_spinner2), 0);
        // Searching hides the slide-up panel at once, before the refetched list arrives.
        panel.findViewById(R.id.slider_search_button).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        // with the panel closed, the search button filters again and the add button adds a work
        assertEquals(View.VISIBLE, search.findViewById(R.id.main_list_fab).getVisibility());
        View add = search.findViewById(R.id.main_search_fab2);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        // getNextStartedActivity removes the add screen's intent from the queue. started only
        // matches the head of the queue, so a later next for DetailsActivity would otherwise wait
        // on it until it times out.
        assertEquals("scheme", shadowOf(search).getNextStartedActivity().getStringExtra("type"));
        // The wait is on the road's title as well as the size, so the old one-row result cannot
        // satisfy it.
        waitUntil(() -> search.genericList.size() == 1 && search.genericList.get(0).getTitle().equals("Ward 3 link road"));
        assertEquals("Ward 3 Town", search.genericList.get(0).getSubtitle());
        assertEquals("In Complete", search.genericList.get(0).getDesc2());

        click(search.findViewById(R.id.master_list), 0);
        DetailsActivity details = next(search, DetailsActivity.class);
        assertEquals("Rural Roads", cell(details, "Scheme"));
        assertEquals("Verma Roads", cell(details, "Name of contractor"));

        // a landmark has no department, so the department chosen does not hide it
        MapActivity landmarks = tile(home("9000000501"), 7, MapActivity.class);
        landmarks.findViewById(R.id.main_list_fab).performClick();
        MasterActivity places = next(landmarks, MasterActivity.class);
        View filter = places.findViewById(R.id.dialog_search_slideview);
        pick(filter.findViewById(R.id.slider_spinner1), 3);
        filter.findViewById(R.id.slider_search_button).performClick();
        waitUntil(() -> places.genericList.size() == 1 && places.genericList.get(0).getTitle().equals("Sitapur block office"));
    }

    @Test
    public void commentsAndProgressOfAWorkOpenTheirDetails() {
        final MasterActivity search = search();
        waitUntil(() -> search.genericList.size() == 1);
        click(search.findViewById(R.id.master_list), 0);
        DetailsActivity work = next(search, DetailsActivity.class);
        // The button label counts the work's comments, here one.
        assertEquals("Check Comments (1)", ((Button) work.findViewById(R.id.details_comment_button)).getText().toString());

        // Comments and progress are both opened from the same work screen; each next takes that
        // screen's started intent in turn.
        work.onComment(null);
        MasterActivity comments = next(work, MasterActivity.class);
        assertEquals("Ravi Kumar", comments.genericList.get(0).getTitle());
        click(comments.findViewById(R.id.master_list), 0);
        DetailsActivity comment = next(comments, DetailsActivity.class);
        assertEquals("Bricks are of poor quality", cell(comment, "Commenter comment"));

        work.onProgress(null);
        MasterActivity progress = next(work, MasterActivity.class);
        assertEquals(2, progress.genericList.size());
        assertEquals("Wall half way up", progress.genericList.get(1).getTitle());
        // Entry 0 is already verified. Entry 1 opens with index 1 and still offers approval.
        assertTrue(progress.genericList.get(0).isVerfied());
        click(progress.findViewById(R.id.master_list), 1);
        DetailsActivity entry = next(progress, DetailsActivity.class);
        assertEquals(1, entry.getIntent().getIntExtra("index", 0));
        assertEquals("50", cell(entry, "Physical progress"));
        assertEquals("04/05/2024", cell(entry, "Reporting date"));
        View approve = entry.findViewById(R.id.details_approve_button);
        assertEquals(View.VISIBLE, approve.getVisibility());
        approve.performClick();
        // The button is waited for rather than checked at once, since it hides only after the
        // approval request has been handled.
        waitUntil(() -> approve.getVisibility() == View.GONE);
    }

    @Test
    public void eventsPageThroughAndAnAddedEventShowsOnTop() {
        final EventsActivity events = tile(home("9000000501"), 2, EventsActivity.class);
        RecyclerView list = events.findViewById(R.id.events_list);
        // At least 10 rows means the first page is in. inserts records adapter inserts from here
        // on, so only later pages are captured.
        waitUntil(() -> events.genericList.size() >= 10);
        List<int[]> inserts = inserts(list);
        list.scrollToPosition(9);
        // Scrolling to row 9, the last of the first page, asks for the next page. An index of 10
        // or more for this title shows it came from that page.
        waitUntil(() -> events.genericList.size() >= 12 && indexOf(events, "Health camp at Kheri") >= 10);
        // The first recorded insert must start at row 10 and cover every row added since. With 14
        // rows that is {10, 4}.
        assertArrayEquals(new int[]{10, events.genericList.size() - 10}, inserts.get(0));

        MaterialEditText title = events.findViewById(R.id.events_title);
        // An empty title only raises a toast; no event is sent.
        events.onAdd(null);
        assertEquals("Please enter a title for the event", ShadowToast.getTextOfLatestToast());

        // Wi-Fi counts as a fast network, so the event is posted at once. It then heads the list
        // with the user's block as subtitle, and the title field is cleared.
        wifi(events);
        title.setText("Stall at the block fair");
        events.onAdd(null);
        waitUntil(() -> events.genericList.size() > 1 && events.genericList.get(0).getTitle().equals("Stall at the block fair"));
        assertEquals("Rampur Block", events.genericList.get(0).getSubtitle());
        assertEquals("", title.getText().toString());
    }

    @Test
    public void dashboardEventPageShowsSavedEventsFirstThenPagesThrough() {
        final EventsActivity events = tile(home("9000000502"), 2, EventsActivity.class);
        ((TextView) events.findViewById(R.id.events_title)).setText("Camp saved offline");
        // No network is set, so the event is saved locally and shown first with the offline flag.
        events.onAdd(null); // no fast network: saved to send later
        waitUntil(() -> events.genericList.size() > 0 && events.genericList.get(0).isOffline());

        // shown once the first page is in: a layout with only the saved row already asks for the next page
        ActivityController<FragmentActivity> dashboard = Robolectric.buildActivity(FragmentActivity.class).create().start();
        final MasterFragment page = MasterFragment.newInstance("event");
        dashboard.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // Eleven rows are the saved event plus a first fetched page of ten. The saved row
        // therefore stays at index 0.
        waitUntil(() -> page.genericList.size() >= 11);
        assertEquals("Camp saved offline", page.genericList.get(0).getTitle());
        assertTrue(page.genericList.get(0).isOffline());
        RecyclerView list = page.getView().findViewById(R.id.master_fragment_list);
        // Inserts are recorded before the activity resumes, so the first one captured is the page
        // that scrolling asks for.
        List<int[]> inserts = inserts(list);
        dashboard.resume().visible();
        list.scrollToPosition(10);
        waitUntil(() -> page.genericList.size() >= 13);
        // The page must be appended from row 11 as one range. With 15 rows that is {11, 4}.
        assertArrayEquals(new int[]{11, page.genericList.size() - 11}, inserts.get(0));
    }

    @Test
    public void anEventIsKeptWithoutCachedCategoriesAndSavedEventsShowWhenEventsOpen() {
        MainActivity home = home("9000000502");
        // An empty object replaces the cached search parameters, so adding an event finds no
        // categories. It is still kept as exactly one saved request.
        Utils.saveJSONObject(home, "getAllSearchParametersAdvance/v2/searchparams", "{}");
        EventsActivity events = tile(home, 2, EventsActivity.class);
        ((TextView) events.findViewById(R.id.events_title)).setText("Camp without a place");
        events.onAdd(null); // no fast network: saved to send later
        assertEquals(1, Utils.loadRequestParams(events).size());

        // A fresh EventsActivity reads the saved requests and shows the kept event first, marked
        // offline.
        EventsActivity again = Robolectric.buildActivity(EventsActivity.class).setup().get();
        assertEquals("Camp without a place", again.genericList.get(0).getTitle());
        assertTrue(again.genericList.get(0).isOffline());
    }

    @Test
    public void dashboardEventPageShowsAnEventKeptWithoutItsParams() {
        Context device = signedIn("9000000502");
        // The request is saved with null params. The expected title is the post_title value in its
        // URL.
        Utils.saveRequestParams(device, new LocalRequestParam("listInfo/v2/all?post_type=event&post_title=Stall", null));
        FragmentActivity dashboard = Robolectric.buildActivity(FragmentActivity.class).create().start().get();
        MasterFragment page = MasterFragment.newInstance("event");
        dashboard.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        assertEquals("Stall", page.genericList.get(0).getTitle());
    }

    private static int indexOf(EventsActivity events, String title) {
        // Delegates to ListsTest.indexOf over this screen's list.
        return ListsTest.indexOf(events.genericList, title);
    }
}
