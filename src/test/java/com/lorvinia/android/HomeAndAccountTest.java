/*
 * Robolectric tests drive a signed-in user's home, settings, profile, error, about and image
 * viewer screens against a stub backend on a local port. They check what each screen shows and
 * what it stores through Utils. Most tests call signedIn with a mobile number, build an activity
 * with Robolectric, then poll with waitUntil until background replies have landed before
 * asserting. Screens are chained by hand: the intent one activity started is taken with started or
 * next and given to a new controller, and results are handed back with receiveResult. Tests that
 * stop or swap the shared backend restart it in a finally block, so later tests find it running.
 */
package com.lorvinia.android;

import static com.lorvinia.android.TestSupport.backend;
import static com.lorvinia.android.TestSupport.device;
import static com.lorvinia.android.TestSupport.drawer;
import static com.lorvinia.android.TestSupport.next;
import static com.lorvinia.android.TestSupport.photo;
import static com.lorvinia.android.TestSupport.png;
import static com.lorvinia.android.TestSupport.signedIn;
import static com.lorvinia.android.TestSupport.network;
import static com.lorvinia.android.TestSupport.started;
import static com.lorvinia.android.TestSupport.waitUntil;
import static com.lorvinia.android.TestSupport.wifi;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorvinia.android.helper.Utils;
import com.lorvinia.android.service.JRHService;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePicker;
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePickerActivity;
import com.rengwuxian.materialedittext.MaterialEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import backend.StubBackend;

/** J6 settings ... J14 welcome message: the home and account jobs against the stub backend. */
@RunWith(RobolectricTestRunner.class)
public class HomeAndAccountTest {

    /**
     * Key under which Utils keeps the cached search-parameter reply as a string; tests read,
     * overwrite and compare that cache through this key.
     */
    private static final String SEARCH_PARAMS = "getAllSearchParametersAdvance/v2/searchparams";
    /**
     * Dialog text the profile screen shows when an update is queued in the request params instead
     * of being sent; checked after both the slow-network update and the backend-stopped update.
     */
    private static final String SAVED = "Profile was saved successfully. Thank you.";

    /** Home of a signed-in user, once its grid, notices and search-parameter cache are there. */
    private static ActivityController<MainActivity> home(String mobile) {
        // Sign-in is stored before setup(), which takes the activity through create, start and
        // resume, so the home screen comes up for this user.
        signedIn(mobile);
        return ready(Robolectric.buildActivity(MainActivity.class).setup());
    }

    private static ActivityController<MainActivity> ready(ActivityController<MainActivity> home) {
        // Three conditions must all hold: the grid adapter exists, the marquee shows text, and the
        // cached search parameters are longer than 2 characters, so a bare "{}" (length 2) or an
        // empty cache does not count as ready. The same controller is returned so calls can chain,
        // and after a recreate it holds the new activity.
        waitUntil(() -> home.get().gridAdapter != null && text(home.get(), R.id.main_marquee_text).length() > 0
                && Utils.loadJSONObject(home.get(), SEARCH_PARAMS).length() > 2);
        return home;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static View tile(MainActivity home, int position) {
        RecyclerView grid = home.findViewById(R.id.main_grid_list);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // the grid is scrolled there and polled until the holder is bound.
        grid.scrollToPosition(position);
        waitUntil(() -> grid.findViewHolderForAdapterPosition(position) != null);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static ProfileActivity profile(MainActivity home) {
        // Clicking grid position 12 starts the profile screen; the started ProfileActivity is then
        // built by next.
        tile(home, 12).performClick();
        ProfileActivity profile = next(home, ProfileActivity.class);
        // A filled first name shows that the profile reply has reached the form, so callers can
        // read and edit fields at once.
        waitUntil(() -> text(profile, R.id.profile_firstname).length() > 0);
        return profile;
    }

    private static MaterialDialog dialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        // Only a MaterialDialog is returned; any other latest dialog, or none, gives null, which
        // is why dialogSays checks for null first.
        return latest instanceof MaterialDialog ? (MaterialDialog) latest : null;
    }

    private static boolean dialogSays(String content) {
        // True only while the dialog is showing and its content text equals the given string
        // exactly, not as a substring.
        return dialog() != null && dialog().isShowing() && content.equals(dialog().getContentView().getText().toString());
    }

    @Test
    public void settingsShowVersionTrackingAndLanguageAndHomeComesBackInHindi() {
        ActivityController<MainActivity> home = home("9000000401");
        MainActivity first = home.get();
        // Tracking is saved as off first, so a checked switch on the settings screen cannot come
        // from the saved choice.
        Utils.saveGeoFenceTracking(first, false);
        drawer(first, R.string.label_settings);
        Intent open = started(first, SettingsActivity.class);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        assertEquals("Version: 1.0", text(settings, R.id.settings_app_version));
        // the backend's force_close_tracking "1" turns tracking on over the user's choice
        Switch tracking = settings.findViewById(R.id.settings_geofence);
        waitUntil(tracking::isChecked);
        assertEquals("No update available.", text(settings, R.id.settings_update_text));
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.settings_update).getVisibility());
        // Clicking the checked switch turns it off, and the test expects the off state to be saved
        // right away.
        tracking.performClick();
        assertFalse(Utils.loadGeoFenceTracking(settings));

