package com.lorvinia.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorvinia.android.custom.MyActivity;
import com.lorvinia.android.custom.MyJsonHttpResponseHandler;
import com.lorvinia.android.custom.MyViewPagerAdapter;
import com.lorvinia.android.helper.RESTClient;
import com.lorvinia.android.helper.Utils;
import com.lorvinia.android.model.Menu;
import com.lorvinia.android.model.SearchParam;
import com.lorvinia.android.model.Sector;
import com.github.mikephil.charting.data.PieEntry;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionButton;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionHelper;
import com.wangjie.rapidfloatingactionbutton.RapidFloatingActionLayout;
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RFACLabelItem;
import com.wangjie.rapidfloatingactionbutton.contentimpl.labellist.RapidFloatingActionContentLabelList;
import com.wangjie.rapidfloatingactionbutton.util.RFABTextUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends MyActivity {

    /**
     * Request code for the settings screen, checked in onActivityResult.
     */
    public static final int REQUEST_CODE_SETTINGS = 106;
    /**
     * List kinds passed to showListDialog to choose the dialog's title, its items and which
     * selection it sets.
     */
    public static final int TYPE_SECTOR = 0;
    public static final int TYPE_SUB_SECTOR = 1;
    public static final int TYPE_SERVICE = 2;
    public static final int TYPE_DATE = 3;
    public static final int TYPE_JURISDICTION = 4;

    Button sectorButton;
    Button subSectorButton;
    Button serviceButton;
    Button dateButton;
    Button jurisdictionButton;
    RapidFloatingActionHelper rfabHelper;
    SearchableSpinner jurisdictionSpinner;
    MyViewPagerAdapter adapter;

    boolean isVerified = true;
    public final int PERMISSION_FINE_LOCATION = 107;
    ArrayList<SearchParam> sectorParams = new ArrayList<>();
    ArrayList<SearchParam> subSectorParams = new ArrayList<>();
    ArrayList<SearchParam> serviceParams = new ArrayList<>();
    ArrayList<SearchParam> dateParams = new ArrayList<>();
    ArrayList<SearchParam> jurisdictionParams = new ArrayList<>();
    ArrayList<Sector> sectors = new ArrayList<>();
    SearchParam selectedSector;
    SearchParam selectedSubSector;
    SearchParam selectedService;
    SearchParam selectedDate;
    SearchParam selectedJurisdiction;
    ArrayList<GraphItem> graphItems = new ArrayList<>();

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_dashboard;
    }

    @Override
    protected String getToolbarTitle() {
        return "Dashboard";
    }

    @Override
    protected boolean hideToolbar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.logger("AppKey: "+getIMEIKey(this.myContext));

        sectorButton = findViewById(R.id.dashboard_sector_button);
        subSectorButton = findViewById(R.id.dashboard_subsector_button);
        serviceButton = findViewById(R.id.dashboard_service_button);
        dateButton = findViewById(R.id.dashboard_date_button);
        jurisdictionButton = findViewById(R.id.dashboard_jurisdiction_button);

        setupViewPagerAndFAMenu();

        // Must run before the spinner is built, because the spinner lists names in
        // jurisdictionParams order and position i maps back to jurisdictionParams.get(i).
        getJurisdiction();
        ArrayList<String> jurisdictionNames = new ArrayList<>();
        for (SearchParam jurisdiction : jurisdictionParams) {
            jurisdictionNames.add(jurisdiction.getName());
        }

        //initiate adapter
        ArrayAdapter adapter = new ArrayAdapter<>(myContext, android.R.layout.simple_list_item_1, jurisdictionNames);

        jurisdictionSpinner = findViewById(R.id.dashboard_jurisdiction_spinner);
        jurisdictionSpinner.setAdapter(adapter);
        jurisdictionSpinner.setSelection(jurisdictionParams.indexOf(selectedJurisdiction));
        jurisdictionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Utils.logger("onItemSelected: " + i);
                // Stored right away, so getJurisdiction restores this choice the next time the
                // screen is created.
                selectedJurisdiction = jurisdictionParams.get(i);
                Utils.saveJurisdictionId(myContext, selectedJurisdiction.getId());
                getReports();
                updateUi();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Runs last, since the charts need the buttons, the pager and the jurisdiction already set
        // up (a cache fetched first fills the jurisdictions again).
        getCacheFormOptions();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPermissionsGranted(int requestCode) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A language change comes back as a boolean extra, and recreate() rebuilds the screen so
        // its text reloads.
        if (requestCode == REQUEST_CODE_SETTINGS &&
                resultCode == RESULT_OK) {
            if (data.getBooleanExtra("languageChanged", false)) {
                recreate();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The dialog cannot be dismissed, so OK is the only way out, and it always finishes this
     * activity.
     */
    private void showUpdateDialog() {
        new MaterialDialog.Builder(myContext)
                .content("A new version is available, please update to the latest version.")
                .positiveText(android.R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        finish();

                        try {
                            Uri uri = Uri.parse("market://details?id=" + getPackageName());
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            goToMarket.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            Utils.toaster(myContext, "Unable to find Play Store app");
                        }
                    }
                })
                .cancelable(false)
                .show();
    }

    private void setupViewPagerAndFAMenu() {
        ViewPager viewPager = findViewById(R.id.dashboad_viewpager);
        adapter = new MyViewPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                Utils.logger("pageSelected: " + i);
                // Pages 0 to n-1 are charts and page n is the event page, so this check skips the
                // event page. It relies on graphItems holding one entry per chart page, in page
                // order.
                if (adapter.getItem(i) instanceof ChartFragment) {
                    ChartFragment chartFragment = (ChartFragment) adapter.getItem(i);
                    GraphItem graphItem = graphItems.get(i);
                    chartFragment.setChartData(graphItem.pieEntries, graphItem.title);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        RapidFloatingActionLayout rfaLayout = findViewById(R.id.dashboad_rfal);
        RapidFloatingActionButton rfaBtn = findViewById(R.id.dashboad_rfab);

        RapidFloatingActionContentLabelList rfaContent = new RapidFloatingActionContentLabelList(myContext);
        rfaContent.setOnRapidFloatingActionContentLabelListListener(new RapidFloatingActionContentLabelList.OnRapidFloatingActionContentLabelListListener() {
            @Override
            public void onRFACItemIconClick(int position, RFACLabelItem item) {
                // Collapses the menu first so it is not left open behind the screen being started.
                rfabHelper.toggleContent();

                switch (position) {
                    // Positions arrive in the order the items are added below (0 to 6), so
                    // reordering the items list means reordering these cases too. The wrapper
                    // values are not read here.
                    case 0:
                        onInspection();
                        break;
                    case 1:
                        Intent intent = new Intent(myContext, EventsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        break;
                    case 2:
                        intent = new Intent(myContext, NaturalActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        break;
                    case 3:
                        onWorks();
                        break;
                    case 4:
                        onAttendance();
                        break;
                    case 5:
                        onBroadcast();
                        break;
                    case 6:
                        onLandmarks();
                        break;
                }
            }

            @Override
            public void onRFACItemLabelClick(int position, RFACLabelItem item) {

            }
        });

        List<RFACLabelItem> items = new ArrayList<>();
        items.add(new RFACLabelItem<Integer>()
                .setLabel("Inspection")
                .setDrawable(new IconicsDrawable(myContext).icon(FontAwesome.Icon.faw_edit).color(Color.WHITE))
                .setIconNormalColor(ContextCompat.getColor(myContext, R.color.md_green_500))
                .setWrapper(0)
        );
        items.add(new RFACLabelItem<Integer>()
                .setLabel("Events")
                .setDrawable(new IconicsDrawable(myContext).icon(FontAwesome.Icon.faw_users).color(Color.WHITE))
                .setIconNormalColor(ContextCompat.getColor(myContext, R.color.md_red_500))
                .setWrapper(1)
        );
        items.add(new RFACLabelItem<Integer>()
                .setLabel("Natural Calamity")
                .setDrawable(new IconicsDrawable(myContext).icon(FontAwesome.Icon.faw_leaf).color(Color.WHITE))
                .setIconNormalColor(ContextCompat.getColor(myContext, R.color.md_pink_500))
                .setWrapper(2)
        );
        items.add(new RFACLabelItem<Integer>()
                .setLabel("Projects")
                .setDrawable(new IconicsDrawable(myContext).icon(FontAwesome.Icon.faw_hospital2).color(Color.WHITE))
                .setIconNormalColor(ContextCompat.getColor(myContext, R.color.md_grey_500))
                .setWrapper(3)
        );
        items.add(new RFACLabelItem<Integer>()
                .setLabel("My Presence")
                .setDrawable(new IconicsDrawable(myContext).icon(FontAwesome.Icon.faw_calculator).color(Color.WHITE))
                .setIconNormalColor(ContextCompat.getColor(myContext, R.color.md_brown_500))
                .setWrapper(4)
        );
        items.add(new RFACLabelItem<Integer>()
                .setLabel("Broadcast")
                .setDrawable(new IconicsDrawable(myContext).icon(FontAwesome.Icon.faw_user).color(Color.WHITE))
                .setIconNormalColor(ContextCompat.getColor(myContext, R.color.md_light_blue_500))
                .setWrapper(5)
        );
        items.add(new RFACLabelItem<Integer>()
                .setLabel("Landmarks")
                .setDrawable(new IconicsDrawable(myContext).icon(FontAwesome.Icon.faw_building2).color(Color.WHITE))
                .setIconNormalColor(ContextCompat.getColor(myContext, R.color.md_red_500))
                .setWrapper(6)
        );

        rfaContent
                .setItems(items)
                .setIconShadowRadius(RFABTextUtil.dip2px(myContext, 5))
                .setIconShadowColor(0xff888888)
                .setIconShadowDy(RFABTextUtil.dip2px(myContext, 5));

        rfabHelper = new RapidFloatingActionHelper(myContext, rfaLayout, rfaBtn, rfaContent).build();
    }

    /**
     * Leaves numberOfGraphs chart pages followed by exactly one event page, e.g. 3 charts give
     * pages 0-2 as charts and page 3 as events.
     */
    private void populateViewPager(int numberOfGraphs) {
        Utils.logger("populateViewPager");
        adapter.clearFragments();
        for (int i = 0; i < numberOfGraphs; i++) {
            ChartFragment chartFragment = ChartFragment.newInstance(0);
            adapter.addFragment(chartFragment, "Chart" + i);
        }
        MasterFragment eventFragment = MasterFragment.newInstance("event");
        adapter.addFragment(eventFragment, "Event");
        adapter.notifyDataSetChanged();

        View layoutIndicator = findViewById(R.id.dashboad_pageindicator);
        layoutIndicator.setVisibility(View.VISIBLE);
    }

    private void onInspection() {
        if (!isVerified) {
            showMessage(R.string.msg_error_verified_user);
            return;
        }
        // Checks the stored ids and not the fields, because the next screen works from the stored
        // selection.
        if (Utils.loadSectorId(myContext).isEmpty()) {
            showMessage("Please select sector");
            return;
        }
        if (Utils.loadSubSectorId(myContext).isEmpty()) {
            showMessage("Please select sub sector");
            return;
        }
        if (Utils.loadService(myContext).isEmpty()) {
            showMessage("Please select service");
            return;
        }
        Intent intent = new Intent(myContext, ShadowActivity.class);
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

    private void onLandmarks() {
        if (!isVerified) {
            showMessage(R.string.msg_error_verified_user);
            return;
        }
        Intent intent = new Intent(myContext, MapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", "landmark");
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
        // The list is limited to attendance posts for the stored mobile number.
        intent.putExtra("menu", new Menu("My Presence", "faw-book", "listInfo/v2/all?mobilenumber=" + Utils.loadMobileNumber(myContext) + "&post_type=attendance", "attendance", R.string.label_attendance));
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

    public void onSector(View view) {
        showListDialog(TYPE_SECTOR);

    }

    public void onSubSector(View view) {
        showListDialog(TYPE_SUB_SECTOR);
    }

    public void onService(View view) {
        showListDialog(TYPE_SERVICE);
    }

    public void onDate(View view) {
        showListDialog(TYPE_DATE);

    }

    public void onJurisdiction(View view) {
        // opens the searchable spinner by simulating a tap on it
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0, 0, 0);
        jurisdictionSpinner.dispatchTouchEvent(event);
    }

    private void showListDialog(final int type) {
        String title = "";
        int currentValueIndex = 0;
        List<String> itemList = new ArrayList<>();
        // sectors actually shown, in dialog order
        final List<SearchParam> sectorChoices = new ArrayList<>();
        if (type == TYPE_SECTOR) {
            title = "Sectors";
            ArrayList<String> allowedSectorIds = new ArrayList<>();
            Utils.logger("loadSectorBasedOnDept: " + Utils.loadSectorBasedOnDept(myContext));
            // An empty department list means no restriction, and every sector is offered.
            if (!Utils.loadSectorBasedOnDept(myContext).isEmpty()) {
                allowedSectorIds = new ArrayList<>(Arrays.asList(Utils.loadSectorBasedOnDept(myContext).split(",")));
            }
            for (SearchParam sector : sectorParams) {
                if (allowedSectorIds.size() > 0) {
                    if (allowedSectorIds.contains(sector.getId())) {
                        itemList.add(sector.getName());
                        sectorChoices.add(sector);
                    }
                } else {
                    itemList.add(sector.getName());
                    sectorChoices.add(sector);
                }
            }
            // indexOf gives -1 when no sector is selected or the selected one is filtered out, so
            // the dialog opens with nothing preselected.
            currentValueIndex = sectorChoices.indexOf(selectedSector);
        } else if (type == TYPE_SUB_SECTOR) {
            title = "Sub Sectors";
            for (SearchParam sector : subSectorParams) {
                itemList.add(sector.getName());
            }
            currentValueIndex = subSectorParams.indexOf(selectedSubSector);
        } else if (type == TYPE_SERVICE) {
            title = "Services";
            // Services come only from a selected sub sector, so an empty list means none was
            // picked yet.
            if (serviceParams.size() < 1) {
                Utils.toaster(myContext, "Please select a sub sector");
                return;
            }
            for (SearchParam service : serviceParams) {
                itemList.add(service.getName());
            }
            currentValueIndex = serviceParams.indexOf(selectedService);
        } else if (type == TYPE_DATE) {
            title = "Date";
            for (SearchParam date : dateParams) {
                itemList.add(date.getName());
            }
            currentValueIndex = dateParams.indexOf(selectedDate);
        } else if (type == TYPE_JURISDICTION) {
            title = "Jurisdiction";
            for (SearchParam jurisdiction : jurisdictionParams) {
                itemList.add(jurisdiction.getName());
            }
            currentValueIndex = jurisdictionParams.indexOf(selectedJurisdiction);
        }
        new MaterialDialog.Builder(myContext)
                .title(title)
                .items(itemList)
                .negativeText(android.R.string.cancel)
                .itemsCallbackSingleChoice(
                        currentValueIndex,
                        new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                if (type == TYPE_SECTOR) {
                                    // Sub sector and service depend on the sector, so both are
                                    // cleared in memory and in storage before the new sub sectors
                                    // load. getSubSectors(true) then opens the sub sector dialog
                                    // next.
                                    selectedSector = sectorChoices.get(which);
                                    Utils.saveSectorId(myContext, selectedSector.getId());
                                    selectedSubSector = null;
                                    Utils.saveSubSectorId(myContext, "");
                                    selectedService = null;
                                    Utils.saveService(myContext, "");
                                    getSubSectors(true);
                                } else if (type == TYPE_SUB_SECTOR) {
                                    selectedSubSector = subSectorParams.get(which);
                                    Utils.saveSubSectorId(myContext, selectedSubSector.getId());
                                    selectedService = null;
                                    Utils.saveService(myContext, "");
                                    getServices(true);
                                } else if (type == TYPE_SERVICE) {
                                    selectedService = serviceParams.get(which);
                                    Utils.saveService(myContext, selectedService.getId());
                                } else if (type == TYPE_DATE) {
                                    selectedDate = dateParams.get(which);
                                } else if (type == TYPE_JURISDICTION) {
                                    selectedJurisdiction = jurisdictionParams.get(which);
                                }
                                // Runs for every kind of choice, including a sector change that
                                // has just cleared sub sector and service, so the report request
                                // goes out with those filters empty.
                                getReports();
                                updateUi();
                                return true;
                            }
                        })
                .show();
    }

    /**
     * Returns an empty object when the cached text does not parse as a JSON object. Every list
     * below is read from this one cached response.
     */
    private JSONObject getParamOptions() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(Utils.loadJSONObject(myContext, "getAllSearchParametersAdvance/v2/searchparams"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    private void getSectors() {
        JSONObject jsonObject = getParamOptions();
        sectorParams.clear();
        JSONArray sectorArray = jsonObject.optJSONArray("scheme");
        if (sectorArray != null) {
            for (int i = 0; i < sectorArray.length(); i++) {
                JSONObject sectorObject = sectorArray.optJSONObject(i);
                SearchParam sector = new SearchParam(sectorObject.optString("scheme_ID"), sectorObject.optString("scheme_title"));
                sector.setJsonObject(sectorObject.toString());
                sectorParams.add(sector);
            }

            if (sectorParams.size() > 0) {
                // Restores the previously stored sector, which in turn restores the stored sub
                // sector and service.
                selectedSector = getSearchParamById(sectorParams, Utils.loadSectorId(myContext));
                if (selectedSector != null) {
                    getSubSectors(false);
                }
            }
        }
        updateUi();
    }

    /**
     * Requires selectedSector to be non-null. The list is rebuilt from that sector's JSON, and the
     * stored sub sector id is matched against it.
     */
    private void getSubSectors(boolean showListDialog) {
        sectors.clear();
        subSectorParams.clear();
        JSONArray sectorArray = selectedSector.getJsonObject().optJSONArray("reporting_parameters");
        for (int i = 0; sectorArray != null && i < sectorArray.length(); i++) {
            JSONObject jsonObject = sectorArray.optJSONObject(i);
            Gson gson = new GsonBuilder().serializeNulls().create();
            Type sectorType = new TypeToken<Sector>() {
            }.getType();
            Sector sector = gson.fromJson(jsonObject.toString(), sectorType);
            sector.setJsonObject(jsonObject.toString());
            sectors.add(sector);

            SearchParam subSector = new SearchParam(sector.getId(), sector.getName());
            subSector.setJsonObject(jsonObject.toString());
            subSectorParams.add(subSector);
        }

        if (subSectorParams.size() > 0) {
            selectedSubSector = getSearchParamById(subSectorParams, Utils.loadSubSectorId(myContext));
            // Services are only loaded when the stored sub sector id still exists under the
            // current sector.
            if (selectedSubSector != null) {
                getServices(false);
            }
            if (showListDialog) {
                showListDialog(TYPE_SUB_SECTOR);
            }
        }
        updateUi();
    }

    /**
     * Requires selectedSubSector to be non-null.
     */
    private void getServices(boolean showListDialog) {
        serviceParams.clear();
        JSONArray servicesArray = selectedSubSector.getJsonObject().optJSONArray("project_inspection_status");
        if (servicesArray != null) {
            for (int i = 0; i < servicesArray.length(); i++) {
                JSONObject jsonObject = servicesArray.optJSONObject(i);
                // The status name is used as both id and name, so the value stored with
                // saveService is the name itself.
                SearchParam service = new SearchParam(jsonObject.optString("project_inspection_status_name"), jsonObject.optString("project_inspection_status_name"));
                serviceParams.add(service);
            }
        }
        if (serviceParams.size() > 0) {
            selectedService = getSearchParamById(serviceParams, Utils.loadService(myContext));
            if (showListDialog) {
                showListDialog(TYPE_SERVICE);
            }
        }
        updateUi();
    }

    private void getCacheFormOptions() {
        // A cache with no options, such as "{}" or text that is not JSON, counts as no cache. The
        // handler gets the same key getParamOptions reads, and the jurisdictions (read from the
        // unfilled cache in onCreate) and initCharts load only after the response.
        if (getParamOptions().length() == 0) {
            RESTClient.get(myContext, "getAllSearchParametersAdvance/v2/searchparams", null, new MyJsonHttpResponseHandler(this.myContext, null, "getAllSearchParametersAdvance/v2/searchparams") {
                @Override
                protected void action(JSONObject jsonResponse) {
                    Utils.logger("searchParams cached");
                    getJurisdiction();
                    for (SearchParam jurisdiction : jurisdictionParams) {
                        ((ArrayAdapter<String>) jurisdictionSpinner.getAdapter()).add(jurisdiction.getName());
                    }
                    initCharts();
                    jurisdictionSpinner.setSelection(jurisdictionParams.indexOf(selectedJurisdiction));
                }
            });
        } else {
            initCharts();
        }
    }

    /**
     * Sectors and dates must load before getReports, which reads selectedDate and the stored
     * sector ids.
     */
    private void initCharts() {
        getSectors();
        getDate();
        getReports();
    }

    private void getDate() {
        dateParams = getSearchParams("TimeFilter", "id", "name");
        // Always starts at the first time filter, and no stored date is restored.
        if (dateParams.size() > 0) {
            selectedDate = dateParams.get(0);
        }
        updateUi();
    }

    /**
     * A stored jurisdiction id that is no longer listed falls back to the first entry, so a
     * non-empty list always leaves a jurisdiction selected.
     */
    private void getJurisdiction() {
        jurisdictionParams = getSearchParams("category", "cat_ID", "cat_name");
        if (jurisdictionParams.size() > 0) {
            selectedJurisdiction = getSearchParamById(jurisdictionParams, Utils.loadJurisdictionId(myContext));
            if (selectedJurisdiction == null) {
                selectedJurisdiction = jurisdictionParams.get(0);
            }
        }
        updateUi();
    }

    private ArrayList<SearchParam> getSearchParams(String arrayName, String jsonId, String jsonName) {
        JSONObject jsonObject = getParamOptions();
        ArrayList<SearchParam> searchParams = new ArrayList<>();
        JSONArray searchParamArray = jsonObject.optJSONArray(arrayName);
        if (searchParamArray != null) {
            for (int i = 0; i < searchParamArray.length(); i++) {
                JSONObject paramObject = searchParamArray.optJSONObject(i);
                SearchParam searchParam = new SearchParam(paramObject.optString(jsonId), paramObject.optString(jsonName));
                searchParam.setJsonObject(paramObject.toString());
                searchParams.add(searchParam);
            }
        }
        return searchParams;
    }

    private void getReports() {
        getGraphs();
    }

    /**
     * Every field falls back to a "SELECT ..." placeholder while it is null, so this is safe to
     * call before any data has loaded.
     */
    private void updateUi() {
        if (selectedSector != null)
            sectorButton.setText(selectedSector.getName().toUpperCase());
        else
            sectorButton.setText("SELECT SECTOR");

        if (selectedSubSector != null)
            subSectorButton.setText(selectedSubSector.getName().toUpperCase());
        else
            subSectorButton.setText("SELECT SUB SECTOR");

        if (selectedService != null)
            serviceButton.setText(selectedService.getName().toUpperCase());
        else
            serviceButton.setText("SELECT SERVICE");

        if (selectedDate != null)
            dateButton.setText(selectedDate.getName().toUpperCase());
        else
            dateButton.setText("SELECT DATE");

        if (selectedJurisdiction != null)
            jurisdictionButton.setText(selectedJurisdiction.getName().toUpperCase());
        else
            jurisdictionButton.setText("SELECT JURISDICTION");
    }

    private void getGraphs() {
        // Sector, sub sector and service are read from storage while jurisdiction and duration
        // come from the fields. Both sources must be kept in step, and selectedJurisdiction and
        // selectedDate must be non-null here.
        RequestParams requestParams = new RequestParams("mobilenumber", Utils.loadMobileNumber(myContext));
        requestParams.add("status", "complete");
        requestParams.add("scheme", Utils.loadSectorId(myContext));
        requestParams.add("sector", Utils.loadSubSectorId(myContext));
        requestParams.add("project_inspection_status_name", Utils.loadService(myContext));
        requestParams.add("jurisdiction", selectedJurisdiction.getId());
        requestParams.add("duration", selectedDate.getId());

        // The handler gets the endpoint with the query appended, so it differs for every filter
        // combination.
        String endPoint = "graphs/v2/byservice?" + requestParams.toString();
        RESTClient.post(myContext, "graphs/v2/byservice", requestParams, new MyJsonHttpResponseHandler(myContext, null, endPoint) {
            @Override
            protected void action(JSONObject jsonObject) {
                // Both lists are rebuilt from scratch on every response, so old charts never mix
                // with new ones. populateViewPager(0) leaves only the event page, which is what
                // stays when the response has no "charts" array.
                graphItems.clear();
                populateViewPager(0);
                JSONArray chartArray = jsonObject.optJSONArray("charts");
                if (chartArray != null) {
                    for (int i = 0; i < chartArray.length(); i++) {
                        JSONObject chartObj = chartArray.optJSONObject(i);
                        if (chartObj != null) {
                            String graphTitle = chartObj.optString("GraphTitle");
                            JSONArray graphArray = chartObj.optJSONArray("graphdata");
                            if (graphArray != null) {
                                ArrayList<PieEntry> entries = new ArrayList<>();
                                for (int j = 0; j < graphArray.length(); j++) {
                                    JSONObject graphObj = graphArray.optJSONObject(j);
                                    if (graphObj != null) {
                                        // A missing "y" gives 0. The slice label carries the
                                        // value, e.g. name "Done" with y 12 gives a slice of 12
                                        // labelled "Done: 12".
                                        int value = graphObj.optInt("y");
                                        entries.add(new PieEntry(value, graphObj.optString("name") + ": " + value));
                                    }
                                }
                                graphItems.add(new GraphItem(entries, graphTitle));
                            }
                        }
                    }
                    // Clears the pager again and adds one chart page per parsed chart, so page i
                    // and graphItems index i refer to the same chart; an element that is null or
                    // lacks its data array gets no page.
                    populateViewPager(graphItems.size());
                    // Page 0 is filled here because onPageSelected does not fire for the page
                    // already showing.
                    if (graphItems.size() > 0) {
                        GraphItem graphItem = graphItems.get(0);
                        if (adapter.getItem(0) instanceof ChartFragment) {
                            ChartFragment chartFragment = (ChartFragment) adapter.getItem(0);
                            chartFragment.setChartData(graphItem.pieEntries, graphItem.title);
                        }
                    }
                }
            }
        });
    }

    /**
     * Title and slices for one chart page. Its index in graphItems equals its page index in the
     * pager.
     */
    public class GraphItem {
        public ArrayList<PieEntry> pieEntries;
        public String title;

        public GraphItem(ArrayList<PieEntry> pieEntries, String title) {
            this.pieEntries = pieEntries;
            this.title = title;
        }
    }
}
