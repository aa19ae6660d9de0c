/*
 * Shows one scrolling list screen whose content and controls depend on the "type" extra: works
 * passed in by intent, a filtered project search, the comments or progress of one project, leave
 * applications, a staff report with a date, a jurisdiction filter and a pie chart, menu-driven
 * lists, or notices. The type field is assigned only in getToolbarTitle, and the code below it
 * reads that field. In onCreate the list is built first, then the type's prepare method, then the
 * first load. Every loader appends rows to genericList, the list the adapter shows, and pages
 * count from zero locally but are sent to the server as paged = page + 1. Requests still queued
 * offline are shown first as placeholder rows, and server rows are added after them.
 */
package com.lorvinia.android;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorvinia.android.adapter.GenericAdapter;
import com.lorvinia.android.custom.EndlessRecyclerViewScrollListener;
import com.lorvinia.android.custom.MyActivity;
import com.lorvinia.android.custom.MyJsonHttpResponseHandler;
import com.lorvinia.android.custom.MyRecyclerView;
import com.lorvinia.android.custom.MyRequestParams;
import com.lorvinia.android.custom.MySliderView;
import com.lorvinia.android.helper.RESTClient;
import com.lorvinia.android.helper.Utils;
import com.lorvinia.android.model.Generic;
import com.lorvinia.android.model.Leave;
import com.lorvinia.android.model.LocalRequestParam;
import com.lorvinia.android.model.Menu;
import com.lorvinia.android.model.Project;
import com.lorvinia.android.model.ProjectComment;
import com.lorvinia.android.model.ProjectProgress;
import com.lorvinia.android.model.SearchParam;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.utils.MPPointF;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.loopj.android.http.RequestParams;
import com.mancj.slideup.SlideUp;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.squareup.picasso.Picasso;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MasterActivity extends MyActivity implements DatePickerDialog.OnDateSetListener {

    /**
     * Screen mode from the intent, such as "scheme", "search", "leave", "user_report", "dynamic",
     * "notice", "comment" or "progress". Every comparison uses equalsIgnoreCase, so case in the
     * extra does not matter.
     */
    String type;
    /**
     * Backing list of the adapter, shared by every loader and prepare method. A row carries either
     * a model object (Project, ProjectComment or Leave) or a JSON string, and offline placeholder
     * rows carry neither.
     */
    List<Generic> genericList = new ArrayList<>();
    GenericAdapter adapter;

    SwipeRefreshLayout swipeRefreshLayout;
    EndlessRecyclerViewScrollListener scrollListener;
    FloatingActionButton addFab, searchFab;
    DatePickerDialog datePicker;
    /**
     * Set to 1 by onDate. onDateSet writes the picked date only while it is 1.
     */
    int currentDatePicker;
    ImageView profileDialogImageView;
    TextView profileDialogMobileTextView, dateTextView;
    Button profileDialogCallButton;
    MaterialDialog profileDialog;
    Menu menu;
    MaterialSpinner blockSpinner, staffSearchOptionSpinner;
    /**
     * Current jurisdiction filter. An empty id is the "All" entry, and the request methods then
     * send no jurisdiction at all.
     */
    SearchParam selectedPanchayat, selectedStaffSearchOption;
    /**
     * In jurisdictionList, index 0 is always the "All" entry added by the prepare methods, and
     * spinner positions map one-to-one onto the list. In staffSearchOptionList, order is the key
     * order of the cached options object.
     */
    ArrayList<SearchParam> jurisdictionList = new ArrayList<>(), staffSearchOptionList = new ArrayList<>();
    ArrayList<Project> schemeList = new ArrayList<>();
    PieChart mChart;
    /**
     * Leave types from the latest leave response (key as id, text as name), handed to the leave
     * form by the edit button.
     */
    ArrayList<SearchParam> leaveTypes = new ArrayList<>();

    //search page start
    SlideUp slideUp;

    /**
     * Filter choices for the project search, taken by position from the lists below when the
     * slide-up panel's search is pressed.
     */
    SearchParam selectedCategory, selectedDept, selectedStatus;
    ArrayList<SearchParam> categoryList = new ArrayList<>(), deptList = new ArrayList<>(),
            statusList = new ArrayList<>();
    //search page end

    boolean isLeaveApprover;

    @Override
    protected String getToolbarTitle() {
        // The only place type is assigned. Every method below that branches on type depends on
        // this having run.
        type = getIntent().getStringExtra("type");
        // The first matching type picks the title. For "search" with subType "asset", the string
        // "assets" goes to Utils.beautifyString. For "dynamic" the parcelled menu's name is used.
        // Any other type, such as "notice", is passed through Utils.capitalize.
        String title = type.equalsIgnoreCase("scheme") ? "Works"
                : type.equalsIgnoreCase("search") ? Utils.beautifyString(getIntent().getStringExtra("subType") + "s")
                : type.equalsIgnoreCase("leave") ? "Leave Applications"
                : type.equalsIgnoreCase("user_report") ? "Staff Report"
                : type.equalsIgnoreCase("dynamic") ? ((Menu) getIntent().getParcelableExtra("menu")).getName()
                : Utils.capitalize(getIntent().getStringExtra("type"));
        return title;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the cached data this screen cannot build its filters, so it opens ErrorActivity
        // in "caching" mode and finishes. The return keeps the rest of onCreate from touching
        // views on an activity that is already finishing.
        if (!isAllDataCached()) {
            Intent intent = new Intent(myContext, ErrorActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("type", "caching");
            startActivity(intent);
            finish();
            return;
        }
        // addFab is bound to the view id main_search_fab2 and searchFab to main_list_fab. Of the
        // prepare methods, only prepareForSchemeSearch makes addFab visible.
        addFab = findViewById(R.id.main_search_fab2);
        addFab.setImageDrawable(new IconicsDrawable(myContext).icon(GoogleMaterial.Icon.gmd_mode_edit).color(Color.WHITE));

        searchFab = findViewById(R.id.main_list_fab);

        // Must come before the prepare methods, because prepareForScheme, prepareForComment and
        // prepareForProgress call adapter.notifyDataSetChanged, and the adapter is created here.
        initializeRecyclerView();

        // Type-specific setup. A type matching none of these branches gets no buttons or filters,
        // and its list stays empty unless populateList loads it.
        if (type.equalsIgnoreCase("scheme"))
            prepareForScheme();
        else if (type.equalsIgnoreCase("search"))
            prepareForSchemeSearch();
        else if (type.equalsIgnoreCase("comment"))
            prepareForComment();
        else if (type.equalsIgnoreCase("progress"))
            prepareForProgress();
        else if (type.equalsIgnoreCase("leave"))
            prepareForLeave();
        else if (type.equalsIgnoreCase("user_report"))
            prepareForUserReport();
        else if (type.equalsIgnoreCase("dynamic"))
            prepareForDynamic();
        else if (type.equalsIgnoreCase("notice"))
            prepareForNotice();

        // populateList loads only for leave, dynamic, search and notice. The user report's first
        // load is started by getParamOptions, and the scheme, comment and progress lists are
        // filled from intent data by their prepare methods.
        populateList();
    }

    /**
     * Wires pull-to-refresh, the list, its row callbacks and, for the paged types, endless
     * scrolling. The callbacks read type and genericList at click time, so they follow whatever
     * the loaders have put in the list.
     */
    private void initializeRecyclerView() {
        swipeRefreshLayout = findViewById(R.id.master_swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });

        MyRecyclerView recyclerView = findViewById(R.id.master_list);
        // MyRecyclerView receives both the empty-list placeholder and the refresh layout.
        recyclerView.setEmptyView(findViewById(R.id.listsearch_emptylist), swipeRefreshLayout);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, layoutManager.getOrientation()));

        adapter = new GenericAdapter(myContext, genericList);
        // Rows are routed by type: a click opens details for the row, and a tap on the avatar
        // opens the profile dialog with a phone number.
        adapter.setCallback(new GenericAdapter.Callback() {
            @Override
            public void onItemClicked(int position) {

                // Offline placeholder rows have no Project, Leave or JSON behind them, so clicks
                // on them are ignored for the types that can show such rows.
                if (type.equalsIgnoreCase("scheme") ||
                        type.equalsIgnoreCase("search")) {
                    if (genericList.get(position).isOffline()) return;
                    Intent intent = new Intent(myContext, DetailsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("type", "scheme");
                    intent.putExtra("scheme", (Project) genericList.get(position).getObject());
                    startActivity(intent);
                }
                // The "comment" check stands on its own while "progress" begins an else-if chain.
                // Because type can equal only one of these values, at most one branch starts an
                // activity.
                if (type.equalsIgnoreCase("comment")) {
                    Intent intent = new Intent(myContext, DetailsActivity.class);
                    intent.putExtra("type", "comment");
                    intent.putExtra("comment", (ProjectComment) genericList.get(position).getObject());
                    startActivity(intent);
                }
                if (type.equalsIgnoreCase("progress")) {
                    Intent intent = new Intent(myContext, DetailsActivity.class);
                    intent.putExtra("type", "progress");
                    intent.putExtra("scheme", (Project) genericList.get(position).getObject());
                    // In a progress list the position equals the progress entry's index in the
                    // project's array, because prepareForProgress adds one row per entry in array
                    // order and no offline rows are added for this type.
                    intent.putExtra("index", position);
                    startActivity(intent);
                } else if (type.equalsIgnoreCase("leave")) {
                    if (genericList.get(position).isOffline()) return;
                    Intent intent = new Intent(myContext, DetailsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("type", type);
                    intent.putExtra("leave", (Leave) genericList.get(position).getObject());
                    intent.putExtra("isLeaveApprover", isLeaveApprover);
                    startActivity(intent);
                } else if (type.equalsIgnoreCase("dynamic")) {
                    if (genericList.get(position).isOffline()) return;
                    Intent intent = new Intent(myContext, DetailsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("type", type);
                    intent.putExtra("jsonObject", genericList.get(position).getJsonObject());
                    // The menu is forwarded so the details screen can read the same slug-prefixed
                    // keys from the JSON.
                    intent.putExtra("menu", (Parcelable) getIntent().getParcelableExtra("menu"));
                    startActivity(intent);
                } else if (type.equalsIgnoreCase("user_report")) {
                    // Staff report rows open the grid screen with the user's JSON, not the details
                    // screen.
                    Intent intent = new Intent(myContext, MasterGridActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("type", type);
                    intent.putExtra("jsonObject", genericList.get(position).getJsonObject());
                    startActivity(intent);
                } else if (type.equalsIgnoreCase("notice")) {
                    Intent intent = new Intent(myContext, DetailsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("type", type);
                    intent.putExtra("jsonObject", genericList.get(position).getJsonObject());
                    startActivity(intent);
                }
            }

            @Override
            public void onProfileClicked(int position) {
                if (genericList.get(position).isOffline()) return;
                // The profile dialog's number comes from a slug-prefixed key. For the "attendance"
                // slug the key is "attendance_mobile".
                if (type.equalsIgnoreCase("dynamic") &&
                        (menu.getSlug().equalsIgnoreCase("attendance") ||
                                menu.getSlug().equalsIgnoreCase("geo_fencing"))) {

                    try {
                        JSONObject jsonObject = new JSONObject(genericList.get(position).getJsonObject());
                        String icon1 = genericList.get(position).getIcon1();
                        String mobile = jsonObject.optString(menu.getSlug() + "_mobile");
                        showProfileDialog(icon1, mobile);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (type.equalsIgnoreCase("leave")) {
                    Leave leave = (Leave) genericList.get(position).getObject();
                    // An absent picture is shown as "false", the server's word for none.
                    showProfileDialog(leave.getProfilePic() != null ? leave.getProfilePic() : "false", leave.getUserName());
                } else if (type.equalsIgnoreCase("user_report")) {
                    try {
                        JSONObject jsonObject = new JSONObject(genericList.get(position).getJsonObject());
                        String icon1 = genericList.get(position).getIcon1();
                        // Staff report rows keep the user's JSON, and the number is under
                        // "user_mobile". A parse error is only printed, and no dialog is shown.
                        String mobile = jsonObject.optString("user_mobile");
                        showProfileDialog(icon1, mobile);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        recyclerView.setAdapter(adapter);

        // Only these four types request pages from the server. The others show one fixed set of
        // rows, so they get no scroll listener, and resetList must allow it to be null.
        if (type.equalsIgnoreCase("dynamic")
                || type.equalsIgnoreCase("search")
                || type.equalsIgnoreCase("user_report")
                || type.equalsIgnoreCase("leave")) {
            scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {

                    Utils.logger("ON LOAD MORE");
                    Utils.logger("page: " + page);
                    // The page number comes from the listener. Each getter sends page + 1, so the
                    // listener's page 1 is requested as paged=2.
                    if (type.equalsIgnoreCase("dynamic")) getDynamicItems(menu, page);
                    else if (type.equalsIgnoreCase("search")) getSearchProjects(page);
                    else if (type.equalsIgnoreCase("user_report")) getUserReport(page);
                    else if (type.equalsIgnoreCase("leave")) getLeaveApplications(page);
                }
            };
            recyclerView.addOnScrollListener(scrollListener);
        }
    }

    /**
     * Notices get an edit button that opens the form in "broadcast" mode.
     */
    private void prepareForNotice() {
        searchFab.setImageDrawable(new IconicsDrawable(myContext).icon(GoogleMaterial.Icon.gmd_mode_edit).color(Color.WHITE));
        searchFab.setVisibility(View.VISIBLE);
        searchFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(myContext, DynamicFormActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("type", "broadcast");
                startActivity(intent);
            }
        });
    }

    /**
     * The profile dialog is created first so onProfileClicked has its views ready. The menu read
     * here is later used by getDynamicItems, populateSavedData and onFilter.
     */
    private void prepareForDynamic() {
        createProfileDialog();

        menu = getIntent().getParcelableExtra("menu");

        if (menu.getSlug().equalsIgnoreCase("geo_fencing")
                || menu.getSlug().equalsIgnoreCase("attendance")
                || menu.getSlug().equalsIgnoreCase("important_assets")) {

            findViewById(R.id.master_sort_layout).setVisibility(View.VISIBLE);

            // Builds the filter from two parallel comma-separated lists, one of names and one of
            // ids, matched by index. Names "A,B" with ids "7,9" give All(""), A(7) and B(9).
            jurisdictionList.add(new SearchParam("", "All"));
            String jurisdictions[] = Utils.loadUserJurisdiction(myContext).split(",");
            String jurisdictionIds[] = Utils.loadUserJurisdictionId(myContext).split(",");
            for (int k = 0; k < jurisdictions.length; k++) {
                jurisdictionList.add(new SearchParam(jurisdictionIds[k], jurisdictions[k]));
            }

            // Child jurisdictions are appended only when the stored string is non-empty, because
            // "".split(",") yields one empty element and would add a blank entry.
            if (!Utils.loadUserChildJurisdiction(myContext).isEmpty()) {
                String childJurisdictions[] = Utils.loadUserChildJurisdiction(myContext).split(",");
                String childJurisdictionIds[] = Utils.loadUserChildJurisdictionId(myContext).split(",");
                for (int k = 0; k < childJurisdictions.length; k++) {
                    jurisdictionList.add(new SearchParam(childJurisdictionIds[k], childJurisdictions[k]));
                }
            }

            blockSpinner = findViewById(R.id.master_sort_spinner1);

            List<String> list = new ArrayList<>();
            for (SearchParam p : jurisdictionList) {
                list.add(p.getName());
            }
            blockSpinner.setItems(list);
            blockSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                    selectedPanchayat = jurisdictionList.get(position);
                }
            });
            // Defaults to "All", so the first load sends no jurisdiction.
            selectedPanchayat = jurisdictionList.get(0);
        }

        // Only attendance and important assets get an add button. The click re-checks the slug to
        // choose the form: attendance, or the scheme form with subtype "asset".
        if (menu.getSlug().equalsIgnoreCase("attendance")
                || menu.getSlug().equalsIgnoreCase("important_assets")) {
            searchFab.setImageDrawable(new IconicsDrawable(myContext).icon(GoogleMaterial.Icon.gmd_mode_edit).color(Color.WHITE));
            searchFab.setVisibility(View.VISIBLE);
            searchFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (menu.getSlug().equalsIgnoreCase("attendance")) {
                        Intent intent = new Intent(myContext, DynamicFormActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("type", "attendance");
                        startActivity(intent);
                    } else if (menu.getSlug().equalsIgnoreCase("important_assets")) {
                        Intent intent = new Intent(myContext, DynamicFormActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("type", "scheme");
                        intent.putExtra("subtype", "asset");
                        startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Sets up the staff report header, which holds the date field, the jurisdiction and
     * staff-option spinners, and the pie chart. The field and spinner views must exist before
     * getParamOptions triggers the first getUserReport.
     */
    private void prepareForUserReport() {
        findViewById(R.id.master_userreport_layout).setVisibility(View.VISIBLE);

        dateTextView = findViewById(R.id.master_top_date);
        // The date starts as today in dd/MM/yyyy. getUserReport sends this text as search_date,
        // and onDateSet writes the same format back.
        dateTextView.setText(new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(new Date()));

        final Calendar calendar = Calendar.getInstance();
        // The picker opens on today's date and reports to this activity through onDateSet.
        datePicker = DatePickerDialog.newInstance(
                this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
        // Keeps the picker open across a pause. onResume reattaches the listener to the restored
        // dialog.
        datePicker.dismissOnPause(false);

        jurisdictionList.add(new SearchParam("", "All"));
        String jurisdictions[] = Utils.loadUserJurisdiction(myContext).split(",");
        String jurisdictionIds[] = Utils.loadUserJurisdictionId(myContext).split(",");
        for (int k = 0; k < jurisdictions.length; k++) {
            jurisdictionList.add(new SearchParam(jurisdictionIds[k], jurisdictions[k]));
        }

        if (!Utils.loadUserChildJurisdiction(myContext).isEmpty()) {
            String childJurisdictions[] = Utils.loadUserChildJurisdiction(myContext).split(",");
            String childJurisdictionIds[] = Utils.loadUserChildJurisdictionId(myContext).split(",");
            for (int k = 0; k < childJurisdictions.length; k++) {
                jurisdictionList.add(new SearchParam(childJurisdictionIds[k], childJurisdictions[k]));
            }
        }

        // The staff report uses spinner2 in its own header layout, while the leave and dynamic
        // screens use spinner1 in the sort layout.
        blockSpinner = findViewById(R.id.master_sort_spinner2);

        List<String> list = new ArrayList<>();
        for (SearchParam p : jurisdictionList) {
            list.add(p.getName());
        }
        blockSpinner.setItems(list);
        blockSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                selectedPanchayat = jurisdictionList.get(position);
            }
        });
        selectedPanchayat = jurisdictionList.get(0);

        // The items for this spinner are set later in getParamOptions, and the listener indexes
        // staffSearchOptionList with the selected position.
        staffSearchOptionSpinner = findViewById(R.id.master_sort_spinner3);
        staffSearchOptionSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                selectedStaffSearchOption = staffSearchOptionList.get(position);
            }
        });

        // The chart and the dialog must exist before getParamOptions, because it may start
        // getUserReport, whose response calls setPieData on mChart.
        setPieChart();
        createProfileDialog();

        // This is the only initial load for the staff report, since populateList has no
        // user_report branch.
        getParamOptions();
    }

    /**
     * The leave screen gets an apply button that opens the form with the known leave types and a
     * balance. The button stays visible until a leave response arrives, and that response makes it
     * visible again.
     */
    private void prepareForLeave() {

        searchFab.setImageDrawable(new IconicsDrawable(myContext).icon(GoogleMaterial.Icon.gmd_mode_edit).color(Color.WHITE));
        searchFab.setVisibility(View.VISIBLE);
        searchFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The balance is taken from the first row with a leave (queued offline rows come
                // first and hold none), or "" when there is none.
                String leaveBalance = "";
                for (Generic generic : genericList) {
                    if (generic.getObject() == null) continue;
                    leaveBalance = ((Leave) generic.getObject()).getLeaveBalanceStr();
                    break;
                }
                Intent intent = new Intent(myContext, DynamicFormActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("type", type);
                intent.putExtra("leaveTypes", leaveTypes);
                intent.putExtra("leaveBalance", leaveBalance);
                startActivity(intent);
            }
        });

        // Needed by onProfileClicked for leave rows.
        createProfileDialog();

        findViewById(R.id.master_sort_layout).setVisibility(View.VISIBLE);

        jurisdictionList.add(new SearchParam("", "All"));
        String jurisdictions[] = Utils.loadUserJurisdiction(myContext).split(",");
        String jurisdictionIds[] = Utils.loadUserJurisdictionId(myContext).split(",");
        for (int k = 0; k < jurisdictions.length; k++) {
            jurisdictionList.add(new SearchParam(jurisdictionIds[k], jurisdictions[k]));
        }

        if (!Utils.loadUserChildJurisdiction(myContext).isEmpty()) {
            String childJurisdictions[] = Utils.loadUserChildJurisdiction(myContext).split(",");
            String childJurisdictionIds[] = Utils.loadUserChildJurisdictionId(myContext).split(",");
            for (int k = 0; k < childJurisdictions.length; k++) {
                jurisdictionList.add(new SearchParam(childJurisdictionIds[k], childJurisdictions[k]));
            }
        }

        blockSpinner = findViewById(R.id.master_sort_spinner1);

        List<String> list = new ArrayList<>();
        for (SearchParam p : jurisdictionList) {
            list.add(p.getName());
        }
        blockSpinner.setItems(list);
        blockSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                selectedPanchayat = jurisdictionList.get(position);
            }
        });
        selectedPanchayat = jurisdictionList.get(0);
    }

    /**
     * One row is built per progress entry of the parcelled project. Each row holds the whole
     * project, not the entry, and the clicked position tells the details screen which entry to
     * show.
     */
    private void prepareForProgress() {
        Project project = getIntent().getParcelableExtra("scheme");
        for (ProjectProgress progress : project.getProjectProgressArray()) {
            // The row shows the progress name with its physical progress value as the second text.
            Generic generic = new Generic(progress.getProjectProgressName(), progress.getPhysicalProgress(), "", "");
            String icon1 = progress.getProjectProgressBannerImage();
            // Only values starting with "http" are used as image addresses. Anything else,
            // including null, uses the "local-building" icon key.
            if (icon1 != null && icon1.startsWith("http"))
                generic.setIcon1(icon1);
            else
                generic.setIcon1("local-building");

            String verified = progress.getVerified();
            // Only the exact text "1", compared case-insensitively, marks the row verified.
            if (verified != null && verified.equalsIgnoreCase("1")) generic.setVerfied(true);

            generic.setObject(project);
            genericList.add(generic);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * One row per comment, showing its name and date. The comment itself is the row object passed
     * to the details screen.
     */
    private void prepareForComment() {
        Project project = getIntent().getParcelableExtra("scheme");
        for (ProjectComment comment : project.getProjectCommentArray()) {
            Generic generic = new Generic(comment.getCommentName(), comment.getCommentDate(), "", "");
            String icon1 = comment.getImage();
            if (icon1 != null && icon1.startsWith("http"))
                generic.setIcon1(icon1);
            else
                generic.setIcon1("local-building");

            generic.setObject(comment);
            genericList.add(generic);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Order matters here: the lists and default choices must be set before createSearchDialog,
     * which looks them up to preselect spinners and assigns slideUp, which is shown at the end.
     */
    private void prepareForSchemeSearch() {
        searchFab.setImageDrawable(new IconicsDrawable(myContext).icon(GoogleMaterial.Icon.gmd_mode_edit).color(Color.WHITE));
        searchFab.setVisibility(View.VISIBLE);
        searchFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideUp.show();
                searchFab.hide();
                addFab.hide();
            }
        });

        categoryList = getIntent().getParcelableArrayListExtra("categoryList");
        deptList = getIntent().getParcelableArrayListExtra("deptList");
        statusList = getIntent().getParcelableArrayListExtra("statusList");

        // The defaults are the first category, the last department and the first status.
        // createSearchDialog preselects its spinners with these through indexOf.
        selectedCategory = categoryList.get(0);
        selectedDept = deptList.get(deptList.size() - 1);
        selectedStatus = statusList.get(0);

        createSearchDialog();

        // The icon is replaced with a search icon, while the click listener set above stays: it
        // opens the filter panel and hides both buttons.
        searchFab.setImageDrawable(new IconicsDrawable(myContext).icon(GoogleMaterial.Icon.gmd_search).color(Color.WHITE));
        searchFab.setVisibility(View.VISIBLE);

        addFab.setVisibility(View.VISIBLE);
        addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(myContext, DynamicFormActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("type", "scheme");
                startActivity(intent);
            }
        });

        // The filter panel opens right away and both buttons are hidden. The panel's visibility
        // listener shows them again when it is dismissed.
        slideUp.show();
        searchFab.hide();
        addFab.hide();
        searchFab.setVisibility(View.GONE);
        addFab.setVisibility(View.GONE);
    }

    private void prepareForScheme() {
        searchFab.setImageDrawable(new IconicsDrawable(myContext).icon(GoogleMaterial.Icon.gmd_mode_edit).color(Color.WHITE));
        searchFab.setVisibility(View.VISIBLE);
        searchFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(myContext, DynamicFormActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("type", "scheme");
                startActivity(intent);
            }
        });
        searchFab.setVisibility(View.GONE);

        // The works list arrives as parcelled Projects under "searchParams". A row whose
        // coordinates cannot be read, for example because getProjectInfo returns null, only logs
        // the error and is still added, without the marker.
        schemeList = getIntent().getParcelableArrayListExtra("searchParams");
        for (Project project : schemeList) {
            Generic generic = getGenericItem(project);
            generic.setObject(project);

            try {
                double latitude = project.getProjectInfo().getLatitude();
                double longitude = project.getProjectInfo().getLongitude();
                // The map marker appears only when both coordinates are positive. (12.9, 77.5)
                // gets the marker, while (0, 0) or any negative value does not.
                if (latitude > 0 && longitude > 0)
                    generic.setIcon2("faw-map-marker");
            } catch (Exception e) {
                e.printStackTrace();
            }

            genericList.add(generic);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Pull-to-refresh repeats the first load. The user report also reloads here, without offline
     * rows. For any other type, notice included, nothing is reloaded and the spinner is only
     * stopped.
     */
    private void refreshList() {
        if (type.equalsIgnoreCase("leave")) {
            resetList();
            // The offline placeholders go in before the request, so server rows are appended after
            // them. The handlers take start as the list size at response time, which keeps range
            // inserts correct.
            populateSavedData();
            getLeaveApplications(0);
        } else if (type.equalsIgnoreCase("user_report")) {
            resetList();
            getUserReport(0);
        } else if (type.equalsIgnoreCase("dynamic")) {
            resetList();
            populateSavedData();
            getDynamicItems(menu, 0);
        } else if (type.equalsIgnoreCase("search")) {
            resetList();
            populateSavedData();
            getSearchProjects(0);
        } else if (swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * The first load for the paged types and notices. Unlike refreshList it has no user_report
     * branch, and notices load without offline rows.
     */
    private void populateList() {
        if (type.equalsIgnoreCase("leave")) {
            resetList();
            populateSavedData();
            getLeaveApplications(0);
        } else if (type.equalsIgnoreCase("dynamic")) {
            resetList();
            populateSavedData();
            getDynamicItems(menu, 0);
        } else if (type.equalsIgnoreCase("search")) {
            resetList();
            populateSavedData();
            getSearchProjects(0);
        } else if (type.equalsIgnoreCase("notice")) {
            resetList();
            getNotices(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // After recreation the restored dialog fragment is a different instance from the
        // datePicker field, so its listener is reset here by tag.
        DatePickerDialog restoredPicker = (DatePickerDialog) getFragmentManager().findFragmentByTag("DatePickerDialog");
        if (restoredPicker != null) {
            restoredPicker.setOnDateSetListener(this);
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_master;
    }

    @Override
    protected boolean hideToolbar() {
        return false;
    }

    /**
     * No permission-gated action exists on this screen, so the callback does nothing.
     */
    @Override
    public void onPermissionsGranted(int requestCode) {

    }

    // Shows requests that are still queued offline as placeholder rows
    private void populateSavedData() {
        // Each queued request is turned back into display text. ArrayList parameter values are
        // replaced in place by their first String element, so reqParam.toString gives a single
        // value per key for getValueFromParam. For example, a list holding 5 and "abc" becomes
        // "abc".
        for (LocalRequestParam item : Utils.loadRequestParams(myContext)) {
            MyRequestParams reqParam = item.getReqParam();
            if (reqParam != null) {
                for (Map.Entry<String, Object> entry : reqParam.getUrlParams().entrySet()) {
                    Object value = entry.getValue();
                    if (value instanceof ArrayList) {
                        ArrayList valueArrayList = (ArrayList) value;
                        for (int i = 0; i < valueArrayList.size(); i++) {
                            Object o = valueArrayList.get(i);
                            if (o instanceof String) {
                                entry.setValue(valueArrayList.get(i).toString());
                                break;
                            }
                        }
                    }
                }
            }
            // Without parameters only the endpoint is matched. The combined text is used just for
            // the substring checks below that pick the kind of request.
            String urlParams = reqParam != null ? item.getEndpoint() + "?" + reqParam.toString() : item.getEndpoint();
            Utils.logger("urlParams: " + urlParams);

            if (type.equalsIgnoreCase("dynamic")) {
                if (menu.getSlug().equalsIgnoreCase("attendance")) {
                    if (urlParams.contains("post_type=attendance")) {
                        String arrival = getValueFromParam(reqParam.toString(), "arrival");
                        String departure = getValueFromParam(reqParam.toString(), "departure");
                        String title = Utils.loadName(myContext);
                        String desc = Utils.loadUserDesignation(myContext) + " | " + Utils.loadUserJurisdiction(myContext);
                        String time = "";
                        String desc2 = "";
                        // Arrival and departure are read as fixed-width "yyyy-MM-dd HH:mm:ss"
                        // text: the first 10 characters give the date, and the rest from index 11
                        // give the time. If both are present, departure replaces the arrival
                        // values. A shorter string throws, the error is logged, and the earlier
                        // values stay.
                        if (!arrival.isEmpty()) {
                            try {
                                time = arrival.substring(0, 10);
                                desc2 = "A: " + arrival.substring(11, arrival.length());
                            } catch (Exception e) {
                                Utils.logger("OFFLINE ARRIVAL CRASH : " + arrival + title);
                            }
                        }
                        if (!departure.isEmpty()) {
                            try {
                                time = departure.substring(0, 10);
                                desc2 = "D: " + departure.substring(11, departure.length());
                            } catch (Exception e) {
                                Utils.logger("OFFLINE DEPARTURE CRASH : " + departure);
                            }
                        }
                        Generic generic = new Generic(title, desc, time, "");
                        generic.setIcon1(Utils.loadUserAvatar(myContext));
                        generic.setDesc2(desc2);
                        generic.setOffline(true);
                        genericList.add(generic);
                        adapter.notifyDataSetChanged();
                    }
                } else if (menu.getSlug().equalsIgnoreCase("important_assets")) {
                    // Assets and projects are queued to the same endpoint, so entry_type tells
                    // them apart. The search branch below uses "project".
                    if (urlParams.contains("registerProject/v2/User")) {
                        String entryType = getValueFromParam(reqParam.toString(), "entry_type");
                        if (entryType.equalsIgnoreCase("important_assets")) {
                            String title = getValueFromParam(reqParam.toString(), "post_title");
                            Generic generic = new Generic(title, "", "", "");
                            generic.setIcon1("local-building");
                            generic.setOffline(true);

                            String desc2 = getValueFromParam(reqParam.toString(), "assets_category");
                            generic.setDesc2(desc2);
                            generic.setIcon2("gmd-place");
                            genericList.add(generic);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (type.equalsIgnoreCase("leave")) {
                // A queued leave application is shown as the current user's row with status
                // "Pending".
                if (urlParams.contains("registerLeaveBy/v2/user")) {
                    String leaveType = getValueFromParam(reqParam.toString(), "leave_type");
                    String startDate = getValueFromParam(reqParam.toString(), "on_or_from");
                    String endDate = getValueFromParam(reqParam.toString(), "to");
                    String title = Utils.loadName(myContext);
                    String desc2 = Utils.loadUserDesignation(myContext) + " | " + Utils.loadUserJurisdiction(myContext);
                    // Built in the same "<short type> | from - to" form as getGenericItem(Leave)
                    // uses for server rows.
                    String time = Leave.getLeaveTypeInShort(leaveType) + " | " + startDate + " - " + endDate;
                    Generic generic = new Generic(title, desc2, time, "");
                    generic.setIcon1(Utils.loadUserAvatar(myContext));
                    generic.setDesc2("Pending");
                    generic.setOffline(true);
                    genericList.add(generic);
                    adapter.notifyDataSetChanged();
                }
            } else if (type.equalsIgnoreCase("search")) {
                // Project placeholders use the user's avatar, a " - " status and a map marker,
                // since no server data exists yet.
                if (urlParams.contains("registerProject/v2/User")) {
                    String entryType = getValueFromParam(reqParam.toString(), "entry_type");
                    if (entryType.equalsIgnoreCase("project")) {
                        String title = getValueFromParam(reqParam.toString(), "post_title");
                        Generic generic = new Generic(title, "", "", "");
                        generic.setIcon1(Utils.loadUserAvatar(myContext));
                        generic.setOffline(true);

                        generic.setDesc2(" - ");
                        generic.setIcon2("faw-map-marker");
                        genericList.add(generic);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Clears the rows and resets the scroll listener's paging so the next scroll starts after page
     * 0. The null checks cover types without a scroll listener and calls made before the adapter
     * exists.
     */
    private void resetList() {
        genericList.clear();
        if (scrollListener != null) scrollListener.resetState();
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Configures the chart once: values and entry labels are hidden, and the legend on the top
     * right, stacked vertically, carries the labels. Data is attached later by setPieData.
     */
    private void setPieChart() {
        mChart = findViewById(R.id.master_pie_chart);
        mChart.setUsePercentValues(false);
        mChart.getDescription().setEnabled(false);
        mChart.setExtraOffsets(5, 10, 5, 5);
        mChart.setDrawEntryLabels(false);

        mChart.setDragDecelerationFrictionCoef(0.95f);
        mChart.setDrawHoleEnabled(false);
        mChart.setTransparentCircleColor(Color.WHITE);
        mChart.setTransparentCircleAlpha(110);
        mChart.setTransparentCircleRadius(61f);
        mChart.setDrawCenterText(false);
        mChart.setRotationAngle(0);
        mChart.setRotationEnabled(true);
        mChart.setHighlightPerTapEnabled(true);
        // Animates the slices in over 1400 ms.
        mChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

        Legend l = mChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(false);
        l.setXEntrySpace(7f);
        l.setYEntrySpace(0f);
        l.setYOffset(0f);

        mChart.setEntryLabelColor(Color.WHITE);
        mChart.setEntryLabelTextSize(12f);
    }

    /**
     * Replaces the chart data with the given entries. Colors are applied by entry index, so with
     * the three entries from getUserReport present is green, absent red and leave blue, and yellow
     * is used only if a fourth entry is added.
     */
    private void setPieData(ArrayList<PieEntry> entries, String description) {
        PieDataSet dataSet = new PieDataSet(entries, description);
        dataSet.setDrawIcons(false);
        dataSet.setDrawValues(false);

        dataSet.setSliceSpace(3f);
        dataSet.setIconsOffset(new MPPointF(0, 40));
        dataSet.setSelectionShift(5f);

        ArrayList<Integer> colors = new ArrayList<Integer>();
        colors.add(ContextCompat.getColor(myContext, R.color.md_green_500));
        colors.add(ContextCompat.getColor(myContext, R.color.md_red_500));
        colors.add(ContextCompat.getColor(myContext, R.color.md_blue_500));
        colors.add(ContextCompat.getColor(myContext, R.color.md_yellow_500));
        dataSet.setColors(colors);

        PieData data = new PieData(dataSet);
        data.setDrawValues(false);

        mChart.setData(data);
        // Clears any slice selected on the previous data before redrawing.
        mChart.highlightValues(null);
        mChart.invalidate();
    }

    /**
     * Notices have no scroll listener, so only page 0 (paged=1) is ever requested from the shown
     * code.
     */
    private void getNotices(final int page) {
        final RequestParams params = new RequestParams("mobilenumber", Utils.loadMobileNumber(myContext));
        params.put("paged", page + 1);
        String endpoint = "listAndAddNotice/v2/notice";
        String url = endpoint + "?" + params.toString();
        // A progress dialog is passed only when the load was not started by pull-to-refresh,
        // because the refresh spinner already shows progress then.
        MyJsonHttpResponseHandler handler = new MyJsonHttpResponseHandler(myContext, swipeRefreshLayout.isRefreshing() ? null : getProgressDialog(), url) {

            @Override
            protected void action(JSONObject response) {
                // Each notice becomes a row with its title and department, and the full JSON is
                // kept for the details screen. A missing "notices" array adds nothing and notifies
                // nothing.
                JSONArray array = response.optJSONArray("notices");
                int start = genericList.size();
                if (array != null) {
                    for(int i=0;i<array.length();i++) {
                        JSONObject jsonObject = array.optJSONObject(i);
                        Generic generic = new Generic(jsonObject.optString("notice_title"),
                                jsonObject.optString("department"));
                        generic.setIcon1(jsonObject.optString("notice_banner_image"));
                        generic.setJsonObject(jsonObject.toString());
                        genericList.add(generic);
                    }

                    adapter.notifyDataSetChanged();
                    if (page == 0)
                        adapter.notifyDataSetChanged();
                    else
                        adapter.notifyItemRangeInserted(start, genericList.size() - start);
                }
            }
        };

        RESTClient.post(myContext, endpoint, params, handler);
    }

    /**
     * Staff report request: the date shown in the header, the page, and the jurisdiction only when
     * it is not "All".
     */
    private void getUserReport(final int page) {
        final RequestParams params = new RequestParams("mobilenumber", Utils.loadMobileNumber(myContext));
        params.add("search_date", dateTextView.getText().toString());
        params.put("paged", page + 1);

        if (!selectedPanchayat.getId().isEmpty()) {
            Utils.logger("jurisdiction=" + selectedPanchayat.getId());
            params.add("jurisdiction", selectedPanchayat.getId());
        }

        // selectedStaffSearchOption is assigned only in getParamOptions and by the spinner; without
        // cached staff options it stays null and no option is sent.
        if (selectedStaffSearchOption != null && !selectedStaffSearchOption.getId().isEmpty()) {
            Utils.logger("mystaf_search_options=" + selectedStaffSearchOption.getId());
            params.add("mystaf_search_options", selectedStaffSearchOption.getId());
        }

        String endpoint = "listUserInfoAdvance/v2/user";
        String url = endpoint + "?" + params.toString();
        MyJsonHttpResponseHandler handler = new MyJsonHttpResponseHandler(myContext, swipeRefreshLayout.isRefreshing() ? null : getProgressDialog(), url) {

            @Override
            protected void action(JSONObject response) {
                if (swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(false);

                JSONArray array = response.optJSONArray("users");
                int start = genericList.size();

                // The chart is built only when "total_count" is an object. A count that does not
                // parse, such as the empty string optString gives for a missing key, throws inside
                // Float.parseFloat, and the whole chart area is hidden.
                ArrayList<PieEntry> entries = new ArrayList<>();
                String userCount = response.optString("users_count");
                JSONObject pieObj = response.optJSONObject("total_count");
                if (pieObj != null && userCount != null) {
                    try {
                        float present = Float.parseFloat(pieObj.optString("total_present"));
                        float absent = Float.parseFloat(pieObj.optString("total_absent"));
                        float inLeave = Float.parseFloat(pieObj.optString("total_inleave"));

                        // Labels cut the float count to an int, so 12.0 is shown as "Present: 12".
                        entries.add(new PieEntry(present, "Present: " + (int) present));
                        entries.add(new PieEntry(absent, "Absent: " + (int) absent));
                        entries.add(new PieEntry(inLeave, "Leave: " + (int) inLeave));

                        setPieData(entries, "Total Staff: " + userCount);

                        String geofenceCrossed = pieObj.optString("total_geofancedCrossed");
                        if (geofenceCrossed != null) {
                            TextView geofenceTextView = findViewById(R.id.master_geofence_crossed);
                            geofenceTextView.setText("GeoFence Crossed: " + geofenceCrossed);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.logger("Unable to load pie chart");
                        findViewById(R.id.master_userreport_layout).setVisibility(View.GONE);
                    }
                }

                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.optJSONObject(i);

                        // The geofence note is added only when the value is non-empty and not "N".
                        // A value of "Y" gives "Status: <status> | Outside Geofence: Y", while "N"
                        // gives just "Status: <status>".
                        String geofenceInfo = "";
                        if (jsonObject.optString("geofencingcrossed") != null)
                            geofenceInfo = jsonObject.optString("geofencingcrossed");

                        String status = "Status: " + jsonObject.optString("user_status") + " | Outside Geofence: " + geofenceInfo;
                        if (geofenceInfo.isEmpty() || geofenceInfo.equalsIgnoreCase("N"))
                            status = "Status: " + jsonObject.optString("user_status");

                        Generic generic = new Generic(jsonObject.optString("user_name"),
                                jsonObject.optString("user_designation") + " | " + jsonObject.optString("user_location"),
                                status, "");

                        String icon1 = jsonObject.optString("user_profile_pic");
                        if (icon1 != null)
                            generic.setIcon1(jsonObject.optString("user_profile_pic"));
                        else
                            generic.setIcon1("local-user");

                        // The second line sums up the user's asset, project and leave counts.
                        generic.setDesc2("Asset: " + jsonObject.optString("important_assets_total_count")
                                + " | Project: " + jsonObject.optString("project_total_count")
                                + " | Leave: " + jsonObject.optString("leave_total_count"));

                        String verified = jsonObject.optString("verified");
                        if (verified != null && verified.equalsIgnoreCase("1")) generic.setVerfied(true);

                        // "1" turns on a red border. on_duty "yes" switches the color to green
                        // without turning the border on by itself, so a user who is both out of
                        // the fence and on duty gets a green border.
                        String outofgeo = jsonObject.optString("from_out_side_of_geo_fence");
                        if (outofgeo != null && outofgeo.equalsIgnoreCase("1")) {
                            generic.setBorderIcon1(true);
                            generic.setBorderIcon1Color(Color.RED);
                        }

                        String onDuty = jsonObject.optString("on_duty");
                        if (onDuty != null && onDuty.equalsIgnoreCase("yes")) {
                            generic.setBorderIcon1Color(Color.GREEN);
                        }

                        generic.setJsonObject(jsonObject.toString());

                        genericList.add(generic);
                    }
                    // The first page rebinds the whole list. Later pages announce only the rows
                    // appended after start.
                    if (page == 0)
                        adapter.notifyDataSetChanged();
                    else
                        adapter.notifyItemRangeInserted(start, genericList.size() - start);
                }
            }
        };

        RESTClient.post(myContext, endpoint, params, handler);
    }

    /**
     * The menu's endpoint is used as a URL that already has a query, so paging and jurisdiction
     * are appended with "&". The jurisdiction is added only for the three filterable slugs when
     * "All" is not selected.
     */
    private void getDynamicItems(final Menu menu, final int page) {
        String endpoint = menu.getEndpoint() + "&paged=" + (page + 1);
        if ((menu.getSlug().equalsIgnoreCase("geo_fencing")
                || menu.getSlug().equalsIgnoreCase("attendance")
                || menu.getSlug().equalsIgnoreCase("important_assets"))
                && !selectedPanchayat.getId().isEmpty()) {
            Utils.logger("selectedPanchayat=" + selectedPanchayat.getId());
            endpoint = endpoint + "&jurisdiction=" + selectedPanchayat.getId();
        }


        // The slug picks the response array and the prefix of most field keys.
        final String slug = menu.getSlug();
        Utils.logger(endpoint);
        RESTClient.post(myContext, endpoint, null, new MyJsonHttpResponseHandler(myContext, swipeRefreshLayout.isRefreshing() ? null : getProgressDialog(), endpoint) {

            @Override
            protected void action(JSONObject response) {
                if (swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(false);

                // The response array is named after the slug, for example "attendance".
                JSONArray array = response.optJSONArray(menu.getSlug());
                int start = genericList.size();
                if (array != null) {
                    Utils.logger(response.toString());
                    for (int i = 0; i < array.length(); i++) {

                        JSONObject jsonObject = array.optJSONObject(i);
                        String title = jsonObject.optString(slug + "_title");
                        String desc = "";
                        String desc2 = "";
                        String time = "";

                        if (slug.equalsIgnoreCase("attendance")) {
                            // Strips the suffix, so "X's Attendance" becomes "X". replaceAll
                            // treats its pattern as a regex, and this one has no special
                            // characters.
                            if (title.contains("'s Attendance")) {
                                title = title.replaceAll("'s Attendance", "");
                            }
                            String arrival = jsonObject.optString("arrival");
                            String departure = jsonObject.optString("departure");
                            // Online rows take the date from arrival alone. Departure is appended
                            // after any arrival time, so a row with only a departure shows " | D:
                            // <time>".
                            if (!arrival.isEmpty()) {
                                try {
                                    time = arrival.substring(0, 10);
                                    desc2 = "A: " + arrival.substring(11, arrival.length());
                                } catch (Exception e) {
                                    Utils.logger("ARRIVAL CRASH : " + arrival + title);
                                }
                            }
                            if (!departure.isEmpty()) {
                                try {
                                    desc2 += " | D: " + departure.substring(11, departure.length());
                                } catch (Exception e) {
                                    Utils.logger("DEPARTURE CRASH : " + departure);
                                }
                            }
                            desc = jsonObject.optString("attendance_designation") + " | " + jsonObject.optString("attendance_panchayat");
                        } else if (slug.equalsIgnoreCase("geo_fencing")) {
                            desc = jsonObject.optString("geo_fencing_designation") + " | " + jsonObject.optString("geo_fencing_panchayat");
                            time = jsonObject.optString("geo_fencing_publish_date");
                            desc2 = jsonObject.optString("crossed");
                            // The "Crossed:" prefix is added only when the value is non-empty, and
                            // otherwise the line stays blank.
                            if (desc2 != null && !desc2.isEmpty())
                                desc2 = "Crossed: " + jsonObject.optString("crossed");
                            else desc2 = "";
                        } else if (slug.equalsIgnoreCase("important_assets")) {
                            // optString returns the text "null" for a JSON null, which is shown as
                            // an empty panchayat.
                            desc = jsonObject.optString("important_assets_panchayat").equals("null") ? "" : jsonObject.optString("important_assets_panchayat");
                        }

                        Generic generic = new Generic(title, desc, time, "");
                        generic.setJsonObject(jsonObject.toString());

                        // Each slug has its own icon and badge keys. Slugs other than these three
                        // just use the menu's icon.
                        if (slug.equalsIgnoreCase("attendance")) {
                            String icon1 = jsonObject.optString(slug + "_user_profile_pic");
                                if (icon1 != null && icon1.startsWith("http"))
                                    generic.setIcon1(icon1);
                                else
                                    generic.setIcon1("local-profile");

                            generic.setDesc2(desc2);

                            String verified = jsonObject.optString(slug + "_verified");
                            if (verified != null && verified.equalsIgnoreCase("1")) generic.setVerfied(true);

                            String outofgeo = jsonObject.optString("from_out_side_of_geo_fence");
                            if (outofgeo != null && outofgeo.equalsIgnoreCase("1")) {
                                generic.setBorderIcon1(true);
                                generic.setBorderIcon1Color(Color.RED);
                            }

                            String onDuty = jsonObject.optString("on_duty");
                            if (onDuty != null && onDuty.equalsIgnoreCase("yes")) {
                                generic.setBorderIcon1Color(Color.GREEN);
                            }
                        } else if (slug.equalsIgnoreCase("geo_fencing")) {
                                String icon1 = jsonObject.optString(slug + "_user_profile_pic");
                                if (icon1 != null && icon1.startsWith("http"))
                                    generic.setIcon1(icon1);
                                else
                                    generic.setIcon1("local-profile");

                            generic.setDesc2(desc2);

                            String verified = jsonObject.optString(slug + "_verified");
                            if (verified != null && verified.equalsIgnoreCase("1")) generic.setVerfied(true);

                        } else if (slug.equalsIgnoreCase("important_assets")) {
                                String icon1 = jsonObject.optString(slug + "_banner_image");
                                if (icon1 != null && icon1.startsWith("http"))
                                    generic.setIcon1(icon1);
                                else
                                    generic.setIcon1("local-building");

                            String verified = jsonObject.optString("verified");
                            if (verified != null && verified.equalsIgnoreCase("1")) generic.setVerfied(true);

                            String assetCategory = jsonObject.optString("assets_category");
                            // An empty category is shown as "N/A".
                            if (assetCategory == null)
                                assetCategory = "";

                            if (assetCategory.isEmpty())
                                assetCategory = "N/A";
                            generic.setDesc2(assetCategory);

                            // Coordinates arrive as strings. An empty or non-numeric value throws
                            // NumberFormatException, which is caught, and the row gets no marker.
                            try {
                                double latitude = Double.parseDouble(jsonObject.optString("latitude"));
                                double longitude = Double.parseDouble(jsonObject.optString("longitude"));
                                if (latitude > 0 && longitude > 0)
                                    generic.setIcon2("gmd-place");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else generic.setIcon1(menu.getIcon());

                        genericList.add(generic);
                    }

                    if (page == 0)
                        adapter.notifyDataSetChanged();
                    else
                        adapter.notifyItemRangeInserted(start, genericList.size() - start);
                }
            }
        });
    }

    /**
     * Leave list request with the page and an optional jurisdiction. Each response also refreshes
     * the approver flag and the known leave types.
     */
    private void getLeaveApplications(final int page) {
        RequestParams params = new RequestParams("mobilenumber", "" + Utils.loadMobileNumber(myContext));
        params.put("paged", page + 1);

        if (!selectedPanchayat.getId().isEmpty()) {
            params.add("jurisdiction", selectedPanchayat.getId());
        }

        String endpoint = "registerLeaveBy/v2/user";
        String url = endpoint + "?" + params.toString();
        MyJsonHttpResponseHandler handler = new MyJsonHttpResponseHandler(myContext, swipeRefreshLayout.isRefreshing() ? null : getProgressDialog(), url) {

            @Override
            protected void action(JSONObject response) {

                if (swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(false);

                Utils.logger(response.toString());
                JSONArray array = response.optJSONArray("leaveDetails");
                int start = genericList.size();
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {

                        JSONObject jsonObject = array.optJSONObject(i);
                        // Each entry is read into a Leave by Gson. Inside this loop, the local
                        // name type refers to the Gson Type and hides the activity's type field.
                        Gson gson = new GsonBuilder().serializeNulls().create();
                        Type type = new TypeToken<Leave>() {
                        }.getType();
                        Leave leave = gson.fromJson(jsonObject.toString(), type);

                        // The balance object is kept as its JSON text, or "" when absent. The
                        // apply button forwards the first row's value.
                        JSONObject leaveBalanceObj = jsonObject.optJSONObject("leaveBalance");
                        if (leaveBalanceObj != null) {
                            leave.setLeaveBalanceStr(leaveBalanceObj.toString());
                        } else leave.setLeaveBalanceStr("");

                        genericList.add(getGenericItem(leave));
                    }
                }
                // Unlike the other loaders, this notifies even when the array is missing. For
                // later pages that is a range insert of zero rows.
                if (page == 0)
                    adapter.notifyDataSetChanged();
                else
                    adapter.notifyItemRangeInserted(start, genericList.size() - start);

                // The latest response decides the approver flag, and the apply button is shown
                // once any response arrives.
                isLeaveApprover = response.optBoolean("leave_approver");
                Utils.logger("isLeaveApprover: " + isLeaveApprover);
                searchFab.setVisibility(View.VISIBLE);

                // leaveTypes is replaced only when message.leave_type is an object, and otherwise
                // the previous list is kept.
                JSONObject messageObj = response.optJSONObject("message");
                if (messageObj != null) {
                    JSONObject leaveTypeObj = messageObj.optJSONObject("leave_type");
                    if (leaveTypeObj != null) {
                        leaveTypes.clear();
                        Iterator<String> iter = leaveTypeObj.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = leaveTypeObj.optString(key);
                            leaveTypes.add(new SearchParam(key, value));
                        }
                    }
                }
            }
        };

        RESTClient.post(myContext, endpoint, params, handler);
    }

    /**
     * Builds a leave row: the name, designation and panchayat, then "<short type> | start - end",
     * with the status capitalized in the second line or "N/A" when empty.
     */
    private Generic getGenericItem(Leave leave) {
        String time = Leave.getLeaveTypeInShort(leave.getLeaveType()) + " | " + leave.getStartDate() + " - " + leave.getEndDate();
        Generic generic = new Generic(leave.getName(), leave.getDesignation() + " | " + leave.getPanchayat(), time, "");

        String desc2 = Utils.capitalize(leave.getStatus());
        desc2 = desc2.isEmpty() ? "N/A" : desc2;
        generic.setDesc2(desc2);
        generic.setObject(leave);

        String icon1 = leave.getProfilePic();
        if (icon1 != null && icon1.startsWith("http"))
            generic.setIcon1(icon1);
        else
            generic.setIcon1("local-profile");

        // Verified only when the value is "1".
        if (leave.getVerified().equalsIgnoreCase("1")) generic.setVerfied(true);
        return generic;
    }

    /**
     * Builds a project row from its name, category and scheme, with the capitalized status or
     * "N/A" as the second line and a tick when verified is "1".
     */
    private Generic getGenericItem(Project project) {
        Generic generic = new Generic(project.getName(), project.getCategory(), project.getProjectInfo().getScheme(), "");

        String icon1 = project.getBannerImage();
        if (icon1 != null && icon1.startsWith("http"))
            generic.setIcon1(icon1);
        else
            generic.setIcon1("local-building");

        String desc2 = Utils.capitalize(project.getProjectInfo().getStatus());
        desc2 = desc2.isEmpty() ? "N/A" : desc2;
        generic.setDesc2(desc2);

        if (project.getProjectInfo().getVerified().equalsIgnoreCase("1")) generic.setVerfied(true);

        return generic;
    }

    /**
     * Builds the slide-up filter panel for the search screen. Category and status spinners are set
     * up only for "search", while department is always set up. slideUp is assigned here, and
     * prepareForSchemeSearch shows it.
     */
    private void createSearchDialog() {

        findViewById(R.id.slide_up_view).setVisibility(View.VISIBLE);

        MySliderView sliderView = new MySliderView(this, R.id.dialog_search_slideview);

        // Positions from the panel map directly onto categoryList, deptList and statusList.
        sliderView.setCallback(new MySliderView.Callback() {
            @Override
            public void onSearch(int categoryPosition, int deptPosition, int statusPosition) {
                slideUp.hide();

                if (type.equalsIgnoreCase("search"))
                    selectedCategory = categoryList.get(categoryPosition);

                selectedDept = deptList.get(deptPosition);

                if (type.equalsIgnoreCase("search"))
                    selectedStatus = statusList.get(statusPosition);

                // A new search drops the current rows and the paging state, then shows the offline
                // placeholders and requests page 0 with the new choices.
                if (type.equalsIgnoreCase("search")) {
                    resetList();
                    populateSavedData();
                    getSearchProjects(0);
                }
            }

            @Override
            public void onCancel() {
                slideUp.hide();
            }
        });

        // Each spinner gets the names in list order and starts on the index of the current choice.
        if (type.equalsIgnoreCase("search")) {
            List<String> list = new ArrayList<>();
            for (SearchParam p : categoryList) {
                list.add(p.getName());
            }
            sliderView.setupSpinner1(list, categoryList.indexOf(selectedCategory));
        }

        List<String> list = new ArrayList<>();
        for (SearchParam p : deptList) {
            list.add(p.getName());
        }
        sliderView.setupSpinner2(list, deptList.indexOf(selectedDept));

        if (type.equalsIgnoreCase("search")) {
            List<String> list2 = new ArrayList<>();
            for (SearchParam p : statusList) {
                list2.add(p.getName());
            }
            sliderView.setupSpinner3(list2, statusList.indexOf(selectedStatus));
        }

        // The panel starts hidden at the bottom edge and can be dragged. Hiding it brings back the
        // buttons that prepareForSchemeSearch and its search button hide.
        slideUp = new SlideUp.Builder(sliderView.getView())
                .withListeners(new SlideUp.Listener.Events() {
                    @Override
                    public void onSlide(float percent) {

                    }

                    @Override
                    public void onVisibilityChanged(int visibility) {
                        // On a "utility" screen only the search button returns, while the search
                        // screen shows both buttons again.
                        if (visibility == View.GONE) {
                            if (type.equalsIgnoreCase("utility"))
                                searchFab.show();
                            else if (type.equalsIgnoreCase("search")) {
                                searchFab.show();
                                addFab.show();
                            }
                        }
                    }
                })
                .withStartGravity(Gravity.BOTTOM)
                .withLoggingEnabled(true)
                .withGesturesEnabled(true)
                .withStartState(SlideUp.State.HIDDEN)
                .build();

    }

    /**
     * Sends the selected category and department, the stored scheme and sector ids, and a status
     * that depends on the screen's subType.
     */
    private void getSearchProjects(final int page) {
        RequestParams params = new RequestParams();
        params.add("category_id", "" + selectedCategory.getId());
        params.add("department_id", "" + selectedDept.getId());
        params.add("mobilenumber", Utils.loadMobileNumber(myContext));
        params.put("paged", page + 1);
        params.add("scheme", Utils.loadSectorId(myContext));
        params.add("sector", Utils.loadSubSectorId(myContext));

        // subType decides what is searched: projects default to "nearbyproject" with "In
        // Complete", while "asset" and "landmark" switch to their own names with "Complete".
        String inspectionStatusName = "nearbyproject";
        String status = "In Complete";
        if (getIntent().getStringExtra("subType").equalsIgnoreCase("asset")) {
            inspectionStatusName = "nearbyassets";
            status = "Complete";
        }
        if (getIntent().getStringExtra("subType").equalsIgnoreCase("landmark")) {
            inspectionStatusName = "nearbylandmark";
            status = "Complete";
        }
        params.add("project_inspection_status_name", inspectionStatusName);
        params.add("status", status);

        Utils.logger(params.toString());

        String endpoint = "projectByCatDeptStatus/v2/projects";
        String url = endpoint + "?" + params.toString();
        MyJsonHttpResponseHandler handler = new MyJsonHttpResponseHandler(myContext, swipeRefreshLayout.isRefreshing() ? null : getProgressDialog(), url) {
            @Override
            protected void action(JSONObject response) {
                if (swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(false);

                Utils.logger(response.toString());

                JSONArray array = response.optJSONArray("projects");
                int start = genericList.size();

                if (array != null) {
                    Utils.logger("search project count: " + array.length());
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.optJSONObject(i);

                        Gson gson = new GsonBuilder().serializeNulls().create();
                        Type type = new TypeToken<Project>() {
                        }.getType();
                        Project project = gson.fromJson(jsonObject.toString(), type);
                        // The raw JSON is kept on the Project, and schemeList grows with every
                        // page loaded.
                        project.setJsonObject(jsonObject.toString());
                        schemeList.add(project);

                        Generic generic = getGenericItem(project);
                        try {
                            double latitude = project.getProjectInfo().getLatitude();
                            double longitude = project.getProjectInfo().getLongitude();
                            // Search rows use "gmd-place" as the marker key, while
                            // prepareForScheme uses "faw-map-marker".
                            if (latitude > 0 && longitude > 0)
                                generic.setIcon2("gmd-place");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        generic.setObject(project);
                        genericList.add(generic);
                    }
                    if (page == 0)
                        adapter.notifyDataSetChanged();
                    else
                        adapter.notifyItemRangeInserted(start, genericList.size() - start);
                }
            }
        };

        RESTClient.post(this, endpoint, params, handler);
    }


    /**
     * Its public (View) signature is the form used by a layout's android:onClick attribute. Only
     * the leave screen and the three filterable menu slugs reload, with the placeholders first.
     */
    public void onFilter(View view) {
        if (type.equalsIgnoreCase("leave")) {
            resetList();
            populateSavedData();
            getLeaveApplications(0);
        } else if (type.equalsIgnoreCase("dynamic") && (menu.getSlug().equalsIgnoreCase("geo_fencing")
                || menu.getSlug().equalsIgnoreCase("attendance")
                || menu.getSlug().equalsIgnoreCase("important_assets"))) {
            resetList();
            populateSavedData();
            getDynamicItems(menu, 0);
        }
    }

    /**
     * Built once per screen. The view references are cached for showProfileDialog, and the call
     * button dials whatever number showProfileDialog last stored in its tag.
     */
    private void createProfileDialog() {
        profileDialog = new MaterialDialog.Builder(this)
                .customView(R.layout.dialog_profile, false)
                .build();

        View view = profileDialog.getView();
        profileDialogImageView = view.findViewById(R.id.dialog_profile_image);
        profileDialogMobileTextView = view.findViewById(R.id.dialog_profile_mobile);
        profileDialogCallButton = view.findViewById(R.id.dialog_profile_call);
        profileDialogCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callNumber(v.getTag().toString());
            }
        });

    }

    /**
     * Fills and shows the profile dialog. The image is left unchanged when icon1 is empty, so the
     * previous person's picture can still be shown.
     */
    private void showProfileDialog(String icon1, String mobile) {
        if (icon1.equalsIgnoreCase("false")) {
            profileDialogImageView.setImageDrawable(
                    new IconicsDrawable(myContext)
                            .icon(GoogleMaterial.Icon.gmd_person)
                            .colorRes(R.color.colorPrimary)
                            .sizeRes(R.dimen._45sdp));
        } else if (!icon1.isEmpty()) {
            if (icon1.startsWith("//"))
                icon1 = "http:" + icon1;
            Picasso.with(myContext).load(icon1).fit().centerInside().into(profileDialogImageView);
        }
        // The number is both shown and stored as the call button's tag, where callNumber reads it.
        profileDialogMobileTextView.setText("Mobile: " + mobile);
        profileDialogCallButton.setTag(mobile);
        profileDialog.show();
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call, so no
     * call permission is needed. If starting it fails, the error is printed and a toast says the
     * number is not valid.
     */
    private void callNumber(String mobile) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + mobile));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Utils.toaster(myContext, "Not a valid number");
        }
    }

    /**
     * Marks the header date as the target before showing the picker under the tag that onResume
     * looks up.
     */
    public void onDate(View view) {
        currentDatePicker = 1;

        datePicker.show(getFragmentManager(), "DatePickerDialog");
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based, so day 5 with monthOfYear 2 gives "05/03/" followed by the
        // year, the same dd/MM/yyyy text getUserReport sends.
        String dateStr = String.format(Locale.ENGLISH, "%02d", dayOfMonth)
                + "/" + String.format(Locale.ENGLISH, "%02d", monthOfYear + 1) + "/" + year;
        if (currentDatePicker == 1)
            dateTextView.setText(dateStr);
    }

    /**
     * The staff report's filter button reloads page 0 with the current date, jurisdiction and
     * option.
     */
    public void onFilter2(View view) {
        resetList();
        getUserReport(0);
    }

    /**
     * Reads the cached search parameters. If they cannot be parsed or lack
     * "mystaf_search_options", the spinner stays empty and no report loads until the filter button
     * or a refresh.
     */
    private void getParamOptions() {
        JSONObject jsonObject = null;
        String jsonStr = Utils.loadJSONObject(myContext, "getAllSearchParametersAdvance/v2/searchparams");
        try {
            jsonObject = new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonObject == null) return;

        // Option keys become ids and their values the names shown, in the object's key order.
        JSONObject optionObj = jsonObject.optJSONObject("mystaf_search_options");
        if (optionObj != null) {
            Iterator<String> iter = optionObj.keys();

            while (iter.hasNext()) {
                String key = iter.next();
                String value = optionObj.optString(key);
                staffSearchOptionList.add(new SearchParam(key, value));
            }
            List<String> staffSearchOptionStringList = new ArrayList<String>();
            for (SearchParam p : staffSearchOptionList) {
                staffSearchOptionStringList.add(p.getName());
            }

            // The first option is preselected to match the spinner's initial position.
            staffSearchOptionSpinner.setItems(staffSearchOptionStringList);
            selectedStaffSearchOption = staffSearchOptionList.get(0);

            // The first staff report load happens here, once the options are known.
            resetList();
            getUserReport(0);
        }
    }
}