        // One click on the language row switches its label to Hindi.
        settings.findViewById(R.id.settings_language).performClick();
        assertEquals("हिन्दी", text(settings, R.id.settings_language));
        settings.onBackPressed();
        // Robolectric does not route results between separately built activities, so the settings
        // result is handed to the first home by hand. After that the controller holds a different
        // MainActivity, whose grid titles are in Hindi.
        shadowOf(first).receiveResult(open, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        MainActivity hindi = ready(home).get();
        assertNotSame(first, hindi);
        assertEquals("प्रोफ़ाइल", ((TextView) tile(hindi, 12).findViewById(R.id.item_grid_generic_title)).getText().toString());
    }

    @Test
    public void aHigherBackendVersionStopsHomeAtTheUpdateDialogAndSettingsOfferTheUpdate() throws Exception {
        Path data = Files.createTempFile("data", ".json");
        data.toFile().deleteOnExit();
        // The temporary copy of the stub data differs only in app_version, which is raised from
        // "1.0" to "1.10".
        Files.write(data, new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")), UTF_8)
                .replace("\"app_version\": \"1.0\"", "\"app_version\": \"1.10\"").getBytes(UTF_8));
        StubBackend shared = backend();
        shared.stop();
        // The property is read by StubBackend.start and is cleared straight after, so any later
        // start serves the default data again. The new backend takes the shared one's port, so the
        // app reaches it without any change.
        System.setProperty("stub.backend.data", data.toString());
        StubBackend newer = StubBackend.start(shared.port());
        System.clearProperty("stub.backend.data");
        try {
            Context context = signedIn("9000000401");
            // 1.10 is higher than the installed 1.9, though lower as a decimal
            shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.9";
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitUntil(() -> dialogSays("A new version is available, please update to the latest version."));
            // The grid adapter stays null, which shows that home stopped at the update dialog
            // before building its grid.
            assertNull(home.gridAdapter);
            // The positive action finishes home and starts a view of the store page for the app's
            // package.
            dialog().getActionButton(DialogAction.POSITIVE).performClick();
            assertTrue(home.isFinishing());
            assertEquals("market://details?id=com.lorvinia.android", shadowOf(home).getNextStartedActivity().getDataString());

            // A settings screen against the same newer backend shows the update row and its text
            // instead of hiding them.
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            waitUntil(() -> settings.findViewById(R.id.settings_update).getVisibility() == View.VISIBLE);
            assertEquals("New version available. Please update.", text(settings, R.id.settings_update_text));
        } finally {
            // The newer backend is stopped before the shared one restarts, because both use the
            // same port.
            newer.stop();
            shared.restart();
        }
    }

    @Test
    public void settingsStayAsTheyAreOnAReplyWithoutTheAppSettings() throws Exception {
        signedIn("9000000401");
        // While the block runs, the app-settings path answers with a body that has a code and
        // message but no settings; the screen must keep its default update text.
        TestSupport.changed("appSettings/v2/AppSettings", body -> "{\"code\":\"busy\",\"message\":\"Try later\"}", () -> {
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            // the reply is kept under its tag just before the screen takes it
            waitUntil(() -> Utils.loadJSONObject(settings, "appSettings/v2/AppSettings?mobilenumber=9000000401").contains("busy"));
            assertEquals("No update available.", text(settings, R.id.settings_update_text));
        });
    }

