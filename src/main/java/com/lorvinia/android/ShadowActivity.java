/*
 * Guards a screen that asks whether the user is in a shadow zone, then routes to the inspection
 * form. onCreate first checks three stored selections; if any is empty, a dialog's OK returns to
 * the dashboard and cancelling it closes the screen. It then builds a village picker from the
 * cached search parameters, keeping filteredCategoryParams and the spinner labels in the same
 * order so a spinner position indexes the list directly. A "yes" answer reveals the picker.
 * Continue then posts the chosen category and opens DynamicFormActivity with it, while any other
 * answer opens the form at once without one.
 */
package com.lorvinia.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorvinia.android.custom.MyActivity;
import com.lorvinia.android.custom.MyJsonHttpResponseHandler;
import com.lorvinia.android.helper.RESTClient;
import com.lorvinia.android.helper.Utils;
import com.lorvinia.android.model.SearchParam;
import com.loopj.android.http.RequestParams;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShadowActivity extends MyActivity {

    /**
     * Index-aligned with the spinner labels: entry 0 is the placeholder with id "***", followed by
     * each matching category in cache order; the whole list, placeholder included, is sent to the
     * form.
     */
    ArrayList<SearchParam> filteredCategoryParams;
    /**
     * Starts as entry 0 at the end of onCreate and changes only through the spinner listener, so
     * getNearbyProject can refuse the placeholder by its id.
     */
    SearchParam selectedCategory;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_shadow;
    }

    @Override
    protected boolean hideToolbar() {
        return false;
    }

    @Override
    protected String getToolbarTitle() {
        return "Alert";
    }

    @Override
    public void onPermissionsGranted(int requestCode) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the first empty value is reported, checked in the order sector, sub sector,
        // service; for example an empty sub sector gives "Please select sub sector" even if
        // service is also empty.
        String emptyFields = null;
        if(Utils.loadSectorId(myContext).isEmpty()) emptyFields = "Please select sector";
        else if(Utils.loadSubSectorId(myContext).isEmpty()) emptyFields = "Please select sub sector";
        else if(Utils.loadService(myContext).isEmpty()) emptyFields = "Please select service";

        // Setup below still runs while the dialog is open; the screen leaves when OK is pressed
        // (to the dashboard) or the dialog is dismissed (back where it came from).
        if(emptyFields != null){

            new MaterialDialog.Builder(myContext)
                    .content(emptyFields+". You will taken back to the dashboard page.")
                    .positiveText(android.R.string.ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            Intent intent = new Intent(myContext, DashboardActivity.class);
                            // CLEAR_TOP removes any activities above an existing dashboard
                            // instance, and finish() then ends this screen too.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    })
                    .cancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .cancelable(true)
                    .show();
        }

        // The picker, its label and Continue stay hidden until onShadowZone receives a "yes"
        // answer.
        hideVillageLayout();

        ArrayList<SearchParam> categories = getSearchParams("category", "cat_ID", "cat_name");

        filteredCategoryParams = new ArrayList<>();
        ArrayList<String> spinnerItems = new ArrayList<>();
        // "***" marks the placeholder so a real category id can be told apart from "no choice
        // yet".
        filteredCategoryParams.add(new SearchParam("***","Enter village"));
        spinnerItems.add("Enter village");
        for(SearchParam searchParam : categories){
            // Case-insensitive substring match: a name like "Village Office" is kept, a name
            // without "village" anywhere is dropped.
            if(searchParam.getName().toLowerCase().contains("village")){
                filteredCategoryParams.add(searchParam);
                spinnerItems.add(searchParam.getName());
            }
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(myContext, android.R.layout.simple_list_item_1, spinnerItems);
        SearchableSpinner villageSelector = findViewById(R.id.shadow_village);
        villageSelector.setAdapter(spinnerAdapter);
        villageSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Works because the adapter's labels are in the same order as
                // filteredCategoryParams.
                selectedCategory = filteredCategoryParams.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Default until the user picks, so Continue without a choice hits the placeholder check.
        selectedCategory = filteredCategoryParams.get(0);
    }

    /**
     * The clicked view's tag decides the path: "yes" in any letter case reveals the picker, any
     * other tag opens the form as not in a shadow zone.
     */
    public void onShadowZone(View view) {

        if(view.getTag().toString().equalsIgnoreCase("yes")){

            hideConfirmLayout();
            showVillageLayout();

            TextView title = findViewById(R.id.shadow_title);
            title.setText("Please select a village to download");
        }
        else{
            toDynamicForm(null);
        }
    }

    public void onContinue(View view) {
        getNearbyProject();
    }

    private void getNearbyProject() {

        // The placeholder is still selected, so nothing is sent.
        if(selectedCategory.getId().equals("***")){
            Utils.toaster(myContext, "Please select a village");
            return;
        }

        // department_id and status are sent empty; only the category and the mobile number carry
        // values.
        RequestParams params = new RequestParams();
        params.add("category_id", selectedCategory.getId());
        params.add("department_id", "");
        params.add("status", "");
        params.add("mobilenumber", Utils.loadMobileNumber(myContext));

        Utils.logger(params.toString());
        // This string is built only to be handed to the response handler; the request itself posts
        // params to the bare path.
        String url = "projectByCatDeptStatus/v2/projects?" + params.toString();

        RESTClient.post(this, "projectByCatDeptStatus/v2/projects", params, new MyJsonHttpResponseHandler(myContext, getProgressDialog(), url) {
            @Override
            protected void action(JSONObject jsonObject) {

                // The response body is not read; reaching action is what lets the form open with
                // the chosen category id.
                toDynamicForm(selectedCategory.getId());

            }
        });
    }

    /**
     * A null village means not in a shadow zone and sends only the flag; otherwise the id and the
     * full filtered list travel with it.
     */
    private void toDynamicForm(String village) {
        Intent intent = new Intent(myContext, DynamicFormActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", "inspection");
        if(village != null) {
            intent.putExtra("shadow_zone", true);
            intent.putExtra("selected_category", village);
            intent.putExtra("categories", filteredCategoryParams);
        }
        else intent.putExtra("shadow_zone", false);
        startActivity(intent);
        finish();
    }

    private void hideVillageLayout(){
        findViewById(R.id.shadow_village_label).setVisibility(View.GONE);
        findViewById(R.id.shadow_village).setVisibility(View.GONE);
        findViewById(R.id.shadow_continue).setVisibility(View.GONE);
    }

    private void showVillageLayout(){
        findViewById(R.id.shadow_village_label).setVisibility(View.VISIBLE);
        findViewById(R.id.shadow_village).setVisibility(View.VISIBLE);
        findViewById(R.id.shadow_continue).setVisibility(View.VISIBLE);
    }

    private void hideConfirmLayout() {
        findViewById(R.id.shadow_confirm_layout).setVisibility(View.GONE);
    }

    private void showConfirmLayout() {
        findViewById(R.id.shadow_confirm_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Parses the cached search-parameter JSON stored under the endpoint path; returns null when it
     * cannot be parsed, which getSearchParams turns into an empty list.
     */
    private JSONObject getParamOptions(){

        JSONObject options;
        try {
            options = new JSONObject(Utils.loadJSONObject(myContext, "getAllSearchParametersAdvance/v2/searchparams"));
        } catch (JSONException e) {
            e.printStackTrace();
            options = null;
        }
        return options;
    }

    /**
     * arrayKey names the array, idKey the id field and nameKey the name field. A missing array
     * gives an empty list, and optString turns missing fields into "".
     */
    private ArrayList<SearchParam> getSearchParams(String arrayKey, String idKey, String nameKey){
        JSONObject options = getParamOptions();

        ArrayList<SearchParam> searchParams = new ArrayList<>();

        // options is null when the cached parameters could not be parsed
        JSONArray jsonArray = options != null ? options.optJSONArray(arrayKey) : null;
        if(jsonArray != null){
            for(int i=0; i<jsonArray.length(); i++){
                JSONObject item = jsonArray.optJSONObject(i);
                SearchParam param = new SearchParam(item.optString(idKey), item.optString(nameKey));
                searchParams.add(param);
            }
        }
        return searchParams;
    }
}
