/*
 * Runs the app's home screen: it confirms the stored login with the server, saves the user's
 * profile and app settings, then fills a two-column grid of menu tiles, a side drawer and a
 * scrolling notice line. Control moves through a fixed chain of network replies: onCreate builds
 * the empty drawer and calls checkLogin, whose reply runs saveDetails and then getSettings, and
 * only the settings reply runs init, unless an app update is pending. init builds the grid and
 * asks for location permission, and onPermissionsGranted then starts the background tracking
 * service. The grid and the drawer both lead to the same navigator methods, and most of those
 * refuse to open a screen until the server has marked the user as verified.
 */
package com.lorvinia.android;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorvinia.android.adapter.GenericGridAdapter;
import com.lorvinia.android.custom.MyActivity;
import com.lorvinia.android.custom.MyCircleTransform;
import com.lorvinia.android.custom.MyJsonHttpResponseHandler;
import com.lorvinia.android.custom.MyRecyclerView;
import com.lorvinia.android.helper.RESTClient;
import com.lorvinia.android.helper.Utils;
import com.lorvinia.android.model.Generic;
import com.lorvinia.android.model.Menu;
import com.lorvinia.android.model.Notice;
import com.lorvinia.android.model.Project;
import com.lorvinia.android.model.SearchParam;
import com.lorvinia.android.service.JRHService;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home activity; the order in which its private methods run is set by network callbacks rather
 * than by onCreate alone, so anything that reads a field filled by a reply must run from that
 * reply or from a later step.
 */