    @Test
    public void profileShowsTheBackendValuesChecksTheFieldsAndUpdatesWithAPicture() throws Exception {
        ActivityController<MainActivity> home = home("9000000402");
        ProfileActivity profile = profile(home.get());
        MaterialEditText firstName = profile.findViewById(R.id.profile_firstname);
        MaterialEditText email = profile.findViewById(R.id.profile_email);
        assertEquals("Kiran", firstName.getText().toString());
        assertEquals("Das", text(profile, R.id.profile_lastname));
        assertEquals("kiran.das@example.org", email.getText().toString());
        assertEquals("Field Assistant", text(profile, R.id.profile_designation));
        assertEquals("Education", ((Spinner) profile.findViewById(R.id.profile_department)).getSelectedItem());

        // A single space counts as an empty field, so the check trims or ignores blanks.
        firstName.setText(" ");
        // onUpdate is called directly with a null view, as a click handler would be; each failing
        // check sets an error on its field.
        profile.onUpdate(null);
        assertEquals(profile.getString(R.string.error_empty_field), String.valueOf(firstName.getError()));
        firstName.setText("Kirti");
        // "kirti@" has no domain, so the email check fails while the first name now passes.
        email.setText("kirti@");
        profile.onUpdate(null);
        assertEquals(profile.getString(R.string.error_invalid_email), String.valueOf(email.getError()));
        email.setText("kirti.das@example.org");
        // photo attaches a picture through the change-picture handler before the update.
        photo(profile, () -> profile.onChange(null));
        // On Wi-Fi the update is sent at once; the slow-network test shows the queued path
        // instead.
        wifi(profile);
        profile.onUpdate(null);

        waitUntil(() -> "Profile Updated".equals(ShadowToast.getTextOfLatestToast()));
        // The saved avatar must be an upload URL on the local stub on any port; the actual value
        // is the failure message.
        assertTrue(Utils.loadUserAvatar(profile), Utils.loadUserAvatar(profile).matches("http://127\\.0\\.0\\.1:\\d+/uploads/.+"));
        // Pausing and resuming home makes it show the new name in the drawer header.
        home.pause().resume();
        assertEquals("Kirti Das", ((TextView) home.get().headerView.findViewById(R.id.drawer_header_name)).getText().toString());
        // A freshly built profile screen shows the updated first name and email.
        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        waitUntil(() -> text(again, R.id.profile_firstname).equals("Kirti"));
        assertEquals("kirti.das@example.org", text(again, R.id.profile_email));
    }

    @Test
    public void aNewUsersProfileFetchesTheListsItselfAndGoesHomeOnceItHasAName() {
        signedIn("9000000405");
        // The "redirect" extra set to "home" makes the profile go to the home screen after a
        // successful update.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("redirect", "home");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, open).setup().get();
        // Length above 2 rules out an empty "{}" cache, so the form has its lists and the
        // designation can be read.
        waitUntil(() -> Utils.loadJSONObject(profile, "userProfileViewUpdate/v2/user?mobilenumber=9000000405").length() > 2);
        assertEquals("Block Development Officer", text(profile, R.id.profile_designation));
        ((TextView) profile.findViewById(R.id.profile_firstname)).setText("Nisha");
        ((TextView) profile.findViewById(R.id.profile_lastname)).setText("Pal");
        ((TextView) profile.findViewById(R.id.profile_email)).setText("nisha.pal@example.org");
        wifi(profile);
        profile.onUpdate(null);
        // After the update the profile starts MainActivity and finishes, and the new home shows
        // the name just entered.
        started(profile, MainActivity.class);
        assertTrue(profile.isFinishing());
        assertEquals("Nisha Pal", Utils.loadUserDisplayName(ready(Robolectric.buildActivity(MainActivity.class).setup()).get()));
    }

