/*
 * Robolectric tests for the map screens, the detail screens reached from them or from a push, and
 * an attachment download. locatedAt fakes granted location permission and a last known GPS
 * position before a screen opens. The map tests then find markers by title, open one through the
 * info-window listener and read the details screen with ListsTest's cell. Updates and approvals
 * are checked by the toasts they raise and by what the map's next poll brings back from the stub
 * backend. The download test feeds in the permission answer and the completion broadcast by hand.
 */
package com.lorvinia.android;

import static com.lorvinia.android.ListsTest.cell;
import static com.lorvinia.android.ListsTest.home;
import static com.lorvinia.android.ListsTest.tile;
import static com.lorvinia.android.TestSupport.next;
import static com.lorvinia.android.TestSupport.photo;
import static com.lorvinia.android.TestSupport.signedIn;
import static com.lorvinia.android.TestSupport.waitUntil;
import static com.lorvinia.android.TestSupport.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.lorvinia.android.helper.Utils;
import com.lorvinia.android.model.Project;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J34 nearby map, J35 work details and the other detail types, J36 pushed item, J37 download. */
@RunWith(RobolectricTestRunner.class)
public class MapAndDetailsTest {

    /** Location permission granted and the device's last known position. */
    static void locatedAt(double latitude, double longitude) {
        // Grants both location permissions and sets the last known GPS position on the shadow
        // LocationManager; a later call replaces it, which is how the work-details test moves the
        // device before a location update.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * Titles come back in the order the map lists its markers, and the tests compare them by
     * index.
     */
    static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) titles.add(marker.getTitle());
        return titles;
    }

    /**
     * Returns the first marker with this title, or null; calling equals on the given title skips
     * markers whose title is null.
     */
    private static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) return marker;
        }
        return null;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void nearbyMapShowsTheWorksWithinTheRadiusAndOpensOne() {
        // From this position tile 4 starts at a 3 km radius and shows two works; the add button is
        // hidden on this map.
        locatedAt(26.9000, 81.0000);
        MainActivity home = home("9000000701");
        MapActivity map = tile(home, 4, MapActivity.class);
        assertEquals("3 km", text(map, R.id.main_distance_text));
        waitUntil(() -> map.mMap != null && titles(map.mMap).size() == 2);
        assertEquals("Kheri market hand pump", titles(map.mMap).get(0));
        assertEquals("Kheri school hand pump", titles(map.mMap).get(1));
        assertEquals(View.GONE, map.findViewById(R.id.main_add_fab).getVisibility());

        SeekBar distance = map.findViewById(R.id.main_distance_seekbar);
        // setProgress does not call onStopTrackingTouch, which fires only when a touch ends, so
        // the listener is called directly; progress 0 gives the 1 km radius and leaves one work.
        distance.setProgress(0);
        shadowOf(distance).getOnSeekBarChangeListener().onStopTrackingTouch(distance);
        assertEquals("1 km", text(map, R.id.main_distance_text));
        waitUntil(() -> titles(map.mMap).size() == 1);
        assertEquals("Kheri market hand pump", titles(map.mMap).get(0));

        // Tapping the info window of the one marker left opens its details, and the list button
        // starts a search screen for projects.
        map.mMap.getOnInfoWindowClickListener().onInfoWindowClick(map.mMap.getMarkers().get(0));
        DetailsActivity details = next(map, DetailsActivity.class);
        assertEquals("Kheri market hand pump", text(details, R.id.details_name));
        assertEquals("Jal Services", cell(details, "Name of contractor"));

        map.findViewById(R.id.main_list_fab).performClick();
        Intent search = shadowOf(map).getNextStartedActivity();
        assertEquals("search", search.getStringExtra("type"));
        assertEquals("project", search.getStringExtra("subType"));

        // Tile 7 opens the landmarks map, whose add button starts the office geotag form.
        MapActivity landmarks = tile(home, 7, MapActivity.class);
        assertEquals("Landmarks", text(landmarks, R.id.toolbar_title));
        landmarks.findViewById(R.id.main_add_fab).performClick();
        assertEquals("geotag_office", shadowOf(landmarks).getNextStartedActivity().getStringExtra("type"));
    }

    @Test
    public void mapWithoutTheCachedListsOpensTheCachingScreenAndClosesCleanly() {
        // Built with create only and without home, so nothing was fetched or cached for the user;
        // the activity must finish during create, still destroy without error, and start the error
        // screen in caching mode.
        signedIn("9000000701");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class).putExtra("type", "project");
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class, open).create();
        assertTrue(map.get().isFinishing());
        map.destroy();
        Intent next = shadowOf(map.get()).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("caching", next.getStringExtra("type"));
    }

    @Test
    public void workDetailsUpdateTheImageAndLocationThenApproveTheWork() throws Exception {
        // The device is placed beside the work, the marker is waited for by title, and its info
        // window opens Work Details.
        locatedAt(27.5010, 80.8010);
        MainActivity home = home("9000000701");
        MapActivity map = tile(home, 4, MapActivity.class);
        waitUntil(() -> map.mMap != null && marker(map.mMap, "Nandpur hand pump platform") != null);
        map.mMap.getOnInfoWindowClickListener().onInfoWindowClick(marker(map.mMap, "Nandpur hand pump platform"));
        DetailsActivity details = next(map, DetailsActivity.class);
        assertEquals("Work Details", text(details, R.id.toolbar_title));
        assertEquals("Nandpur Traders", cell(details, "Name of contractor"));
        assertEquals("Hand Pump", cell(details, "Sector"));
        assertEquals(View.GONE, details.findViewById(R.id.details_imageview).getVisibility());
        assertEquals("Check Comments (0)", ((Button) details.findViewById(R.id.details_comment_button)).getText().toString());
        assertEquals("Check Progress (2)", ((Button) details.findViewById(R.id.details_progress_button)).getText().toString());
        // The details map places one marker at the work's stored latitude of 27.5, not at the
        // device's 27.5010.
        waitUntil(() -> details.mMap != null && details.mMap.getMarkers().size() == 1);
        assertEquals(27.5, details.mMap.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(1, details.markers.size());
        // The utility layout shows for this work; onUpdate and onFeedback start the update and
        // feedback forms, told apart by their type extra.
        assertEquals(View.VISIBLE, details.findViewById(R.id.details_utility_layout).getVisibility());
        details.onUpdate(null);
        assertEquals("scheme_update", shadowOf(details).getNextStartedActivity().getStringExtra("type"));
        details.onFeedback(null);
        assertEquals("scheme_feedback", shadowOf(details).getNextStartedActivity().getStringExtra("type"));

        wifi(details);
        // The image update runs through photo with onUpdateImage and is checked by its success
        // toast.
        photo(details, () -> details.onUpdateImage(null));
        waitUntil(() -> "Image updated successfully.".equals(ShadowToast.getTextOfLatestToast()));

        // Moving the device first means the new position is the one sent, and the map later reads
        // it back as 27.5020, 80.8030.
        locatedAt(27.5020, 80.8030);
        details.findViewById(R.id.details_update_loc_button).performClick();
        waitUntil(() -> "Location update successfully.".equals(ShadowToast.getTextOfLatestToast()));

        // The approve button hides on success, and an "Approved" toast follows.
        View approve = details.findViewById(R.id.details_approve_button);
        approve.performClick();
        waitUntil(() -> approve.getVisibility() == View.GONE);
        assertEquals("Approved", ShadowToast.getTextOfLatestToast());

        // the map's next poll brings the work as the backend keeps it now
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(map.delay));
        // The marker is polled until its work reads verified "1", since the refreshed markers may
        // arrive after the clock moves.
        waitUntil(() -> {
            Marker work = marker(map.mMap, "Nandpur hand pump platform");
            return work != null && ((Project) work.getTag()).getProjectInfo().getVerified().equals("1");
        });
        // The refreshed work carries the updated coordinates and a banner on the stub server's
        // uploads path, on any port.
        Project work = (Project) marker(map.mMap, "Nandpur hand pump platform").getTag();
        assertEquals(27.5020, work.getProjectInfo().getLatitude(), 1e-9);
        assertEquals(80.8030, work.getProjectInfo().getLongitude(), 1e-9);
        assertTrue(work.getBannerImage(), work.getBannerImage().matches("http://127\\.0\\.0\\.1:\\d+/uploads/.+"));

        // a landmark's location is updated the same way; a sector chosen on the dashboard leaves landmarks shown
        locatedAt(27.5680, 80.6790);
        // Sector "32" is saved before the landmarks tile opens; the office marker must still show,
        // and its location update gives the same toast.
        Utils.saveSectorId(home, "32");
        MapActivity landmarks = tile(home, 7, MapActivity.class);
        waitUntil(() -> landmarks.mMap != null && marker(landmarks.mMap, "Sitapur block office") != null);
        landmarks.mMap.getOnInfoWindowClickListener().onInfoWindowClick(marker(landmarks.mMap, "Sitapur block office"));
        DetailsActivity office = next(landmarks, DetailsActivity.class);
        office.findViewById(R.id.details_update_loc_button).performClick();
        waitUntil(() -> "Location update successfully.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void detailsOfAWorkSentWithoutLatitudeOrLongitudeStillSetUpTheirMap() {
        // Each pass parses a work whose others object holds only one coordinate and opens its
        // details with type scheme; the first string lacks the latitude and the second lacks the
        // longitude.
        signedIn("9000000701");
        // works as a list parses them from a backend that leaves a coordinate out
        for (String others : new String[]{"{\"longitude\": \"80.8\"}", "{\"latitude\": \"27.5\"}"}) {
            Project work = new Gson().fromJson("{\"project_ID\": \"901\", \"project_name\": \"Old well\", \"project_banner_image\": \"\", \"others\": " + others + "}", Project.class);
            Intent open = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class).putExtra("type", "scheme").putExtra("scheme", work);
            DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, open).setup().get();
            // Idling the main looper runs what setup posted before the markers are counted.
            shadowOf(Looper.getMainLooper()).idle();
            // One marker is still expected; a null map counts as zero so the check fails with the
            // JSON as its message instead of throwing, and the utility layout stays hidden.
            assertEquals(others, 1, details.mMap == null ? 0 : details.mMap.getMarkers().size());
            assertEquals(View.GONE, details.findViewById(R.id.details_utility_layout).getVisibility());
        }
    }

    @Test
    public void aPushedBroadcastOpensWithItsAttachmentWhichDownloads() throws Exception {
        signedIn("9000000701");
        // A push intent redirecting to details with a notice type and a post id makes the home
        // screen open DetailsActivity with type "push".
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("redirect", "details").putExtra("post_type", "notice").putExtra("post_id", "104");
        MainActivity home = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        DetailsActivity details = next(home, DetailsActivity.class);
        assertEquals("push", details.getIntent().getStringExtra("type"));
        waitUntil(() -> text(details, R.id.details_name).equals("Hand pump survey format"));
        assertEquals("Drinking Water", cell(details, "Department"));
        assertEquals(View.VISIBLE, details.findViewById(R.id.details_content).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.details_download_button).getVisibility());

        // refused storage permission: the reason and a way to the settings
        details.onDownload(null);
        details.onRequestPermissionsResult(7771, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        waitUntil(() -> details.findViewById(R.id.snackbar_text) != null);
        assertEquals(details.getString(R.string.permissions_storage), text(details, R.id.snackbar_text));

        // A file of the same name already in Downloads must be deleted when the download starts,
        // once both storage permissions are granted.
        File earlier = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "hand-pump-survey-format.pdf");
        earlier.getParentFile().mkdirs();
        assertTrue(earlier.createNewFile());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        details.onDownload(null);
        assertFalse(earlier.exists());
        // Exactly one request is queued for the attachment's address, with that same file in
        // Downloads as destination, while a progress dialog shows.
        DownloadManager downloads = (DownloadManager) details.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(details.downloadId);
        assertEquals("https://www.example.org/circulars/hand-pump-survey-format.pdf", shadowOf(request).getUri().toString());
        assertEquals(Uri.fromFile(earlier), shadowOf(request).getDestination());
        assertTrue(details.getProgressDialog().isShowing());

        // The completion broadcast carries the download's id; it must close the progress dialog
        // and show a dialog whose positive button opens the system downloads view.
        details.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, details.downloadId));
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
                && ListsTest.dialogText().equals("Download complete"));
        assertFalse(details.getProgressDialog().isShowing());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(details).getNextStartedActivity().getAction());
    }
}
