/*
 * Runs one step of a three-step chooser, with the step named by the type extra: scheme, then
 * sector, then inspection_status. Each step's options are read from the cached
 * getAllSearchParametersAdvance search parameters, which are fetched first if the cache is empty,
 * and are narrowed by choices saved in earlier steps. Tapping a row marks it and reveals the
 * button. The button saves the choice through Utils, starts the next step (or DashboardActivity
 * after the last one) with CLEAR_TOP, and finishes this screen.
 */
package com.lorvinia.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.Button;

import com.lorvinia.android.adapter.ListAdapter;
import com.lorvinia.android.custom.MyActivity;
import com.lorvinia.android.custom.MyJsonHttpResponseHandler;
import com.lorvinia.android.custom.MyRecyclerView;
import com.lorvinia.android.helper.RESTClient;
import com.lorvinia.android.helper.Utils;
import com.lorvinia.android.model.Generic;
import com.lorvinia.android.model.SearchParam;
import com.lorvinia.android.model.Sector;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListActivity extends MyActivity {

    ArrayList<SearchParam> searchParams = new ArrayList<>();
    ArrayList<Generic> genericList = new ArrayList<>();
    ListAdapter adapter;
    /**
     * -1 means no row is selected yet.
     */
    int selectedIndex = -1;
    Button button;
    /**
     * type is the step name from the intent; selectedItem is the value the button saves.
     */
    String type, selectedItem;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_list;
    }

    @Override
    protected String getToolbarTitle() {
        // type is assigned only here, so the button handler and init depend on this having run
        // first.
        type = getIntent().getStringExtra("type");
        return "Select " + Utils.beautifyString(type);
    }

    @Override
    protected boolean hideToolbar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the up and home arrows on the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        button = findViewById(R.id.list_button);
        // Stays hidden until a row is tapped, so it is never pressed before selectedItem is set.
        button.setVisibility(View.GONE);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each step stores its choice before moving on, and the next step reads it back
                // with loadSectorId or loadSubSectorId to filter its options. A type that matches
                // no branch still finishes the screen.
                if (type.equalsIgnoreCase("scheme")) {
                    Utils.saveSectorId(myContext, selectedItem);
                    Intent intent = new Intent(myContext, ListActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("type", "sector");
                    startActivity(intent);
                } else if (type.equalsIgnoreCase("sector")) {
                    Utils.saveSubSectorId(myContext, selectedItem);
                    Intent intent = new Intent(myContext, ListActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("type", "inspection_status");
                    startActivity(intent);
                } else if (type.equalsIgnoreCase("inspection_status")) {
                    Utils.saveService(myContext, selectedItem);
                    Intent intent = new Intent(myContext, DashboardActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                finish();
            }
        });

        MyRecyclerView recyclerView = findViewById(R.id.list_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, linearLayoutManager.getOrientation()));

        adapter = new ListAdapter(myContext, genericList);
        adapter.setCallback(new ListAdapter.Callback() {
            @Override
            public void onItemClicked(int index) {
                // Only one row is marked at a time: the previous mark is cleared before the new
                // one is set, then the whole list is redrawn.
                button.setVisibility(View.VISIBLE);
                if (selectedIndex != -1)
                    genericList.get(selectedIndex).setVerfied(false);
                genericList.get(index).setVerfied(true);
                selectedIndex = index;
                // This is the value the button saves for the next step.
                selectedItem = genericList.get(selectedIndex).getStatus();
                adapter.notifyDataSetChanged();
            }
        });
        recyclerView.setAdapter(adapter);

        getCacheFormOptions();
    }

    private void getCacheFormOptions() {
        // A cached value of {} (length 2) or anything shorter counts as nothing cached.
        String response = Utils.loadJSONObject(myContext, "getAllSearchParametersAdvance/v2/searchparams");
        // nothing cached yet: fetch the search parameters before building the list
        if (response.length() <= 2) {
            RESTClient.get(myContext, "getAllSearchParametersAdvance/v2/searchparams", null, new MyJsonHttpResponseHandler(myContext, getProgressDialog(), "getAllSearchParametersAdvance/v2/searchparams") {
                @Override
                protected void action(JSONObject response) {
                    Utils.logger("searchParams cached");
                    // init reads the parameters back from the cache, not from this response, so it
                    // relies on the handler having stored them under this endpoint's key.
                    init();
                }
            });
        } else {
            init();
        }
    }

    /**
     * Returns the cached search parameters, or null when the cached text is not valid JSON.
     */
    private JSONObject getParamOptions() {
        JSONObject paramObject = null;
        try {
            paramObject = new JSONObject(Utils.loadJSONObject(myContext, "getAllSearchParametersAdvance/v2/searchparams"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return paramObject;
    }

    /**
     * Chooses the loader from type; an unknown type leaves the list empty.
     */
    private void init() {
        if (type.equalsIgnoreCase("scheme"))
            getSchemes();
        else if (type.equalsIgnoreCase("sector"))
            getSectors();
        else if (type.equalsIgnoreCase("inspection_status"))
            getInspectionStatus();
    }

    /**
     * Lists every scheme, adding a SearchParam and a row for each in the same order. Each row has
     * the scheme title as its text and scheme_ID as its last Generic argument.
     */
    private void getSchemes() {
        JSONObject paramObject = getParamOptions();
        searchParams.clear();

        JSONArray schemeArray = paramObject.optJSONArray("scheme");
        if (schemeArray != null) {
            for (int i = 0; i < schemeArray.length(); i++) {
                JSONObject scheme = schemeArray.optJSONObject(i);
                SearchParam param = new SearchParam(scheme.optString("scheme_ID"), scheme.optString("scheme_title"));
                param.setJsonObject(scheme.toString());
                searchParams.add(param);
                genericList.add(new Generic(param.getName(), null, null, param.getId()));
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Finds the scheme whose scheme_ID equals the id saved by the scheme step and lists its
     * reporting_parameters. The loop stops at the first matching scheme, and no rows are added
     * when none match.
     */
    private void getSectors() {
        searchParams.clear();
        JSONObject paramObject = getParamOptions();
        JSONArray schemeArray = paramObject.optJSONArray("scheme");
        if (schemeArray != null) {
            for (int i = 0; i < schemeArray.length(); i++) {
                JSONObject schemeObject = schemeArray.optJSONObject(i);
                String schemeId = schemeObject.optString("scheme_ID");

                if (schemeId.equals(Utils.loadSectorId(myContext))) {
                    JSONArray sectorArray = schemeObject.optJSONArray("reporting_parameters");
                    if (sectorArray != null) {
                        for (int j = 0; j < sectorArray.length(); j++) {
                            JSONObject sectorObject = sectorArray.optJSONObject(j);
                            // Each entry is mapped to a Sector by Gson with serializeNulls set,
                            // and the Sector's name and id become the row.
                            Gson gson = new GsonBuilder().serializeNulls().create();
                            // The anonymous TypeToken subclass captures Sector as Gson's target
                            // type; this local also shadows the type field inside the loop.
                            Type type = new TypeToken<Sector>() {}.getType();
                            Sector sector = gson.fromJson(sectorObject.toString(), type);
                            sector.setJsonObject(sectorObject.toString());
                            searchParams.add(new SearchParam(sector.getId(), sector.getName()));
                            genericList.add(new Generic(sector.getName(), null, null, sector.getId()));
                        }
                    }
                    break;
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Narrows the data twice. It first picks the scheme saved by the scheme step, then the
     * reporting parameter whose sectorid equals the id saved by the sector step, and lists that
     * entry's project_inspection_status names. Each name serves as both id and label, so the value
     * saved at the last step is the status name itself.
     */
    private void getInspectionStatus() {
        searchParams.clear();
        JSONObject paramObject = getParamOptions();
        JSONArray schemeArray = paramObject.optJSONArray("scheme");
        if (schemeArray != null) {
            for (int i = 0; i < schemeArray.length(); i++) {
                JSONObject schemeObject = schemeArray.optJSONObject(i);
                String schemeId = schemeObject.optString("scheme_ID");

                if (schemeId.equals(Utils.loadSectorId(myContext))) {
                    JSONArray sectorArray = schemeObject.optJSONArray("reporting_parameters");
                    if (sectorArray != null) {
                        for (int j = 0; j < sectorArray.length(); j++) {
                            JSONObject sectorObject = sectorArray.optJSONObject(j);

                            if (!sectorObject.optString("sectorid").equals(Utils.loadSubSectorId(myContext)))
                                continue;

                            JSONArray inspectionArray = sectorObject.optJSONArray("project_inspection_status");
                            if (inspectionArray != null) {
                                for (int k = 0; k < inspectionArray.length(); k++) {
                                    String inspectionStatus = inspectionArray.optJSONObject(k).optString("project_inspection_status_name");
                                    searchParams.add(new SearchParam(inspectionStatus, inspectionStatus));
                                    genericList.add(new Generic(inspectionStatus, null, null, inspectionStatus));
                                }
                            }
                            // Only the first matching sector is used; later entries with the same
                            // sectorid are ignored.
                            break;
                        }
                    }
                    break;
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPermissionsGranted(int requestCode) {

    }
}