public class MainActivity extends MyActivity {
    /**
     * Request code passed to startActivityForResult by onSettings and checked again in
     * onActivityResult.
     */
    public static final int REQUEST_CODE_SETTINGS = 106;
    // navigation drawer
    Drawer navBody;
    /**
     * Header layout shown at the top of the drawer; inflated once in setupNavigationDrawer and
     * filled again by updateHeaderView on every resume.
     */
    View headerView;
    String currentVer;
    TextView marqueeTextView;
    /**
     * Both flags are set only inside the getSettings reply. isUpdateAvailable decides whether init
     * runs at all, and isFormUpdateAvailable tells getCacheFormOptions to fetch the form options
     * again.
     */
    boolean isUpdateAvailable, isFormUpdateAvailable;
    /**
     * Stays null until the settings reply carries a non-empty host notice; showIntialDialogMsg
     * shows the welcome dialog only when this is non-null.
     */
    String welcomeMsg;
    /**
     * menuList and generics are built together in getMenuItems in the same order, so grid position
     * N in the adapter is also index N in menuList; homeGridItemCallback depends on that match.
     */
    ArrayList<Menu> menuList;
    /**
     * Created in init over the generics list, which getMenuItems has already filled, so the grid
     * has its tiles as soon as it is attached.
     */
    GenericGridAdapter gridAdapter;
    ArrayList<Project> schemeList = new ArrayList<>();
    ArrayList<Generic> generics = new ArrayList<>();
    /**
     * Becomes true only when the login reply has verified set to "1"; until then most navigator
     * methods show an error message instead of opening their screen.
     */
    boolean isVerified = false;
    /**
     * Request code that init passes with the two location permissions; onPermissionsGranted acts
     * only on this code.
     */
    public final int PERMISSION_FINE_LOCATION = 107;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_main;
    }

    @Override
    protected String getToolbarTitle() {
        return null;
    }

    @Override
    protected boolean hideToolbar() {
        return false;
    }

    /**
     * Runs once the location permissions for PERMISSION_FINE_LOCATION are granted. The tracking
     * service is started only if saveDetails stored at least one geofence point, so a user with no
     * block coordinates never gets the service.
     */
    @Override
    public void onPermissionsGranted(int requestCode) {
        if (requestCode == PERMISSION_FINE_LOCATION) {
            if (Utils.loadGeoFenceLocations(myContext).size() > 0) {
                Utils.logger("Starting service");
                startService(new Intent(myContext, JRHService.class));
            } else {
                Utils.logger("Not starting service");
            }
            // A launch carrying a "redirect" extra is a push that init has already sent on to the
            // details screen, so the welcome or update dialog is not shown over it.
            if (getIntent().getStringExtra("redirect") == null) {
                showIntialDialogMsg();
            }
        }
    }

    /**
     * Builds the empty drawer first because saveDetails later adds items to navBody and expects it
     * to exist. checkLogin then starts the network chain that fills the rest of the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // show app key
        Utils.logger("AppKey: " + getIMEIKey(myContext));

        // get current app version
        currentVer = getCurrentAppVersionName();

        // setup navigation drawer
        setupNavigationDrawer();

        checkLogin();
    }

    /**
     * Refreshes the drawer header each time the screen comes back, so changes saved on the profile
     * screen show without reloading. headerView is already set by onCreate, which runs before the
     * first resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateHeaderView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // recreate the screen when the language was changed in settings
        if (requestCode == REQUEST_CODE_SETTINGS && resultCode == RESULT_OK && data.getBooleanExtra("languageChanged", false)) {
            // recreate builds a new instance, which runs onCreate again and repeats the whole
            // login and settings chain.
            recreate();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Blocking dialog with a single button: cancelable(false) means the only way out is OK, which
     * closes this screen and opens the app's store page.
     */
    private void showUpdateDialog() {
        new MaterialDialog.Builder(myContext)
                .content("A new version is available, please update to the latest version.")
                .positiveText(android.R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The activity is finished before the store intent starts, so pressing
                        // back from the store does not return to a home screen that has an
                        // outdated version. If no app can handle the market link, only a toast is
                        // shown.
                        finish();
                        try {
                            Uri uri = Uri.parse("market://details?id=" + getPackageName());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Utils.toaster(myContext, "Unable to find Play Store app");
                        }
                    }
                })
                .cancelable(false)
                .show();
    }

    /**
     * Shows welcomeMsg, the host notice taken from the settings reply, on a light grey dialog that
     * must be dismissed with OK.
     */
    private void showWelcomeDialog() {
        new MaterialDialog.Builder(this)
                .title("Message")
                .content(welcomeMsg)
                .backgroundColor(Color.LTGRAY)
                .positiveText(android.R.string.ok)
                .cancelable(false)
                .show();
    }

    /**
     * The update dialog takes priority: when both an update and a notice exist, only the update
     * dialog is shown, since its OK closes the screen anyway.
     */
    private void showIntialDialogMsg() {
        if (isUpdateAvailable) {
            showUpdateDialog();
        } else if (welcomeMsg != null) {
            showWelcomeDialog();
        }
    }

    /**
     * Runs only from the settings reply when no app update is pending, so every step below can
     * rely on the user details and settings already being saved.
     */
    private void init() {
        if (Utils.loadAccessToken(myContext) != null) {
            Utils.logger("Access token available");
        } else {
            Utils.logger("No access token");
        }
        // send firebase id
        if (!Utils.loadIsFirebaseIdSent(myContext)) {
            // The Firebase id is sent once; after Utils records it as sent, later launches skip
            // this call.
            Utils.sendAccessTokenToServer(myContext);
        }

        // update header
        updateHeaderView();

        // get menu features
        getMenuItems();

        // get notices
        getNotices();

        // initialize recycler view
        MyRecyclerView rvContainer = findViewById(R.id.main_grid_list);
        // Two tiles per row. getMenuItems above has already filled generics, so the adapter
        // created below starts with all sixteen menu tiles.
        rvContainer.setLayoutManager(new GridLayoutManager(myContext, 2));
        rvContainer.setItemAnimator(new DefaultItemAnimator());
        // attach adapter to recycler view
        gridAdapter = new GenericGridAdapter(myContext, generics);
        gridAdapter.setCallback(homeGridItemCallback);
        rvContainer.setAdapter(gridAdapter);

        // initialize text view with marquee text
        marqueeTextView = findViewById(R.id.main_marquee_text);
        // A TextView only scrolls its marquee while it is selected and single-line, so all four
        // settings are needed for the notice text set by getNotices to move.
        marqueeTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        marqueeTextView.setEnabled(true);
        marqueeTextView.setSelected(true);
        marqueeTextView.setSingleLine(true);

        // check for permissions
        requestAppPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        }, R.string.permissions_location, PERMISSION_FINE_LOCATION);

        // send all the saved forms at once
        Utils.sendSavedFormsAtATime(myContext);

        // Must come after getSettings has set isFormUpdateAvailable; because init is only called
        // from that reply, the flag is already final here.
        getCacheFormOptions();

        // A launch from a push notification carries redirect "details" with post_type and post_id;
        // with both ids present the details screen opens on top of home, and with either missing
        // nothing is opened.
        String redirect = getIntent().getStringExtra("redirect");
        if (redirect != null && redirect.equals("details")) {
            String post_type = getIntent().getStringExtra("post_type");
            String post_id = getIntent().getStringExtra("post_id");
            if (post_type != null && post_id != null) {
                Intent intent = new Intent(myContext, DetailsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("type", "push");
                intent.putExtra("post_type", post_type);
                intent.putExtra("post_id", post_id);
                startActivity(intent);
            }
        }
    }

    /**
     * Reads the cached advanced-search form options under the same url string used for the request
     * below.
     */
    private void getCacheFormOptions() {
        // get searchparams advanced form options
        String url = "getAllSearchParametersAdvance/v2/searchparams";
        String forms = Utils.loadJSONObject(myContext, url);
        // Fetches the advanced search form options when the cached text is at most two characters (an empty "{}") or
        // when getSettings found a higher form version. Otherwise the cached copy stays as it is.
        if (forms.length() <= 2 || isFormUpdateAvailable) {
            // The action body only logs, so any storing of the reply is done outside this method;
            // a null params object sends the GET without a query.
            RESTClient.get(myContext, url, null, new MyJsonHttpResponseHandler(myContext, null, url) {
                @Override
                protected void action(JSONObject response) {
                    Utils.logger("searchParams cached");
                }
            });
        }
    }

    /**
     * Sends the mobile number, device key and app version to the login-validate endpoint. The
     * reply decides whether the user is logged out or whether loading continues with saveDetails
     * and getSettings.
     */
    private void checkLogin() {
        RequestParams params = new RequestParams();
        params.put("mobilenumber", Utils.loadMobileNumber(myContext));
        params.put("appkey", getIMEIKey(myContext));
        params.put("app_version", getCurrentAppVersionName());
        // The device key is saved only when none is stored yet, so an existing stored key is never
        // overwritten here.
        if (Utils.loadAppKey(myContext).isEmpty()) {
            Utils.saveAppKey(myContext, getIMEIKey(myContext));
        }
        Utils.logger(params.toString());
        // The progress indicator started here is hidden in action, and getSettings shows its own
        // indicator for the next request.
        showProgress();

        String url = "loginRegisterValidate/v2/user";
        RESTClient.post(MainActivity.this, url, params, new MyJsonHttpResponseHandler(MainActivity.this, null, url) {
            @Override
            protected void action(JSONObject response) {
                hideProgress();
                Utils.logger(response.toString());
                // The server signals a stale session by redirecting to the OTP page. That path
                // clears everything and returns to login instead of loading the user. A reply
                // without the login object (an error) stops here, and the screen stays without its grid.
                JSONObject login = response.optJSONObject("login");
                if (login == null) return;
                String redirect = login.optString("redirect");
                if (redirect != null && redirect.equals("otp_input_page")) {
                    // logout
                    logout();
                } else {
                    // save user details and load settings
                    saveDetails(response);
                    getSettings();
                }
            }
        });
    }

    /**
     * Copies the user block of the login reply into stored preferences: id, role, jurisdictions,
     * geofence points and radius, name, avatar and flags. It then adds the drawer items, which
     * depend on the role saved here.
     */
    private void saveDetails(JSONObject response) {
        JSONObject userData = response.optJSONObject("userdata");
        JSONObject basic = userData.optJSONObject("basic");
        long id = basic.optLong("ID");
        Utils.saveUserId(myContext, id);
        JSONArray roles = basic.optJSONArray("roles");
        // Only the first role is kept. With an empty roles array the role becomes "No Role
        // Assigned", which does not contain "admin", so no Report item is added to the drawer.
        if (roles.length() > 0) {
            Utils.saveUserRoleName(myContext, roles.optString(0));
        } else {
            Utils.saveUserRoleName(myContext, "No Role Assigned");
        }

        // get block panchayat jurisdiction
        String jName = "", jId = "";
        JSONArray blockPanchayat = userData.optJSONArray("block_panchayat");
        List<SearchParam> subChildParams = new ArrayList<>();
        // child jurisdiction names and ids
        String cJName = "", cJId = "";
        // store geo fence location
        ArrayList<LatLng> latLngs = new ArrayList<>();
        String latitude, longitude;
        // Each block panchayat adds its name and id to comma-joined strings. For example, entries
        // named A (id 3) and B (id 7) give jName "A, B" and jId "3, 7", because the separator is
        // skipped only for i == 0.
        for (int i = 0; blockPanchayat != null && i < blockPanchayat.length(); i++) {
            JSONObject jObj = blockPanchayat.optJSONObject(i);
            // assign geoFence latitude and longitude
            latitude = jObj.optString("latitude");
            longitude = jObj.optString("longitude");

            // Coordinates that are empty or the text "null" are skipped, and one that is not a
            // number is dropped by the catch, so latLngs holds only points where both halves
            // parsed.
            if (!latitude.isEmpty() && !latitude.equalsIgnoreCase("null") && !longitude.isEmpty() && !longitude.equalsIgnoreCase("null")) {
                try {
                    double lat = Double.parseDouble(latitude);
                    double lon = Double.parseDouble(longitude);
                    // add lat and lon to array
                    latLngs.add(new LatLng(lat, lon));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // assign children
            JSONArray children = jObj.optJSONArray("children_category");
            // Children from every block panchayat go into one flat list in reply order; a block
            // without children_category adds nothing.
            if (children != null) {
                for (int j = 0; j < children.length(); j++) {
                    JSONObject child = children.optJSONObject(j);
                    SearchParam p = new SearchParam(child.optString("term_id"), child.optString("name"));
                    subChildParams.add(p);
                }
            }

            // assign names and ids
            jName += (i == 0 ? "" : ", ") + jObj.optString("name");
            jId += (i == 0 ? "" : ", ") + jObj.optString("id");
        }

        // assign names and ids
        for (int i = 0; i < subChildParams.size(); i++) {
            // Joins the collected children the same way as the parents, for example children 11
            // "X" and 12 "Y" give "X, Y" and "11, 12"; with no children both strings stay empty.
            SearchParam p = subChildParams.get(i);
            cJName += (i == 0 ? "" : ", ") + p.getName();
            cJId += (i == 0 ? "" : ", ") + p.getId();
        }

        // save jurisdictions and sub jurisdictions
        Utils.saveUserJurisdiction(myContext, jName);
        // updateHeaderView later splits the stored jurisdiction names on ", ", so the separator
        // used above must stay the same.
        Utils.saveUserJurisdictionId(myContext, jId);

        Utils.saveUserChildJurisdiction(myContext, cJName);
        Utils.saveUserChildJurisdictionId(myContext, cJId);

        // store geo fence locations to prefs for later use
        Utils.logger("latLngs: " + latLngs.size());
        // An empty list is also saved. onPermissionsGranted checks the size of this list, so a
        // user with no valid coordinates ends up without the tracking service.
        Utils.saveGeoFenceLocations(myContext, latLngs);

        String designation = userData.optString("designation");
        // An empty designation is saved as "Update Profile", and the drawer header shows that text
        // in the role line.
        if (!designation.isEmpty()) Utils.saveUserDesignation(myContext, designation);
        else Utils.saveUserDesignation(myContext, "Update Profile");

        String firstName = userData.optString("first_name");
        String lastName = userData.optString("last_name");
        // Display name and name are both saved as first and last name joined by one space; a
        // missing part leaves that side empty.
        if (firstName != null && lastName != null) {
            Utils.saveUserDisplayName(myContext, firstName + " " + lastName);
            Utils.saveName(myContext, firstName + " " + lastName);
        } else {
            Utils.saveUserDisplayName(myContext, "Update Profile");
        }
        String image = userData.optString("profile_image_link");
        Utils.saveUserAvatar(myContext, image);

        // user is approver or not
        String approver = userData.optString("leave_approver");
        // Only "1" marks the user as an approver. This method never writes false, so a value
        // stored earlier stays until the preferences are cleared.
        if (approver != null && approver.equalsIgnoreCase("1")) {
            Utils.saveIsApprover(myContext, true);
        }

        // save user geo fence radius
        String radius = userData.optString("geo_radius_in_meter");
        // The radius must be a whole number: "250" is stored as 250, while "12.5" throws inside
        // Long.parseLong and nothing is stored.
        if (!radius.isEmpty() && !radius.equalsIgnoreCase("null")) {
            try {
                long rad = Long.parseLong(radius);
                Utils.saveGeoFenceRadius2(myContext, rad);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // check if user is verified user or not
        String verified = userData.optString("verified");
        // Any value other than "1" leaves isVerified at its starting value of false, which keeps
        // the verified-only screens closed.
        if (verified != null && verified.equalsIgnoreCase("1")) {
            isVerified = true;
        }

        // add items to navigation drawer
        addPrimaryDrawerItems();
    }

    /**
     * Loads the server app settings for this mobile number, stores the tracking values, and then
     * either shows the update dialog or continues to init. It runs only after the login details
     * have been saved.
     */
    private void getSettings() {
        showProgress();
        Utils.logger("getting settings");

        // build params
        RequestParams params = new RequestParams("mobilenumber", Utils.loadMobileNumber(myContext));
        // The handler gets the path with the query text appended, while the POST itself goes to
        // the bare path with the same params in its body.
        String url = "appSettings/v2/AppSettings" + "?" + params.toString();
        // A reply without app_settings returns early after hiding progress, so neither init nor
        // the update dialog runs and the screen stays without its grid.
        RESTClient.post(myContext, "appSettings/v2/AppSettings", params, new MyJsonHttpResponseHandler(myContext, null, url) {
            @Override
            protected void action(JSONObject response) {
                hideProgress();
                JSONObject appSettings = response.optJSONObject("app_settings");
                if (appSettings == null) return;
                Utils.logger(appSettings.toString());
                String version = appSettings.optString("app_version");
                try {
                    // Versions are compared number by number, so "1.10" counts as higher than
                    // "1.9". If either value does not parse, isUpdateAvailable stays false.
                    if (Utils.isHigherVersion(version, currentVer)) isUpdateAvailable = true;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // The key is read exactly as the server spells it. For example, a stored form
                // version of 1.2 and a reply of "1.5" set the flag and store 1.5, so the next
                // launch compares against 1.5 and does not fetch again.
                String formVersion = appSettings.optString("form_verson");
                try {
                    float current = Utils.loadFormVersion(myContext);
                    float available = Float.parseFloat(formVersion);
                    // An equal or lower server value leaves the flag false and the stored version
                    // unchanged. A value that is not a number is caught below and also leaves both
                    // unchanged.
                    if (available > current) {
                        isFormUpdateAvailable = true;
                        Utils.saveFormVersion(myContext, available);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                String notice = appSettings.optString("host_app_notice");
                // An empty notice leaves welcomeMsg null, so showIntialDialogMsg shows no welcome
                // dialog.
                if (notice != null && !notice.isEmpty()) {
                    welcomeMsg = notice;
                }

                // Saved as the first geofence radius, alongside the second radius stored from the
                // user data in saveDetails; non-integer text is caught and not saved.
                String trackingRadius = appSettings.optString("tracking_radius");
                if (!trackingRadius.isEmpty() && !trackingRadius.equalsIgnoreCase("null")) {
                    try {
                        long rad = Long.parseLong(trackingRadius);
                        Utils.saveGeoFenceRadius1(myContext, rad);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                // save geo fence tracking time and days
                String openTime = appSettings.optString("tracking_opening_time");
                Utils.saveOpeningTime(myContext, openTime);
                String closeTime = appSettings.optString("tracking_closing_time");
                Utils.saveClosingTime(myContext, closeTime);
                String graceTime = appSettings.optString("grace_period");
                Utils.saveGraceTime(myContext, graceTime);

                // save isTracking Enabled or not
                String isTracking = appSettings.optString("force_close_tracking");
                // "1" stores true and any other real value stores false, while an empty value or
                // "null" leaves the earlier stored setting unchanged.
                if (!isTracking.isEmpty() && !isTracking.equalsIgnoreCase("null")) {
                    Utils.saveGeoFenceTracking(myContext, isTracking.equals("1"));
                }

                String closedDays = appSettings.optString("tracking_closing_days");
                Utils.saveClosedDay(myContext, closedDays);

                // allow attendance photo upload or not
                String photo = appSettings.optString("allow_attendance_photo_upload");
                // Like the approver flag, this only ever stores true; a "0" does not reset an
                // earlier true.
                if (photo != null && photo.equalsIgnoreCase("1")) {
                    Utils.saveAllowAttendancePhoto(myContext, true);
                }

                // With an update pending, init is skipped entirely, so no grid, notices or service
                // start appear behind the update dialog.
                if (isUpdateAvailable) {
                    showIntialDialogMsg();
                } else {
                    init();
                }
            }
        });
    }

    /**
     * Builds the fixed home menu and its tile list. The list urls for attendance, broadcast and
     * assets include the stored mobile number when they are built, so they reflect the number
     * saved at that moment.
     */
    private void getMenuItems() {

        // A new list replaces any earlier one, so repeated calls never stack entries, and
        // getMenuBySlug and the grid callback always see this order.
        menuList = new ArrayList<>();
        menuList.add(new Menu("Dashboard", "faw-space-shuttle", "", "dashboard"));
        menuList.add(new Menu("Inspection", "faw-edit", "", "inspection"));
        menuList.add(new Menu("Events", "faw-users", "", "event"));
        menuList.add(new Menu("Natural Calamity", "faw-leaf", "", "natural_calamity"));

        menuList.add(new Menu("Projects", "faw-hospital2", "", "project"));
        menuList.add(new Menu("My Presence", "faw-book", "listInfo/v2/all?mobilenumber=" + Utils.loadMobileNumber(myContext) + "&post_type=attendance", "attendance", R.string.label_attendance));
        menuList.add(new Menu("Broadcast", "faw-edit2", "listInfo/v2/all?mobilenumber=" + Utils.loadMobileNumber(myContext) + "&post_type=notice", "notice", R.string.label_broadcast));
        menuList.add(new Menu("Landmarks", "faw-building2", "", "landmark"));
        menuList.add(new Menu("Assets", "faw-hospital2", "listInfo/v2/all?mobilenumber=" + Utils.loadMobileNumber(myContext) + "&post_type=important_assets", "important_assets", R.string.label_assets));
        menuList.add(new Menu("Tag Office", "faw-map-marker", "", "geotag_office", R.string.label_tag_office));
        menuList.add(new Menu("Leave", "faw-edit", "", "leave_application", R.string.label_leave));
        menuList.add(new Menu("My Staff", "faw-chart-pie", "", "user_report", R.string.label_my_staff));

        menuList.add(new Menu("Profile", "faw-male", "", "profile", R.string.label_profile));
        menuList.add(new Menu("FAQ", "faw-question", "", "faq", R.string.label_faq));
        menuList.add(new Menu("Manual", "faw-book", "", "manual", R.string.label_manual));
        menuList.add(new Menu("Logout", "faw-sign-out-alt", "", "logout", R.string.label_logout));

        // generics is the list the grid adapter was created with; clearing it before refilling
        // keeps it the same length as menuList, with tiles in the same positions.
        generics.clear();
        for (Menu menu : menuList) {
            generics.add(new Generic(menu.getName(), menu.getIcon(), menu.getResId()));
        }
    }

    /**
     * Maps a tapped tile to its screen by the menu slug, compared case-insensitively; a slug with
     * no matching branch does nothing.
     */
    private GenericGridAdapter.Callback homeGridItemCallback = new GenericGridAdapter.Callback() {
        @Override
        public void onItemClicked(int pos) {
            // pos indexes menuList directly, which is correct only while generics and menuList are
            // built in the same order by getMenuItems.
            Menu menu = menuList.get(pos);
            if (menu.getSlug().equalsIgnoreCase("project")) {
                onWorks();
            } else if (menu.getSlug().equalsIgnoreCase("leave_application")) {
                onLeave();
            } else if (menu.getSlug().equalsIgnoreCase("notice")) {
                onBroadcast();
            } else if (menu.getSlug().equalsIgnoreCase("about")) {
                onAboutUs();
            } else if (menu.getSlug().equalsIgnoreCase("faq")) {
                onFAQ();
            } else if (menu.getSlug().equalsIgnoreCase("manual")) {
                onManual();
            } else if (menu.getSlug().equalsIgnoreCase("profile")) {
                onProfile();
            } else if (menu.getSlug().equalsIgnoreCase("settings")) {
                onSettings();
            } else if (menu.getSlug().equalsIgnoreCase("add_scheme")) {
                onAddWork();
            } else if (menu.getSlug().equalsIgnoreCase("add_asset")) {
                onAddAsset();
            } else if (menu.getSlug().equalsIgnoreCase("important_assets")) {
                onAssets();
            } else if (menu.getSlug().equalsIgnoreCase("geotag_office")) {
                onGeoTagOffice();
            } else if (menu.getSlug().equalsIgnoreCase("attendance")) {
                onAttendance();
            } else if (menu.getSlug().equalsIgnoreCase("user_report")) {
                onUserReport();
            } else if (menu.getSlug().equalsIgnoreCase("logout")) {
                onLogout();
            } else if (menu.getSlug().equalsIgnoreCase("register_attendance")) {
                // Same verified-user gate as the navigator methods: an unverified user gets the
                // error message and no screen opens.
                if (!isVerified) {
                    showMessage(R.string.msg_error_verified_user);
                    return;
                }
                Intent intent = new Intent(myContext, DynamicFormActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("type", "attendance");
                startActivity(intent);
            } else if (menu.getSlug().equalsIgnoreCase("register_leave")) {
                // no action for leave registration
            } else if (menu.getSlug().equalsIgnoreCase("dashboard")) {
                onDashboard();
            } else if (menu.getSlug().equalsIgnoreCase("inspection")) {
                onInspection();
            } else if (menu.getSlug().equalsIgnoreCase("event")) {
                onEvent();
            } else if (menu.getSlug().equalsIgnoreCase("natural_calamity")) {
                onNaturalCalamity();
            } else if (menu.getSlug().equalsIgnoreCase("landmark")) {
                onLandmark();
            }
        }
    };

    /**
     * Fills the drawer header from stored preferences; it does nothing until setupNavigationDrawer
     * has created headerView.
     */
    private void updateHeaderView() {
        if (headerView != null) {
            ((TextView) headerView.findViewById(R.id.drawer_header_name)).setText(Utils.loadUserDisplayName(myContext));
            ((TextView) headerView.findViewById(R.id.drawer_header_role)).setText(Utils.loadUserDesignation(myContext));
            ((TextView) headerView.findViewById(R.id.drawer_header_mobile)).setText(Utils.loadMobileNumber(myContext));
            if (!Utils.loadUserJurisdiction(myContext).isEmpty()) {
                // Shows each jurisdiction on its own line by turning the ", " separators written
                // by saveDetails into line breaks, for example "A, B" becomes
                // "Jurisdiction:\nA\nB"; with none stored the line is hidden.
                String jurisdiction = "Jurisdiction:\n" + Utils.loadUserJurisdiction(myContext).replaceAll(", ", "\n");
                ((TextView) headerView.findViewById(R.id.drawer_header_jurisdiction)).setText(jurisdiction);
                headerView.findViewById(R.id.drawer_header_jurisdiction).setVisibility(View.VISIBLE);
            } else {
                headerView.findViewById(R.id.drawer_header_jurisdiction).setVisibility(View.GONE);
            }

            String image = Utils.loadUserAvatar(myContext);
            if (!image.isEmpty()) {
                // A scheme-less avatar link such as "//host/a.png" is given an "http:" prefix,
                // because Picasso needs a full url to load it.
                if (image.startsWith("//")) {
                    image = "http:" + image;
                }
                // fit() sizes the image to the ImageView, and the circle transform is applied
                // before display; a failed load is only logged and the view keeps what it showed
                // before.
                Picasso.with(myContext)
                        .load(image)
                        .fit()
                        .centerInside()
                        .transform(new MyCircleTransform(false))
                        .into((ImageView) headerView.findViewById(R.id.drawer_header_image), new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                Utils.logger("Avatar Success");
                            }

                            @Override
                            public void onError() {
                                Utils.logger("Avatar Error");
                            }
                        });
            }

            // handle click on user image in navigation drawer
            headerView.findViewById(R.id.drawer_header_image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onProfile();
                }
            });
        }
    }

    /**
     * func to setup navigation drawer
     */
    private void setupNavigationDrawer() {
        // The header is inflated without a parent and handed to the drawer builder, which attaches
        // it. The drawer starts with only this header, and addPrimaryDrawerItems fills it after
        // login.
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headerView = inflater.inflate(R.layout.drawer_header, null);

        // Create a Drawer
        navBody = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(getToolbar())
                .withHasStableIds(false)
                .withTranslucentNavigationBar(false)
                .withShowDrawerOnFirstLaunch(false)
                .withHeader(headerView)
                .build();
    }

    /**
     * Func to add primary drawer items
     */
    private void addPrimaryDrawerItems() {
        // Adds the drawer entries once, from saveDetails. The Home entry is marked selected and
        // does nothing, because this screen already is home. Each listener returns false, which
        // lets the drawer close after the click as usual. The logout entry shows the current app
        // version as its badge.
        navBody.addItems(
                // home
                new PrimaryDrawerItem().withName("Home").withIcon(FontAwesome.Icon.faw_home)
                        .withSetSelected(true).withSelectable(false).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // already on home
                        return false;
                    }
                }),
                // dashboard
                new PrimaryDrawerItem().withName("Dashboard").withIcon(FontAwesome.Icon.faw_space_shuttle)
                        .withSelectable(false).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        onDashboard();
                        return false;
                    }
                }),
                // asset
                new PrimaryDrawerItem().withName(R.string.label_assets).withIcon(FontAwesome.Icon.faw_search)
                        .withSelectable(false).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        onAssets();
                        return false;
                    }
                }),
                // leave
                new PrimaryDrawerItem().withName(R.string.label_leave).withIcon(FontAwesome.Icon.faw_edit)
                        .withSelectable(false).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        onLeave();
                        return false;
                    }
                }),
                // attendance
                new PrimaryDrawerItem().withName(R.string.label_attendance).withIcon(FontAwesome.Icon.faw_book)
                        .withSelectable(false).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        onAttendance();
                        return false;
                    }
                }),
                // broadcast
                new PrimaryDrawerItem().withName(R.string.label_broadcast).withIcon(FontAwesome.Icon.faw_edit2)
                        .withSelectable(false).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        onBroadcast();
                        return false;
                    }
                }),
                // about
                new PrimaryDrawerItem().withName(R.string.label_about_us).withIcon(FontAwesome.Icon.faw_question)
                        .withSelectable(false).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        onAboutUs();
                        return false;
                    }
                }),
                // faq
                new PrimaryDrawerItem().withName(R.string.label_faq).withIcon(FontAwesome.Icon.faw_question)
                        .withSelectable(false).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        onFAQ();
                        return false;
                    }
                }),
                // manual
                new PrimaryDrawerItem().withName(R.string.label_manual).withIcon(FontAwesome.Icon.faw_book)
                        .withSelectable(false).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        onManual();
                        return false;
                    }
                }),
                // divider
                new DividerDrawerItem(),
                // geo tagging office
                new PrimaryDrawerItem().withName(R.string.label_tag_office).withIcon(FontAwesome.Icon.faw_map_marker)
                        .withSelectable(false).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        onGeoTagOffice();
                        return false;
                    }
                }),
                // my staff report
                new PrimaryDrawerItem().withName(R.string.label_my_staff).withIcon(FontAwesome.Icon.faw_chart_pie)
                        .withSelectable(false).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        onUserReport();
                        return false;
                    }
                }));

        // check if logged in user is admin or not
        // if admin then show report option in leftDrawer
        if (Utils.loadUserRoleName(myContext).toLowerCase().contains("admin")) {
            // add divider and menu item into nav drawer
            navBody.addItem(new DividerDrawerItem());
            // Added only when the saved role name contains "admin" in any case, so "Block Admin"
            // qualifies while "No Role Assigned" does not; the item still checks isVerified before
            // opening the report grid.
            navBody.addItem(new PrimaryDrawerItem().withName(R.string.label_report).withIcon(FontAwesome.Icon.faw_chart_pie)
                    .withSelectable(false).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                        @Override
                        public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                            if (!isVerified) {
                                showMessage(R.string.msg_error_verified_user);
                                return false;
                            }
                            Intent intent = new Intent(myContext, MasterGridActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("type", "report");
                            startActivity(intent);
                            return false;
                        }
                    }));
        }

        // rest of items
        navBody.addItems(
                // settings
                new DividerDrawerItem(),
                new PrimaryDrawerItem().withName(R.string.label_settings).withIcon(FontAwesome.Icon.faw_cogs)
                        .withSelectable(false).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        onSettings();
                        return false;
                    }
                }),
                // profile
                new PrimaryDrawerItem().withName(R.string.label_profile).withIcon(FontAwesome.Icon.faw_male)
                        .withSelectable(false).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        onProfile();
                        return false;
                    }
                }),
                // technical support
                new PrimaryDrawerItem().withName(R.string.label_technical_support).withIcon(FontAwesome.Icon.faw_male)
                        .withSelectable(false).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        onMail();
                        return false;
                    }
                }),
                // logout
                new PrimaryDrawerItem().withName(R.string.label_logout).withIcon(FontAwesome.Icon.faw_sign_out_alt)
                        .withSelectable(false).withBadge("Version: " + currentVer).withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        onLogout();
                        return false;
                    }
                }));
    }

    /**
     * Navigator funcs
     */

    private void onLandmark() {
        // Each navigator method below that checks isVerified first shows the error message and
        // returns for an unverified user. All of them start their screen with
        // FLAG_ACTIVITY_CLEAR_TOP, so an instance already in the task is brought forward instead
        // of stacking a new copy.
        if (!isVerified) {
            showMessage(R.string.msg_error_verified_user);
            return;
        }
        Intent intent = new Intent(myContext, MapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", "landmark");
        startActivity(intent);
    }

    private void onNaturalCalamity() {
        if (!isVerified) {
            showMessage(R.string.msg_error_verified_user);
            return;
        }
        Intent intent = new Intent(myContext, NaturalActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void onEvent() {
        if (!isVerified) {
            showMessage(R.string.msg_error_verified_user);
            return;
        }
        Intent intent = new Intent(myContext, EventsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void onInspection() {
        if (!isVerified) {
            showMessage(R.string.msg_error_verified_user);
            return;
        }
        Intent intent = new Intent(myContext, ShadowActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void onDashboard() {
        if (!isVerified) {
            showMessage(R.string.msg_error_verified_user);
            return;
        }
        Intent intent = new Intent(myContext, DashboardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void onWorks() {
        if (!isVerified) {
            showMessage(R.string.msg_error_verified_user);
            return;
        }
        Intent intent = new Intent(myContext, MapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", "project");
        startActivity(intent);
    }

    private void onLeave() {
        if (!isVerified) {
            showMessage(R.string.msg_error_verified_user);
            return;
        }
        Intent intent = new Intent(myContext, MasterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", "leave");
        startActivity(intent);
    }

    private void onUserReport() {
        if (!isVerified) {
            showMessage(R.string.msg_error_verified_user);
            return;
        }
        Intent intent = new Intent(myContext, MasterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", "user_report");
        startActivity(intent);
    }

    /**
     * Shows the logout toast and then runs the same logout used when the server redirects to the
     * OTP page.
     */
    private void onLogout() {
        Utils.toaster(myContext, "You have been logged out");
        logout();
    }

    private void onAssets() {
        if (!isVerified) {
            showMessage(R.string.msg_error_verified_user);
            return;
        }

        Intent intent = new Intent(myContext, MapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", "asset");
        startActivity(intent);
    }

    private void onAttendance() {
        if (!isVerified) {
            showMessage(R.string.msg_error_verified_user);
            return;
        }
        Intent intent = new Intent(myContext, MasterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", "Dynamic");
        // Passes the "My Presence" menu entry, found by its slug, so the list screen gets the list
        // url built for attendance in getMenuItems.
        intent.putExtra("menu", getMenuBySlug("attendance"));
        startActivity(intent);
    }

    private void onGeoTagOffice() {
        if (!isVerified) {
            showMessage(R.string.msg_error_verified_user);
            return;
        }
        Intent intent = new Intent(myContext, DynamicFormActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", "geotag_office");
        startActivity(intent);
    }

    private void onAddAsset() {
        if (!isVerified) {
            showMessage(R.string.msg_error_verified_user);
            return;
        }
        Intent intent = new Intent(myContext, DynamicFormActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", "scheme");
        intent.putExtra("subtype", "asset");
        startActivity(intent);
    }

    private void onAddWork() {
        if (!isVerified) {
            showMessage(R.string.msg_error_verified_user);
            return;
        }
        Intent intent = new Intent(myContext, DynamicFormActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", "scheme");
        startActivity(intent);
    }

    /**
     * Started for a result so onActivityResult can recreate this screen after a language change;
     * settings, profile, manual, FAQ and about do not check isVerified.
     */
    private void onSettings() {
        Intent intent = new Intent(myContext, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, REQUEST_CODE_SETTINGS);
    }

    private void onProfile() {
        Intent intent = new Intent(myContext, ProfileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void onManual() {
        Intent intent = new Intent(myContext, AboutActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", "manual");
        startActivity(intent);
    }

    private void onFAQ() {
        Intent intent = new Intent(myContext, AboutActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", "faq");
        startActivity(intent);
    }


    private void onAboutUs() {
        Intent intent = new Intent(myContext, AboutActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", "about");
        startActivity(intent);
    }

    private void onBroadcast() {
        if (!isVerified) {
            showMessage(R.string.msg_error_verified_user);
            return;
        }
        Intent intent = new Intent(myContext, MasterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", "notice");
        startActivity(intent);
    }

    /**
     * Opens the system chooser with the support address and a subject made from the app name; the
     * user chooses the mail app to send with.
     */
    private void onMail() {
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("plain/text");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
        email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " App Technical Support");
        startActivity(Intent.createChooser(email, "Send mail"));
    }

    /**
     * Clears all stored preferences and stops the tracking service before moving to login, so the
     * next session starts with no saved user data or geofence state.
     */
    private void logout() {
        // clear prefs
        Utils.clearPrefs(myContext);
        stopService(new Intent(myContext, JRHService.class));
        // navigate to login activity
        Intent intent = new Intent(myContext, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finishing this screen means that back from the login screen does not return to a home
        // screen for the logged-out user.
        finish();
    }

    /**
     * Loads the notices for this mobile number and shows their titles in the scrolling line; the
     * request is sent before init assigns marqueeTextView, and the field is only read once the
     * reply arrives.
     */
    private void getNotices() {
        Utils.logger("getting notice");
        // build params
        RequestParams params = new RequestParams("mobilenumber", Utils.loadMobileNumber(myContext));
        // As in getSettings, the handler gets the path with the query text, while the POST goes to
        // the bare path with the params.
        String url = "listAndAddNotice/v2/notice" + "?" + params.toString();
        Utils.logger("Count: " + url);
        RESTClient.post(myContext, "listAndAddNotice/v2/notice", params, new MyJsonHttpResponseHandler(myContext, null, url) {
            @Override
            protected void action(JSONObject response) {
                JSONArray notices = response.optJSONArray("notices");
                if (notices != null) {
                    // Gson turns the notices array into Notice objects; serializeNulls affects
                    // only writing JSON, not this parsing.
                    ArrayList<Notice> list = new GsonBuilder().serializeNulls().create()
                            .fromJson(notices.toString(), new TypeToken<ArrayList<Notice>>(){}.getType());
                    // set text to marquee text view
                    String msg = "";
                    for (Notice notice : list) {
                        // Every title is followed by " | ", for example titles A and B give "A | B
                        // | ", which keeps a gap before the marquee repeats; with an empty array
                        // the text becomes empty.
                        msg += notice.getTitle() + " | ";
                    }
                    marqueeTextView.setText(msg);
                }
            }
        });
    }

    /**
     * Returns the first menu whose slug matches, ignoring case, or null when none matches; it
     * reads menuList as getMenuItems last built it.
     */
    private Menu getMenuBySlug(String slug) {
        for (Menu m : menuList) {
            if (m.getSlug().equalsIgnoreCase(slug)) return m;
        }
        return null;
    }
}
