/*
 * Robolectric tests that drive the app's forms end to end against a stub backend, reading back
 * what the backend then lists. Each test reaches a screen through the home grid, the drawer or an
 * explicit intent. It fills fields found by hint or label, presses buttons found by their text,
 * and waits for the result dialog. The helpers work as a chain: homeAt grants permissions and
 * opens home, and open or located plant a GPS fix before an activity is set up. find walks the
 * view tree, date drives the picker fragment, and shows polls the newest dialog. backendAnswer
 * posts form bodies straight to the stub. Tests that stop the backend restart it in a finally
 * block, so later steps and tests still reach it.
 */
package com.lorvinia.android;

import static com.lorvinia.android.ListsTest.click;
import static com.lorvinia.android.ListsTest.home;
import static com.lorvinia.android.ListsTest.indexOf;
import static com.lorvinia.android.ListsTest.pick;
import static com.lorvinia.android.ListsTest.tile;
import static com.lorvinia.android.TestSupport.backend;
import static com.lorvinia.android.TestSupport.drawer;
import static com.lorvinia.android.TestSupport.errorPage;
import static com.lorvinia.android.TestSupport.network;
import static com.lorvinia.android.TestSupport.next;
import static com.lorvinia.android.TestSupport.photo;
import static com.lorvinia.android.TestSupport.signedIn;
import static com.lorvinia.android.TestSupport.started;
import static com.lorvinia.android.TestSupport.waitUntil;
import static com.lorvinia.android.TestSupport.wifi;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.lorvinia.android.helper.Utils;
import com.lorvinia.android.model.Generic;
import com.lorvinia.android.model.Leave;
import com.lorvinia.android.model.SearchParam;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;

/** J23-J33: the forms, the inspection, the natural calamity report and the selection wizard against the stub backend. */
@RunWith(RobolectricTestRunner.class)
public class FormsTest {

    /** Home with location and storage granted. */
    private static MainActivity homeAt(String mobile) {
        // The grants go to the application's shadow rather than to one activity, so every screen
        // built later in the test sees them as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // home comes from ListsTest; this wrapper only makes sure the permissions are in place
        // before home is created.
        return home(mobile);
    }

    /**
     * The screen the activity starts next, on a phone whose last fix is beside the Nandpur canal road (outside the
     * block's geo-fence) with GPS on or off: the fix on the application's LocationManager, which Play services
     * read, and on the screen's own, whose GPS switch the app reads.
     */
    static <T extends Activity> T open(Activity from, Class<T> screen, boolean gps) {
        // The new activity is built from the intent that started() returns for from and screen, so
        // the extras the calling screen put on it reach the form.
        return located(Robolectric.buildActivity(screen, started(from, screen)), gps);
    }

    /**
     * The fix has to be planted before setup(), because setup runs the create, start and resume
     * callbacks in which a screen may already read its location.
     */
    static <T extends Activity> T located(ActivityController<T> controller, boolean gps) {
        // Tests later assert these exact values in what was posted, such as a latitude of
        // "26.9505" and a longitude of "81.0502", so changing them here breaks those assertions.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(26.9505);
        fix.setLongitude(81.0502);
        // controller.get() returns the activity before setup, so its own LocationManager can be
        // shadowed ahead of the activity's first read.
        ShadowLocationManager phone = shadowOf((LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE));
        phone.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Only the screen's own manager gets the GPS switch; the calamity test passes false to
        // reach the enable-GPS prompt.
        phone.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        // The application's manager gets the same fix, with no provider switch.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // setup() runs the whole lifecycle up to a visible, resumed activity, and get() then hands
        // back the same instance that was shadowed above.
        return controller.setup().get();
    }

    /**
     * Returns home itself so the call can be nested straight into form(...) or open(...), which
     * take the calling activity.
     */
    private static MainActivity tap(MainActivity home, int tile) {
        click(home.findViewById(R.id.main_grid_list), tile);
        return home;
    }

    /**
     * Every form opened this way has GPS on; the GPS-off case goes through located directly.
     */
    private static DynamicFormActivity form(Activity from) {
        return open(from, DynamicFormActivity.class, true);
    }

    /** The first view under root of the type whose text (or, for a field, hint) is this; any text when null. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        // An EditText is matched by its hint and any other TextView by its text, through
        // String.valueOf, so a null hint or text compares as "null". The search is depth-first in
        // child order and returns the first match. For example, find(root, MaterialEditText.class,
        // "Title") returns the first field whose hint is Title.
        if (type.isInstance(root) && (text == null || root instanceof TextView && text.equals(String.valueOf(
                root instanceof EditText ? ((TextView) root).getHint() : ((TextView) root).getText())))) return type.cast(root);
        // The ViewGroup check sits in the loop condition, so a leaf view ends the loop at once,
        // and the method falls through to null when nothing under root matches.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    private static void press(DynamicFormActivity form, String button) {
        // When no button carries that text, find returns null and the click fails with a
        // NullPointerException, which fails the test at that step.
        find(form.rootLayout, Button.class, button).performClick();
    }

    private static void type(DynamicFormActivity form, String hint, String text) {
        find(form.rootLayout, MaterialEditText.class, hint).setText(text);
    }

    /** The spinner under its label. */
    private static MaterialSpinner spinner(DynamicFormActivity form, String label) {
        // This relies on the layout placing each spinner as the very next sibling of its label
        // TextView; any other view in between makes the cast fail.
        TextView title = find(form.rootLayout, TextView.class, label);
        ViewGroup parent = (ViewGroup) title.getParent();
        return (MaterialSpinner) parent.getChildAt(parent.indexOfChild(title) + 1);
    }