    @Test
    public void aNewUsersProfileAsksToWaitWhileItsListsAreNotThere() throws Exception {
        signedIn("9000000405");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("redirect", "home");
        // With the backend stopped while the profile is built and updated, its lists never arrive
        // and onUpdate asks the user to try again. The restart sits in finally, ahead of the
        // assertion, so a failure cannot leave the backend down.
        backend().stop();
        try {
            Robolectric.buildActivity(ProfileActivity.class, open).setup().get().onUpdate(null);
        } finally {
            backend().restart();
        }
        assertEquals("Loading the form, please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updatesKeptOnASlowNetworkOrWithTheBackendStoppedAreSentWhenHomeStartsAgain() throws Exception {
        ProfileActivity profile = profile(home("9000000403").get());
        MaterialEditText lastName = profile.findViewById(R.id.profile_lastname);
        lastName.setText("Jha Roy");
        // On a mobile EDGE connection the update is not sent: the SAVED dialog appears and exactly
        // one request is queued.
        network(profile, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        profile.onUpdate(null);
        assertTrue(dialogSays(SAVED));
        assertEquals(1, Utils.loadRequestParams(profile).size());

        lastName.setText("Roy");
        photo(profile, () -> profile.onChange(null));
        // Wi-Fi alone does not send this second update, because the backend is stopped; the failed
        // send is queued too, giving two.
        wifi(profile);
        backend().stop();
        try {
            profile.onUpdate(null);
            waitUntil(() -> Utils.loadRequestParams(profile).size() == 2);
        } finally {
            backend().restart();
        }
        assertTrue(dialogSays(SAVED));
        // The dialog's positive action finishes the profile screen.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(profile.isFinishing());

        // Starting home sends the queued updates; the wait below returns once the queue is empty.
        ready(Robolectric.buildActivity(MainActivity.class).setup());
        waitUntil(() -> Utils.loadRequestParams(profile).isEmpty());
        // A second home reads the result of both updates: the last name from the later one and the
        // uploaded avatar.
        MainActivity home = ready(Robolectric.buildActivity(MainActivity.class).setup()).get();
        assertEquals("Sunil Roy", Utils.loadUserDisplayName(home));
        assertTrue(Utils.loadUserAvatar(home), Utils.loadUserAvatar(home).contains("/uploads/"));
    }

    @Test
    public void theFaqTileShowsTheFaqText() {
        MainActivity home = home("9000000401").get();
        // Grid position 13 opens the about screen in its FAQ form, with the FAQ title and text.
        tile(home, 13).performClick();
        AboutActivity about = next(home, AboutActivity.class);
        assertEquals("FAQ", text(about, R.id.toolbar_title));
        assertEquals(about.getString(R.string.about_screen_faq_text), text(about, R.id.about_content));
    }

    @Test
    public void technicalSupportOffersAMailToTheSupportAddress() {
        MainActivity home = home("9000000401").get();
        // The technical-support drawer item starts a chooser that wraps an ACTION_SEND mail with
        // one recipient and a fixed subject.
        drawer(home, R.string.label_technical_support);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@helpdesk.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Lorvinia App Technical Support", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void homeRefetchesTheSearchParametersOnlyWhenTheBackendFormVersionIsHigher() {
        Context context = signedIn("9000000401");
        String stale = "{\"departments\":[]}";
        // A cache with an empty department list is planted before home starts, so a refetch shows
        // as a changed value.
        Utils.saveJSONObject(context, SEARCH_PARAMS, stale);
        ready(Robolectric.buildActivity(MainActivity.class).setup());
        waitUntil(() -> !Utils.loadJSONObject(context, SEARCH_PARAMS).equals(stale));
        // After the first refetch the saved form version is 1.0; the delta of 0 demands that exact
        // value.
        assertEquals(1f, Utils.loadFormVersion(context), 0f);

        // the backend's form version is the saved one now, so a cache that is there is kept: not even requested
        Utils.saveJSONObject(context, SEARCH_PARAMS, stale);
        // The request count taken here lets subList look only at requests made by the second home
        // start.
        int sent = TestSupport.requests.size();
        ready(Robolectric.buildActivity(MainActivity.class).setup());
        assertFalse(TestSupport.requests.subList(sent, TestSupport.requests.size()).toString().contains(SEARCH_PARAMS));
        assertEquals(stale, Utils.loadJSONObject(context, SEARCH_PARAMS));
    }

    @Test
    public void withoutTheCacheProfileOpensTheCachingErrorWhoseRetryFetchesAgain() {
        signedIn("9000000401");
        // Without a cached search-parameter reply, the profile screen opens the error screen with
        // type "caching" and finishes itself.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Intent caching = started(profile, ErrorActivity.class);
        assertEquals("caching", caching.getStringExtra("type"));
        assertTrue(profile.isFinishing());
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, caching).setup().get();
        assertEquals(error.getString(R.string.error_screen_caching_title), text(error, R.id.error_title));
        // Retry fetches the data again and finishes the error screen once everything is cached.
        error.findViewById(R.id.error_retry_button).performClick();
        waitUntil(error::isFinishing);
        assertTrue(error.isAllDataCached());

        // An "exception" error shows the given error text as its message and hides the retry
        // button.
        Intent crash = new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class)
                .putExtra("type", "exception").putExtra("error", "java.lang.IllegalStateException: broken");
        ErrorActivity crashed = Robolectric.buildActivity(ErrorActivity.class, crash).setup().get();
        assertEquals(crashed.getString(R.string.error_screen_exception_title), text(crashed, R.id.error_title));
        assertEquals("java.lang.IllegalStateException: broken", text(crashed, R.id.error_message));
        assertEquals(View.GONE, crashed.findViewById(R.id.error_retry_button).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the real decoder, which reads no picture from a text file
    public void profileShowsABlockNamedWithATrailingSpaceAndLeavesAPickedFileThatIsNoPictureAsItIs() throws Exception {
        ActivityController<MainActivity> home = home("9000000402");
        // The cached block name gets a trailing space, and the profile must show it as stored,
        // without trimming it.
        Utils.saveJSONObject(home.get(), SEARCH_PARAMS, Utils.loadJSONObject(home.get(), SEARCH_PARAMS)
                .replace("\"Rampur Block\"", "\"Rampur Block \""));
        ProfileActivity profile = profile(home.get());
        assertEquals("Rampur Block ", text(profile, R.id.profile_block_panchayat));

        profile.onChange(null);
        Intent pick = started(profile, ImagePickerActivity.class);
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup().get();
        File notes = new File(profile.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "no picture".getBytes(UTF_8));
        // The picker's own started activity is answered with a text file, and the picker's result
        // is passed on to the profile.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        shadowOf(profile).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The profile cannot decode the file, shows this toast, and leaves the picked file's bytes
        // unchanged.
        assertEquals("Unable to attach image. Please try again.", ShadowToast.getTextOfLatestToast());
        Image picked = shadowOf(picker).getResultIntent().<Image>getParcelableArrayListExtra(ImagePicker.EXTRA_IMAGES).get(0);
        assertEquals("no picture", new String(Files.readAllBytes(Paths.get(picked.getPath())), UTF_8));
    }

    @Test
    public void imagePreviewShowsTheImageAndEndsItsProgressAlsoWhenTheImageIsMissing() throws Exception {
        Context context = device();
        // Both a local PNG file and an upload the stub backend does not have are opened, one after
        // the other.
        for (String url : new String[]{Uri.fromFile(png(context, "preview.png")).toString(),
                "http://127.0.0.1:" + backend().port() + "/uploads/missing.png"}) {
            Intent open = new Intent(context, ImageViewerActivity.class).putExtra("imageUrl", url);
            ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, open).setup().get();
            // The progress dialog must be showing at start and be dismissed in both cases,
            // including when loading fails.
            assertTrue(viewer.getProgressDialog().isShowing());
            // Picasso hands its results over in batches after a delay of the (paused) system clock
            waitUntil(() -> {
                ShadowSystemClock.advanceBy(Duration.ofMillis(100));
                return !viewer.getProgressDialog().isShowing();
            });
            ImageView image = viewer.findViewById(R.id.imageviewer_image);
            // The URL is the failure message; a drawable is expected exactly when the URL is a
            // local file.
            assertEquals(url, url.startsWith("file:"), image.getDrawable() != null);
        }
    }

    @Test
    public void theBackendNoticeShowsOnceHomeIsReady() {
        // Both location permissions are granted before home starts, and home then starts
        // JRHService.
        shadowOf((android.app.Application) device()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity home = home("9000000401").get();
        // The notice from the backend shows in a dialog titled "Message" once home is ready.
        assertTrue(dialogSays("Welcome! Mark your arrival before 10:15 every working day."));
        assertEquals("Message", dialog().getTitleView().getText().toString());
        assertEquals(JRHService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
    }
}