    private static void choose(SearchableSpinner places, int position) {
        // setSelection only posts the selection callback, and idling the main looper runs it
        // before the test goes on to read form state.
        places.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap opens the date field's picker (or the exclusions' Choose button opens theirs), where the date is picked. */
    private static void date(DynamicFormActivity form, String field, int day, int month, int year) {
        // The exclusion picker opens from a button, so it is pressed; a date field opens its
        // picker on a touch, sent as a bare ACTION_UP with zero times and coordinates.
        if (field.equals("Choose")) press(form, field);
        else find(form.rootLayout, MaterialEditText.class, field).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The picker is shown through a fragment transaction, and idling commits it so that the
        // lookup by tag below finds it.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) form.getFragmentManager().findFragmentByTag("DatePickerDialog");
        // The picker takes its month zero-based, as Calendar does, so date(form, "Start Date", 14,
        // 3, 2031) selects month index 2, which is 14 March 2031.
        picker.onDayOfMonthSelected(year, month - 1, day);
        // Pressing the picker's OK button hands the chosen date to the form's listener; selecting
        // a day alone does not.
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
    }

    /**
     * This is false when there is no dialog, when it is not a MaterialDialog, when it is hidden or
     * when its text differs, so waitUntil keeps polling until the exact message is shown.
     */
    private static boolean says(String content) {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest instanceof MaterialDialog && latest.isShowing()
                && content.equals(((MaterialDialog) latest).getContentView().getText().toString());
    }

    /**
     * The message is resolved through the screen's own resources, so the comparison uses the same
     * string the app shows.
     */
    private static void shows(Activity screen, int message) {
        waitUntil(() -> says(screen.getString(message)));
    }

    /**
     * This assumes the newest dialog is a MaterialDialog; call it only after shows or says has
     * confirmed that.
     */
    private static void answer(DialogAction action) {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(action).performClick();
    }

    /**
     * String.valueOf turns a missing error into "null", so an assertion against the empty-field
     * message fails clearly instead of throwing.
     */
    private static String error(MaterialEditText field) {
        return String.valueOf(field.getError());
    }

    /** What the backend answers a post of these form fields to the path, as the app would send it. */
    private static JSONObject backendAnswer(String path, String form) {
        // The path is appended as is to the base URL from the lorvinia.base_url system property,
        // and the form string is sent without encoding, so values passed in must not contain & or
        // =.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("lorvinia.base_url") + path).openConnection();
            // Turning output on and writing the body makes the request a POST, which is the form
            // in which the app sends these parameters.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), UTF_8));
            }
        } catch (Exception e) {
            // Checked exceptions are wrapped so that the helper can be called inside waitUntil
            // lambdas, which cannot throw them.
            throw new RuntimeException(e);
        }
    }

    /** The newest post of the type as the backend lists it to the user. */
    private static JSONObject newest(String mobile, String type) throws Exception {
        // This takes index 0 of the array named after the post type on the first page, so it
        // depends on the backend listing the newest post first.
        return backendAnswer("listInfo/v2/all", "paged=1&mobilenumber=" + mobile + "&post_type=" + type).getJSONArray(type).getJSONObject(0);
    }

    /**
     * Reads the whole body at the URL, so a test can compare uploaded bytes with what the server
     * sends back.
     */
    private static byte[] served(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The details of the Nandpur canal road, found by the works search (Rampur Block, Rural Development). */
    private static DetailsActivity canalRoad(String mobile) {
        // Grid tile 4 opens the map, whose floating button opens the works search. There the first
        // option of the second slider spinner is picked before the search runs.
        MapActivity map = tile(homeAt(mobile), 4, MapActivity.class);
        map.findViewById(R.id.main_list_fab).performClick();
        MasterActivity search = next(map, MasterActivity.class);
        View panel = search.findViewById(R.id.dialog_search_slideview);
        pick(panel.findViewById(R.id.slider_spinner2), 0);
        panel.findViewById(R.id.slider_search_button).performClick();
        // Results load asynchronously, so the test waits for the row and then looks up its index
        // again for the click. The details it opens belong to project 1612, as the later asserts
        // show.
        waitUntil(() -> indexOf(search.genericList, "Nandpur canal road") >= 0);
        click(search.findViewById(R.id.master_list), indexOf(search.genericList, "Nandpur canal road"));
        return next(search, DetailsActivity.class);
    }

    /** The inspection's choices as the selection wizard or the dashboard store them. */
    private static ShadowActivity inspection(String mobile) {
        // These stored choices are what the selection wizard would save; without them, tile 1
        // brings up a dialog instead, as the never-stuck test shows.
        MainActivity home = homeAt(mobile);
        Utils.saveSectorId(home, "31");
        Utils.saveSubSectorId(home, "41");
        Utils.saveService(home, "Under Construction");
        // Tile 1 opens the inspection entry screen, which reads the sector, sub-sector and service
        // saved just above.
        return tile(home, 1, ShadowActivity.class);
    }

    private static DynamicFormActivity projects(DynamicFormActivity form) {
        // The project picker is created only after the project list has loaded, so its non-null
        // value marks a form that is ready.
        waitUntil(() -> form.projectSpinner != null);
        return form;
    }

    @Test
    public void attendanceMarksTheArrivalThenTheDepartureOnOneRecord() throws Exception {
        MasterActivity presence = tile(homeAt("9000000002"), 5, MasterActivity.class);
        // A closing time at the very end of the day lets the arrival through at any hour; the
        // refusal test uses "00:00:00" to reach the other case.
        Utils.saveClosingTime(presence, "23:59:59"); // an arrival at any time of the day
        // The same steps run twice on one day, arrival and then departure, and the assertions
        // below expect both to land on a single record.
        for (String mark : new String[]{"Arrival", "Departure"}) {
            presence.searchFab.performClick();
            DynamicFormActivity form = form(presence);
            // The form's location key depends on the mark, so the wait matches the parameter name
            // that form will send.
            waitUntil(() -> form.formParams.containsKey(mark.equals("Arrival") ? "latitude" : "departure_latitude"));
            // Sending before any mark is chosen has to give the date-empty error, which also shows
            // the Send button is wired before a mark exists.
            press(form, "Send");
            shows(form, R.string.msg_error_attendance_date_empty);
            press(form, mark);
            photo(form, form.uploadImageView::performClick);
            wifi(form);
            press(form, "Send");
            shows(form, R.string.msg_attendence_success);
            answer(DialogAction.POSITIVE);
            assertTrue(form.isFinishing());
        }
        // Exactly one record proves that the departure updated the morning's arrival instead of
        // adding a second row.
        JSONArray days = backendAnswer("listInfo/v2/all", "paged=1&mobilenumber=9000000002&post_type=attendance").getJSONArray("attendance");
        assertEquals(1, days.length());
        JSONObject day = days.getJSONObject(0);
        // Only the first ten characters are compared, so a departure timestamp is matched to
        // today's date as the app's own formatter writes it, whatever the time.
        assertEquals(Utils.getDMYHMADateTimeString(new Date()).substring(0, 10), day.getString("departure").substring(0, 10));
        assertEquals(day.getString("arrival").substring(0, 10), day.getString("departure").substring(0, 10));
        assertEquals("26.9505", day.getString("latitude"));
        assertEquals("81.0502", day.getString("departure_longitude"));
        // The planted fix lies outside the block's geo-fence, so the record is flagged as taken
        // outside it.
        assertEquals("1", day.getString("from_out_side_of_geo_fence"));
        assertTrue(day.getString("attendance_image").startsWith("http") && day.getString("departure_image").startsWith("http"));
    }

    @Test
    public void leaveApplicationChecksItsDatesAndLeavesClearedExclusionsOut() {
        MasterActivity leaves = tile(homeAt("9000000702"), 10, MasterActivity.class);
        // The three leave types load asynchronously and are handed to the form when it opens, so
        // the wait comes before the button is pressed.
        waitUntil(() -> leaves.leaveTypes.size() == 3);
        leaves.searchFab.performClick();
        DynamicFormActivity form = form(leaves);
        press(form, "Apply");
        shows(form, R.string.msg_error_start_date_missing);
        // An end date of 10 March before a start of 14 March must trigger the end-date error.
        date(form, "Start Date", 14, 3, 2031);
        date(form, "End Date", 10, 3, 2031);
        press(form, "Apply");
        shows(form, R.string.msg_error_end_date);

        date(form, "Start Date", 10, 3, 2031);
        date(form, "End Date", 14, 3, 2031);
        // 10 to 14 March counted inclusively gives 10, 11, 12, 13 and 14, so five days.
        assertEquals("No. of Days: 5", form.dayDiffTextView.getText().toString());
        // 12 March is excluded and then cleared, and the stored leave checks that the cleared date
        // is left out and the day count stays at 5.
        date(form, "Choose", 12, 3, 2031);
        assertEquals("12/03/2031", form.excludeDateTextView.getText().toString());
        press(form, "Clear");
        // Index 1 of the leave types is the one the backend returns as earned_leave.
        pick(spinner(form, "Leave Type"), 1);
        wifi(form);
        press(form, "Apply");
        shows(form, R.string.msg_confirm_submit);
        answer(DialogAction.POSITIVE);
        shows(form, R.string.msg_leave_success);

        // onFilter(null) reloads the list; the wait ends only on an entry that is not offline, so
        // it came from the backend and not from a locally saved copy.
        leaves.onFilter(null);
        waitUntil(() -> leaves.genericList.size() == 1 && !leaves.genericList.get(0).isOffline());
        Leave leave = (Leave) leaves.genericList.get(0).getObject();
        assertEquals("earned_leave", leave.getLeaveType());
        assertEquals("10/03/2031 - 14/03/2031", leave.getStartDate() + " - " + leave.getEndDate());
        assertEquals(5, leave.getDays());
        assertEquals("", leave.getExcludedDates());
    }

    @Test
    public void attendanceAndLeaveRefuseWhatTheirRulesForbid() {
        MainActivity home = homeAt("9000000702");
        Intent open = new Intent(home, DynamicFormActivity.class).putExtra("type", "attendance");
        DynamicFormActivity arrival = located(Robolectric.buildActivity(DynamicFormActivity.class, open), true);
        // A closing time of midnight makes any arrival late, so the Arrival mark is refused.
        Utils.saveClosingTime(home, "00:00:00");
        press(arrival, "Arrival");
        shows(arrival, R.string.msg_error_arrival_attendance);
        // With the closing time cleared the arrival goes through, and the next refusal comes from
        // the missing photo.
        Utils.saveClosingTime(home, "");
        press(arrival, "Arrival");
        press(arrival, "Send");
        shows(arrival, R.string.msg_error_photo_empty);
        String today = Utils.getDMYHMADateTimeString(new Date());
        // Arrival and departure are both saved for today before a new form is built, so that form
        // refuses a second departure.
        Utils.saveAttendanceArrival(home, today);
        Utils.saveAttendanceDeparture(home, today);
        DynamicFormActivity departure = located(Robolectric.buildActivity(DynamicFormActivity.class, open), true);
        press(departure, "Departure");
        shows(departure, R.string.msg_error_departure_date_set);

        // One casual-leave type is passed as an extra, standing in for the list the leave screen
        // would send.
        ArrayList<SearchParam> types = new ArrayList<>();
        types.add(new SearchParam("casual_leave", "Casual Leave"));
        DynamicFormActivity leave = located(Robolectric.buildActivity(DynamicFormActivity.class, new Intent(home, DynamicFormActivity.class)
                .putExtra("type", "leave").putExtra("leaveTypes", types).putExtra("leaveBalance", "")), true);
        date(leave, "Start Date", 1, 4, 2031);
        date(leave, "End Date", 7, 4, 2031);
        // 9 April falls outside the 1 to 7 April range, so the exclusion is refused with the
        // date-range error.
        date(leave, "Choose", 9, 4, 2031);
        shows(leave, R.string.msg_error_date_range);
        // Applying for seven days of casual leave gives the casual-leave error.
        press(leave, "Apply");
        shows(leave, R.string.msg_error_casual_leave);
    }

    @Test
    public void anAssetNeedsATitleAndAWorkIsAddedWithItsSchemeAndPosition() throws Exception {
        MainActivity home = homeAt("9000000001");
        drawer(home, R.string.label_report);
        MasterGridActivity report = next(home, MasterGridActivity.class);
        waitUntil(() -> indexOf(report.genericList, "Important assets") >= 0);
        click(report.findViewById(R.id.master_grid_list), indexOf(report.genericList, "Important assets"));
        MasterActivity assets = next(report, MasterActivity.class);
        assets.searchFab.performClick();
        DynamicFormActivity asset = form(assets);
        assertEquals("Add Asset", ((TextView) asset.findViewById(R.id.toolbar_title)).getText().toString());
        waitUntil(() -> asset.formParams.containsKey("latitude"));
        wifi(asset);
        press(asset, "Add");
        // Pressing Add with an empty Title puts the shared empty-field error on that field.
        assertEquals(asset.getString(R.string.error_empty_field), error(find(asset.rootLayout, MaterialEditText.class, "Title")));
        type(asset, "Title", "Nandpur community hall");
        // Index 2 of the asset categories is the one stored as Community Hall.
        pick(spinner(asset, "Asset Category"), 2);
        type(asset, "Contact Person Name", "Gita Devi");
        photo(asset, asset.uploadImageView::performClick);
        press(asset, "Add");
        shows(asset, R.string.msg_entry_success);
        JSONObject added = newest("9000000001", "important_assets");
        assertEquals("Nandpur community hall", added.getString("important_assets_title"));
        assertEquals("Community Hall", added.getString("assets_category"));
        assertEquals("Rampur Block", added.getString("important_assets_panchayat"));
        // The latitude comes from the fix that open() planted, which shows that the form sends its
        // location with the asset.
        assertEquals("26.9505", added.getString("latitude"));
        assertTrue(added.getString("important_assets_banner_image").startsWith("http"));

        // as the works' add button starts it
        DynamicFormActivity work = located(Robolectric.buildActivity(DynamicFormActivity.class,
                new Intent(asset, DynamicFormActivity.class).putExtra("type", "scheme")), true);
        // A scheme form started straight from an intent still needs its fix before the location
        // keys exist.
        waitUntil(() -> work.formParams.containsKey("latitude"));
        type(work, "Title", "Rampur drain cover");
        pick(spinner(work, "Status"), 1);
        wifi(work);
        press(work, "Add");
        shows(work, R.string.msg_entry_success);
        JSONObject project = newest("9000000001", "project");
        assertEquals("Rampur drain cover", project.getString("project_title"));
        // Four fields are joined into one string so that a single failed assertion shows all of
        // them at once; the status is the one at index 1 of the Status spinner.
        assertEquals("31|51|In Complete|81.0502", project.getString("scheme") + "|" + project.getString("financial_year")
                + "|" + project.getString("status") + "|" + project.getString("longitude"));
    }

    @Test
    public void broadcastWithAFileAndABannerIsListedAndServesBoth() throws Exception {
        MainActivity home = homeAt("9000000702");
        MasterActivity notices = tile(home, 6, MasterActivity.class);
        // The notice list's floating button opens the broadcast form.
        notices.findViewById(R.id.main_list_fab).performClick();
        DynamicFormActivity form = form(notices);
        type(form, "Title", "Bring the survey forms");
        press(form, "Send");
        // A Title alone is not enough; Content gets the empty-field error.
        assertEquals(form.getString(R.string.error_empty_field), error(find(form.rootLayout, MaterialEditText.class, "Content")));
        type(form, "Content", "Village secretaries bring the filled survey forms on Monday.");
        pick(spinner(form, "Group"), 3);
        pick(spinner(form, "Department"), 1);
        // Choose File starts a file picker activity, and the test answers that started intent
        // itself with a file it writes into the app's files directory.
        press(form, "Choose File");
        File pdf = new File(form.getFilesDir(), "survey.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4 survey form".getBytes(UTF_8));
        // receiveResult feeds RESULT_OK with the file's Uri back to the form, just as a picker
        // returning that file would.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        assertEquals("survey.pdf", form.uploadTextView.getText().toString());
        photo(form, form.uploadImageView::performClick);
        wifi(form);
        press(form, "Send");
        shows(form, R.string.msg_broadcast_success);

        // A fresh list from the same tile shows the new notice at index 0, with the Department
        // picked above as its subtitle.
        MasterActivity list = tile(home, 6, MasterActivity.class);
        waitUntil(() -> indexOf(list.genericList, "Bring the survey forms") == 0);
        assertEquals("Drinking Water", list.genericList.get(0).getSubtitle());
        click(list.findViewById(R.id.master_list), 0);
        DetailsActivity details = next(list, DetailsActivity.class);
        // The bytes downloaded from the details screen's download URL must equal the PDF that was
        // written, so the upload was stored intact.
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), served(details.downloadUrl));
        // The banner URL is read from the JSON that the details screen received as its extra, and
        // it has to serve a body that is not empty.
        String banner = new JSONObject(details.getIntent().getStringExtra("jsonObject")).getString("notice_banner_image");
        assertTrue(banner, served(banner).length > 0);
    }

    @Test
    public void geotagNeedsAPlaceAndTagsTheLandmarkAtTheMapCentre() throws Exception {
        // Grid tile 9 opens the geotag form.
        DynamicFormActivity form = form(tap(homeAt("9000000702"), 9));
        waitUntil(() -> form.formParams.containsKey("latitude"));
        type(form, "Landmark Title", "Nandpur panchayat bhawan");
        wifi(form);
        press(form, "Update");
        // A landmark without a town, village or ward is refused with a toast and not a dialog.
        assertEquals("Please enter Town/Village/Ward", ShadowToast.getTextOfLatestToast());
        choose(find(form.rootLayout, SearchableSpinner.class, null), 3);
        // The camera is moved away from the planted fix, and the tag's coordinates must follow the
        // map centre, not the phone's fix.
        form.mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(26.9511, 81.0507)));
        press(form, "Update");
        shows(form, R.string.msg_geotag_success);
        JSONObject tag = newest("9000000702", "geo_tag");
        assertEquals("Nandpur panchayat bhawan", tag.getString("geo_tag_title"));
        assertEquals("Nandpur Village", tag.getString("geo_tag_panchayat"));
        assertEquals("26.9511,81.0507", tag.getString("latitude") + "," + tag.getString("longitude"));
    }

    @Test
    public void statusUpdateOfAWorkNeedsItsReportingDateAndAddsAProgressEntry() throws Exception {
        DetailsActivity work = canalRoad("9000000702");
        // onUpdate(null) opens the status-update form for the work shown in the details screen.
        work.onUpdate(null);
        DynamicFormActivity form = form(work);
        waitUntil(() -> form.formParams.containsKey("latitude"));
        wifi(form);
        press(form, "Update");
        assertEquals(form.getString(R.string.error_empty_field), error(form.reportDateEditText));
        type(form, "Comment", "Embankment raised");
        // Index 2 of Physical Progress is sent as "50", and the Reporting Date of 5 June 2024 is
        // sent as "05/06/2024".
        pick(spinner(form, "Physical Progress"), 2);
        date(form, "Reporting Date", 5, 6, 2024);
        press(form, "Update");
        shows(form, R.string.msg_scheme_success);
        JSONObject progress = newest("9000000702", "project_progress");
        // Project 1612 is the work the works search opened, and the payment released is sent as 0.
        assertEquals("1612|Embankment raised|50|05/06/2024|0", progress.getString("project_id") + "|" + progress.getString("post_title")
                + "|" + progress.getString("physical_progress") + "|" + progress.getString("reporting_date")
                + "|" + progress.getString("total_payment_release_till_date"));
    }

    @Test
    public void feedbackOnAWorkNeedsCommentAndAddressAndIsAddedToItsComments() throws Exception {
        DetailsActivity work = canalRoad("9000000702");
        // onFeedback(null) opens the feedback form for this work, and the comment is then listed
        // under post 1612.
        work.onFeedback(null);
        DynamicFormActivity form = form(work);
        press(form, "Submit Feedback");
        assertEquals(form.getString(R.string.error_empty_field), error(find(form.rootLayout, MaterialEditText.class, "Comment")));
        type(form, "Comment", "The canal side needs a railing");
        type(form, "Address", "Nandpur lock gate");
        photo(form, form.uploadImageView::performClick);
        wifi(form);
        press(form, "Submit Feedback");
        shows(form, R.string.msg_feedback_success);
        JSONObject comment = newest("9000000702", "comment");
        assertEquals("1612|The canal side needs a railing|Nandpur lock gate", comment.getString("post_ID") + "|"
                + comment.getString("comment") + "|" + comment.getString("address"));
        assertTrue(comment.getString("comment_image").startsWith("http"));
    }

    @Test
    public void anApproverMarksADayOutsideTheGeoFenceOnDuty() {
        MasterActivity presence = tile(homeAt("9000000001"), 5, MasterActivity.class);
        // The approver's attendance list loads asynchronously, so the wait comes before the staff
        // member's day is clicked.
        waitUntil(() -> indexOf(presence.genericList, "Vikas Roy") >= 0);
        click(presence.findViewById(R.id.master_list), indexOf(presence.genericList, "Vikas Roy"));
        DetailsActivity day = next(presence, DetailsActivity.class);
        // The on-duty button closes the details screen and starts the note form.
        day.findViewById(R.id.details_onduty_button).performClick();
        assertTrue(day.isFinishing());
        DynamicFormActivity form = form(day);
        type(form, "On Duty Note", "Survey of the Nandpur canal");
        wifi(form);
        press(form, "Confirm");
        shows(form, R.string.msg_onduty_success);

        // After a reload the same day's details hide the on-duty button and show the note, so a
        // day can be marked only once.
        presence.onFilter(null);
        waitUntil(() -> indexOf(presence.genericList, "Vikas Roy") >= 0);
        click(presence.findViewById(R.id.master_list), indexOf(presence.genericList, "Vikas Roy"));
        DetailsActivity again = next(presence, DetailsActivity.class);
        assertEquals(View.GONE, again.findViewById(R.id.details_onduty_button).getVisibility());
        assertEquals("Survey of the Nandpur canal", ListsTest.cell(again, "On duty note"));
    }

    @Test
    public void inspectionOfAWorkFoundNearbyReportsTheServiceFieldsAndOpensItsProgress() throws Exception {
        ShadowActivity shadow = inspection("9000000702");
        // Answering no to the shadow-zone question opens the form with the works near the fix.
        shadow.findViewById(R.id.shadow_confirm_layout).findViewWithTag("no").performClick();
        DynamicFormActivity form = projects(form(shadow));
        int work = form.projectSpinner.getItems().indexOf("Nandpur canal road");
        pick(form.projectSpinner, work);
        type(form, "Length done (km)", "1.5");
        pick(spinner(form, "Surface"), 2);
        type(form, "Enter Comment", "Gravel laid");

        // The first RecyclerView in the form lists earlier progress entries; tapping row 0 opens
        // entry 1613, which is not the work 1612 being inspected.
        RecyclerView earlier = find(form.rootLayout, RecyclerView.class, null);
        click(earlier, 0);
        DetailsActivity entry = next(form, DetailsActivity.class);
        assertEquals("1613", entry.projectId);

        // The test comes back to the same form after the details screen and waits for its fix
        // before submitting.
        waitUntil(() -> form.formParams.containsKey("latitude"));
        wifi(form);
        press(form, "Submit");
        shows(form, R.string.msg_inspection_success);
        JSONObject progress = newest("9000000702", "project_progress");
        // The surface at index 2 is sent as bitumen, and the inspection status is the service
        // stored by inspection().
        assertEquals("1612|1.5|bitumen|Under Construction|Gravel laid", progress.getString("project_id") + "|"
                + progress.getString("length_done_km") + "|" + progress.getString("surface") + "|"
                + progress.getString("project_inspection_status") + "|" + progress.getString("post_title"));
    }

    @Test
    public void inspectionInAShadowZoneAddsANewWorkThatIsThenFoundNearby() throws Exception {
        ShadowActivity shadow = inspection("9000000702");
        // Answering yes marks a shadow zone, so a village must be picked before Continue goes on;
        // without one a toast asks for it.
        shadow.findViewById(R.id.shadow_confirm_layout).findViewWithTag("yes").performClick();
        shadow.onContinue(null);
        assertEquals("Please select a village", ShadowToast.getTextOfLatestToast());
        choose(shadow.findViewById(R.id.shadow_village), 2);
        shadow.onContinue(null);
        // the village's works are downloaded: the form offers them without the network
        waitUntil(() -> shadowOf(shadow).peekNextStartedActivity() != null);
        backend().stop();
        DynamicFormActivity form;
        try {
            form = projects(form(shadow));
        } finally {
            backend().restart();
        }
        String offered = form.projectSpinner.getItems().toString();
        // The list must open with Select Project, end with Add Project and include a downloaded
        // work, all without a network.
        assertTrue(offered, offered.matches("\\[Select Project, .*Nandpur approach road.*, Add Project]"));
        // The last entry is Add Project, which turns the form into one for a new work.
        pick(form.projectSpinner, form.projectSpinner.getItems().size() - 1);
        type(form, "Enter Village Road Title", "Nandpur culvert approach");
        pick(spinner(form, "Project Status"), 1);
        waitUntil(() -> form.formParams.containsKey("latitude"));
        wifi(form);
        press(form, "Submit");
        // A new work without a jurisdiction, town, village or ward is refused with a toast.
        assertEquals("Please enter Jurisdiction/Town/Village/Ward", ShadowToast.getTextOfLatestToast());
        choose(find(form.rootLayout, SearchableSpinner.class, null), 3);
        press(form, "Submit");
        shows(form, R.string.msg_inspection_success);

        // A later inspection form offers the work just added, so a new work is found nearby
        // afterwards.
        DynamicFormActivity again = projects(located(Robolectric.buildActivity(DynamicFormActivity.class,
                new Intent(form, DynamicFormActivity.class).putExtra("type", "inspection")), true));
        assertTrue(again.projectSpinner.getItems().toString(), again.projectSpinner.getItems().contains("Nandpur culvert approach"));
    }

    /** The inspection form at the stored choices, once its project picker is there, with Add Project picked. */
    private static DynamicFormActivity addProject(MainActivity home, String sector, String subSector, String service) {
        // Saving the three choices before the form is built means the form is made for them.
        Utils.saveSectorId(home, sector);
        Utils.saveSubSectorId(home, subSector);
        Utils.saveService(home, service);
        DynamicFormActivity form = projects(located(Robolectric.buildActivity(DynamicFormActivity.class,
                new Intent(home, DynamicFormActivity.class).putExtra("type", "inspection")), true));
        // Picking the last entry, Add Project, builds the fields for a new work of the stored
        // service.
        pick(form.projectSpinner, form.projectSpinner.getItems().size() - 1);
        return form;
    }

    @Test
    public void addingAWorkInTheInspectionBuildsTheFormOfTheStoredServiceWhateverTheCacheLacks() throws Exception {
        MainActivity home = homeAt("9000000702");
        // The search parameters are cached under this key; the test edits the cached copy so the
        // form is built from it.
        String key = "getAllSearchParametersAdvance/v2/searchparams";
        JSONObject params = new JSONObject(Utils.loadJSONObject(home, key));
        // A scheme with no sub-sectors is added, and a select element with no values is added to
        // the first scheme's first status.
        params.getJSONArray("scheme").put(new JSONObject().put("scheme_ID", "34").put("scheme_title", "Ponds"));
        params.getJSONArray("scheme").getJSONObject(0).getJSONArray("reporting_parameters").getJSONObject(0)
                .getJSONArray("project_inspection_status").getJSONObject(0).getJSONArray("elements")
                .put(new JSONObject().put("type", "select").put("name", "lining").put("label", "Lining"));
        Utils.saveJSONObject(home, key, params.toString());

        // a sector the cache lacks: the first is offered, open; a select without values sends ""
        DynamicFormActivity unknown = addProject(home, "99", "41", "Under Construction");
        assertEquals("Rural Roads", spinner(unknown, "Sector").getText().toString());
        assertTrue(spinner(unknown, "Sector").isEnabled());
        assertEquals("31|", unknown.formParams.get("project_scheme") + "|" + unknown.formParams.get("lining"));
        // a sector without sub-sectors
        DynamicFormActivity ponds = addProject(home, "34", "41", "Under Construction");
        // A sector without sub-sectors leaves project_sector empty but still offers a project
        // title field.
        assertEquals("", ponds.formParams.get("project_sector"));
        assertTrue(find(ponds.rootLayout, MaterialEditText.class, "Enter Project Title") != null);
        // a service that is not the sub-sector's first gets its own fields
        DynamicFormActivity pump = addProject(home, "32", "43", "Maintenance");
        // Maintenance on sector 32 and sub-sector 43 gets that service's own fault field, whose
        // first value is handle.
        assertEquals("Maintenance|handle", pump.formParams.get("project_inspection_status") + "|" + pump.formParams.get("fault"));
    }

    @Test
    public void inspectionWithoutItsChoicesAFixOrTheBackendIsNeverStuck() throws Exception {
        MainActivity home = homeAt("9000000702");
        // With no choices saved in this test, tile 1 shows a dialog; backing out of it must close
        // the inspection screen.
        ShadowActivity shadow = tile(home, 1, ShadowActivity.class);
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadow.isFinishing());

        Intent open = new Intent(home, DynamicFormActivity.class).putExtra("type", "inspection");
        // Built without located(), the form has no fix, so it shows the fetching toast and does
        // not leave its progress dialog up.
        DynamicFormActivity noFix = Robolectric.buildActivity(DynamicFormActivity.class, open).setup().get();
        waitUntil(() -> "Fetching location, please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(noFix.getProgressDialog().isShowing());

        backend().stop();
        DynamicFormActivity offline;
        try {
            // With the backend down, the picker holds only its two fixed entries and the progress
            // dialog is closed.
            offline = projects(located(Robolectric.buildActivity(DynamicFormActivity.class, open), true));
        } finally {
            backend().restart();
        }
        assertEquals("[Select Project, Add Project]", offline.projectSpinner.getItems().toString());
        assertFalse(offline.getProgressDialog().isShowing());

        // The same two entries and a closed progress dialog are expected when errorPage has the
        // load fail.
        errorPage(() -> {
            DynamicFormActivity failed = projects(located(Robolectric.buildActivity(DynamicFormActivity.class, open), true));
            assertEquals("[Select Project, Add Project]", failed.projectSpinner.getItems().toString());
            assertFalse(failed.getProgressDialog().isShowing());
        });
    }

    @Test
    public void naturalCalamityIsReportedAtTheMapCentreAndARefusedGpsIsReported() throws Exception {
        // Grid tile 3 leads to the calamity screen, opened here with GPS on and the planted fix.
        NaturalActivity natural = open(tap(homeAt("9000000702"), 3), NaturalActivity.class, true);
        // The screen's selected location is set asynchronously from the fix, and the report is
        // added only after it exists.
        waitUntil(() -> natural.selectedLocation != null);
        natural.onAdd(null);
        // An empty message is refused with an error on the field itself.
        assertEquals("Message cannot be empty", String.valueOf(natural.messageEditText.getError()));
        natural.messageEditText.setText("A tree fell across the canal road");
        photo(natural, () -> natural.onAttachImage(null));
        wifi(natural);
        natural.onAdd(null);
        // The thanks dialog's text comes straight from the app rather than from resources, so it
        // is matched with says().
        waitUntil(() -> says("Thanks for reporting"));
        JSONObject report = newest("9000000702", "natural_calamity");
        assertEquals("Flood Report|A tree fell across the canal road|26.9505", report.getString("natural_calamity_title")
                + "|" + report.getString("post_content") + "|" + report.getString("latitude"));
        assertTrue(report.getString("natural_calamity_image").startsWith("http"));

        // With GPS off the screen asks to turn it on, and refusing closes the screen and reports a
        // device issue for this mobile number.
        NaturalActivity gpsOff = located(Robolectric.buildActivity(NaturalActivity.class), false);
        shows(gpsOff, R.string.msg_confirm_gps);
        answer(DialogAction.NEGATIVE);
        assertTrue(gpsOff.isFinishing());
        // The device issue is posted in the background, so the listing is polled until it carries
        // this mobile number.
        waitUntil(() -> backendAnswer("listInfo/v2/all", "paged=1&mobilenumber=9000000702&post_type=device_issues")
                .optJSONArray("device_issues").toString().contains("\"device_issues_mobile\":\"9000000702\""));
    }

    /** The selection wizard's first step, its three schemes loaded. */
    private static ListActivity schemes() {
        // The wizard is opened straight from an intent of type scheme, so it does not pass through
        // home.
        signedIn("9000000702");
        ListActivity schemes = Robolectric.buildActivity(ListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ListActivity.class).putExtra("type", "scheme")).setup().get();
        // The wizard's first step is ready once its three schemes have loaded.
        waitUntil(() -> schemes.genericList.size() == 3);
        return schemes;
    }

    @Test
    public void selectionWizardSavesSchemeSectorAndServiceThenOpensTheDashboard() {
        ListActivity schemes = schemes();
        // Next stays hidden until a row is picked.
        assertEquals(View.GONE, schemes.findViewById(R.id.list_button).getVisibility());
        ListActivity step = schemes;
        // Each step's titles are checked in order, and picks gives the row chosen at each step:
        // Rural Roads, then Culvert, then Under Construction.
        String[][] expected = {{"Rural Roads", "Water Supply", "School Buildings"}, {"Village Road", "Culvert"}, {"Under Construction"}};
        int[] picks = {0, 1, 0};
        for (int i = 0; i < 3; i++) {
            String[] titles = new String[step.genericList.size()];
            for (int j = 0; j < titles.length; j++) titles[j] = step.genericList.get(j).getTitle();
            assertArrayEquals(expected[i], titles);
            click(step.findViewById(R.id.list_list), picks[i]);
            step.findViewById(R.id.list_button).performClick();
            // Each Next closes its step, and only the first two start another step; the third
            // opens the dashboard.
            assertTrue(step.isFinishing());
            if (i < 2) step = next(step, ListActivity.class);
        }
        // The picks are saved as sector 31, sub-sector 42 and the service's title.
        assertEquals("31|42|Under Construction", Utils.loadSectorId(step) + "|" + Utils.loadSubSectorId(step) + "|" + Utils.loadService(step));
        assertEquals(DashboardActivity.class.getName(), shadowOf(step).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWizardRowReusedForASchemeWithATitleShowsIt() {
        ListActivity schemes = schemes();
        RecyclerView list = schemes.findViewById(R.id.list_list);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // One holder is bound first to an untitled scheme and then to a titled one, as a recycled
        // row would be.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        schemes.genericList.add(0, new Generic("", null, null, "39")); // a scheme without a title
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 1);
        // The title must be visible again after the rebind; a row reused from an untitled scheme
        // must not keep it hidden.
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.list_title).getVisibility());
    }

    @Test
    public void formsSavedOnASlowNetworkOrAFailedPostAreSentWhenHomeStartsAgain() throws Exception {
        MainActivity home = homeAt("9000000002");
        DynamicFormActivity tag = form(tap(home, 9));
        waitUntil(() -> tag.formParams.containsKey("latitude"));
        type(tag, "Landmark Title", "Rampur water tank");
        choose(find(tag.rootLayout, SearchableSpinner.class, null), 1);
        // On an EDGE mobile network the geotag is saved on the phone, not posted.
        network(tag, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        press(tag, "Update");
        shows(tag, R.string.msg_geotag_saved);

        MasterActivity notices = tile(home, 6, MasterActivity.class);
        notices.findViewById(R.id.main_list_fab).performClick();
        DynamicFormActivity broadcast = form(notices);
        type(broadcast, "Title", "Tank cleaning on Sunday");
        type(broadcast, "Content", "The Rampur water tank is cleaned on Sunday morning.");
        pick(spinner(broadcast, "Group"), 1);
        wifi(broadcast);
        // With the backend down the broadcast's post fails, and the wait confirms both requests,
        // the geotag and the broadcast, are queued.
        backend().stop();
        try {
            press(broadcast, "Send");
            waitUntil(() -> Utils.loadRequestParams(broadcast).size() == 2);
        } finally {
            backend().restart();
        }
        // The saved message appears after the failed post and closes the form when confirmed.
        shows(broadcast, R.string.msg_broadcast_saved);
        answer(DialogAction.POSITIVE);
        assertTrue(broadcast.isFinishing());

        // Starting home again sends the queued requests; an empty queue and both records on the
        // backend prove they were delivered.
        home("9000000002");
        waitUntil(() -> Utils.loadRequestParams(broadcast).isEmpty());
        assertEquals("Rampur water tank", newest("9000000002", "geo_tag").getString("geo_tag_title"));
        assertTrue(backendAnswer("listAndAddNotice/v2/notice", "mobilenumber=9000000002").toString().contains("Tank cleaning on Sunday"));
    }
}
