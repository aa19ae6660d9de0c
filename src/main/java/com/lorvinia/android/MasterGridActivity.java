/*
 * Shows a two-column grid of counts in one of two modes, chosen by the "type" extra. In "report"
 * mode it fills a jurisdiction spinner and two date fields, posts the selection to
 * generateReport/v2/User, and turns each key of the reply into a tile whose text icon is the
 * value. In "user_report" mode it reads a user JSON from the intent, shows that user's details,
 * builds tiles from its "_total_count" keys, and may show an approve button. Tapping a tile opens
 * MasterActivity with a list endpoint filtered by the tile's post type, plus either the selected
 * dates and jurisdiction or the user's author id.
 */
package com.lorvinia.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lorvinia.android.adapter.GenericGridAdapter;
import com.lorvinia.android.custom.MyActivity;
import com.lorvinia.android.custom.MyJsonHttpResponseHandler;
import com.lorvinia.android.custom.MyRecyclerView;
import com.lorvinia.android.helper.RESTClient;
import com.lorvinia.android.helper.Utils;
import com.lorvinia.android.model.Generic;
import com.lorvinia.android.model.Menu;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.loopj.android.http.RequestParams;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MasterGridActivity extends MyActivity implements DatePickerDialog.OnDateSetListener {

    ArrayList<Generic> genericList = new ArrayList<>();
    GenericGridAdapter adapter;

    String type;

    /**
     * Parallel to jurisdictionIdList: the name at index i belongs to the id at index i, and the
     * spinner position indexes both.
     */
    ArrayList<String> jurisdictionList = new ArrayList<>();
    ArrayList<String> jurisdictionIdList = new ArrayList<>();

    MaterialSpinner blockSpinner;
    MaterialEditText startdateEditText;
    MaterialEditText enddateEditText;

    DatePickerDialog startDatePicker, endDatePicker;
    /**
     * 1 means the start picker, 2 the end picker. Both dialogs share one listener, so onDateSet
     * uses this to pick the field to fill.
     */
    int currentDatePicker;

    /**
     * The jurisdiction id sent to the server and placed into tile links. It changes as soon as the
     * spinner selection changes.
     */
    String selectedPanchayatId;
    /**
     * The start and end dates in the form produced by Utils' YMD helpers. They are set at startup
     * and replaced only when onGenerate passes validation.
     */
    String selectedStartDate;
    String selectedEndDate;
    /**
     * Taken from the intent JSON. It is the author filter for tile links and the post_id sent by
     * onApprove.
     */
    String authorId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any type other than "report" or "user_report" leaves the grid empty and makes taps do
        // nothing.
        type = getIntent().getStringExtra("type");

        MyRecyclerView list = findViewById(R.id.master_grid_list);
        list.setEmptyView(findViewById(R.id.master_grid_list_emptylist));
        list.setLayoutManager(new GridLayoutManager(myContext, 2));
        list.setItemAnimator(new DefaultItemAnimator());
        adapter = new GenericGridAdapter(myContext, genericList);
        adapter.setCallback(new GenericGridAdapter.Callback() {
            @Override
            public void onItemClicked(int position) {

                if (type.equalsIgnoreCase("report")) {
                    Generic item = genericList.get(position);

                    // The tile's desc holds the reply key without its "_count" suffix, and it
                    // becomes post_type. The dates and jurisdiction are read at tap time, not at
                    // the time of the last fetch.
                    String queryStr = "&post_type=" + item.getDesc() +
                            "&start_date=" + selectedStartDate +
                            "&end_date=" + selectedEndDate +
                            "&jurisdiction=" + selectedPanchayatId;

                    Intent intent = new Intent(myContext, MasterActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("type", "Dynamic");

                    intent.putExtra("menu", new Menu(Utils.beautifyString(item.getDesc()), "faw-edit",
                            "listInfo/v2/all?mobilenumber=" +Utils.loadMobileNumber(myContext) + queryStr, item.getDesc()));
                    startActivity(intent);

                } else if (type.equalsIgnoreCase("user_report")) {
                    Generic item = genericList.get(position);

                    // In this mode the link filters only by post type and author, with no dates or
                    // jurisdiction.
                    String queryStr = "&post_type=" + item.getDesc() +
                            "&author=" + authorId;

                    Intent intent = new Intent(myContext, MasterActivity.class);
                    intent.putExtra("type", "Dynamic");
                    intent.putExtra("menu", new Menu(Utils.beautifyString(item.getDesc()), "faw-edit",
                            "listInfo/v2/all?mobilenumber=" +Utils.loadMobileNumber(myContext) + queryStr, item.getDesc()));
                    startActivity(intent);
                }
            }
        });
        list.setAdapter(adapter);

        if (type.equalsIgnoreCase("user_report")) {
            prepareForUserReport();

        } else if (type.equalsIgnoreCase("report")) {
            prepareForReport();
        }
    }

    @Override
    protected boolean hideToolbar() {
        return false;
    }

    @Override
    public void onPermissionsGranted(int requestCode) {

    }

    @Override
    protected String getToolbarTitle() {
        return "Report";
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_master_grid;
    }

    private void prepareForReport() {
        findViewById(R.id.master_grid_filter_layout).setVisibility(View.VISIBLE);

        String jurisdictions = Utils.loadUserJurisdiction(myContext);
        String jurisdictionIds = Utils.loadUserJurisdictionId(myContext);

        // The loop runs over the names and indexes the ids with the same i. So the stored id list
        // needs at least as many comma-separated entries as the name list, or the lookup throws.
        // An empty stored string splits into one blank entry.
        String[] jurisdictionArr = jurisdictions.split(",");
        String[] jurisdictionIdArr = jurisdictionIds.split(",");

        for (int i=0; i< jurisdictionArr.length; i++) {

            jurisdictionList.add(jurisdictionArr[i]);
            jurisdictionIdList.add(jurisdictionIdArr[i]);
        }

        String childJurisdictions = Utils.loadUserChildJurisdiction(myContext);
        // Child jurisdictions are appended after the user's own, so the spinner lists the user's
        // own first and index 0 is the default.
        if (!childJurisdictions.isEmpty()) {
            String childJurisdictionIds = Utils.loadUserChildJurisdictionId(myContext);

            String[] childJurisdictionArr = childJurisdictions.split(",");
            String[] childJurisdictionIdArr = childJurisdictionIds.split(",");

            for (int i=0; i< childJurisdictionArr.length; i++) {

                jurisdictionList.add(childJurisdictionArr[i]);
                jurisdictionIdList.add(childJurisdictionIdArr[i]);
            }
        }

        blockSpinner = findViewById(R.id.master_grid_block_spinner);
        blockSpinner.setItems(jurisdictionList);
        blockSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, Object item) {
                // Ids chosen from the spinner are trimmed of surrounding spaces left by the comma
                // split.
                selectedPanchayatId = jurisdictionIdList.get(position).trim();
            }
        });

        // The defaults are the first jurisdiction and the range from seven days ago to today, and
        // the first report is fetched with them before the pickers are built.
        selectedPanchayatId = jurisdictionIdList.get(0);
        selectedStartDate = Utils.getYMDDateString(getLast7Date());
        selectedEndDate = Utils.getYMDDateString(new Date());

        getReport();

        Calendar weekAgo = Calendar.getInstance();
        weekAgo.add(Calendar.DAY_OF_YEAR, -7);

        Calendar today = Calendar.getInstance();

        // Calendar months are zero-based, which is the form the picker takes, so no adjustment is
        // needed here.
        startDatePicker = DatePickerDialog.newInstance(this, weekAgo.get(Calendar.YEAR), weekAgo.get(Calendar.MONTH), weekAgo.get(Calendar.DAY_OF_MONTH));
        // Keeps each dialog open when the activity pauses instead of dismissing it.
        startDatePicker.dismissOnPause(false);
        endDatePicker = DatePickerDialog.newInstance(this, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        endDatePicker.dismissOnPause(false);

        startdateEditText = findViewById(R.id.form_leave_start_date);
        startdateEditText.setText(Utils.getDMYDateString(getLast7Date()));
        startdateEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The picker opens on finger lift. Returning false still lets the edit text handle
                // the touch itself.
                if  (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    currentDatePicker = 1;
                    startDatePicker.show(getFragmentManager(), "DatePickerDialog");
                }
                return false;
            }
        });

        enddateEditText = findViewById(R.id.form_leave_end_date);
        enddateEditText.setText(Utils.getDMYDateString(new Date()));
        enddateEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if  (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    currentDatePicker = 2;
                    endDatePicker.show(getFragmentManager(), "DatePickerDialog");
                }
                return false;
            }
        });
    }

    private void prepareForUserReport() {

        try {
            JSONObject jsonObject = new JSONObject(getIntent().getStringExtra("jsonObject"));
            // optString never returns null, so the button appears for an approver whenever
            // "verified" is anything but "1", including when it is missing.
            String verified = jsonObject.optString("verified");
            if (Utils.loadIsApprover(myContext) && verified != null && !verified.equalsIgnoreCase("1")) {
                findViewById(R.id.master_grid_approve_button).setVisibility(View.VISIBLE);
            }
            
            findViewById(R.id.master_grid_user).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.master_grid_user)).setText(jsonObject.optString("user_name") + "\n" +
            jsonObject.optString("user_designation") + "\n" + jsonObject.optString("user_location"));

            authorId = jsonObject.optString("author_id");

            Iterator<String> keys = jsonObject.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                String val = jsonObject.optString(key);
                // Only "_total_count" keys make tiles, and attendance ones are skipped. Example:
                // "event_total_count" with value 12 gives desc "event" and text icon "12".
                if (key.contains("_total_count") && !key.contains("attendance")) {
                    key = key.replaceAll("_total_count", "");
                    Generic gen = new Generic(Utils.beautifyString(key));
                    gen.setTextIcon(val);
                    gen.setDesc(key);
                    genericList.add(gen);
                }
            }
            // Tiles follow the key order of the JSONObject iterator, which is not guaranteed to
            // match the order in the source text.
            adapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Today minus seven calendar days, keeping the current time of day.
     */
    private Date getLast7Date() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date()); // Now use today date.
        c.add(Calendar.DAY_OF_YEAR, -7);
        return c.getTime();
    }

    private void getReport() {
        RequestParams params = new RequestParams();
        params.add("mobilenumber", Utils.loadMobileNumber(myContext));
        params.add("start_date", selectedStartDate);
        params.add("end_date", selectedEndDate);
        params.add("jurisdiction", selectedPanchayatId);
        Utils.logger(params.toString());

        // The list is cleared only on success, so old tiles stay during the request and after a
        // failure.
        RESTClient.post(this, "generateReport/v2/User", params, new MyJsonHttpResponseHandler(this, getProgressDialog()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utils.logger(response.toString());
                genericList.clear();
                Iterator<String> keys = response.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    String val = response.optString(key);
                    // Every key becomes a tile, and "_count" is stripped wherever it appears:
                    // "event_count" becomes "event", and "x_total_count" becomes "x_total". Keys
                    // without it are kept as they are.
                    if (key.contains("_count")) {
                        key = key.replaceAll("_count", "");
                        
                    }
                    Generic gen = new Generic(Utils.beautifyString(key));
                    gen.setTextIcon(val);
                    gen.setDesc(key);
                    genericList.add(gen);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
        // The month is shifted to one-based and nothing is zero-padded. Day 5 with monthOfYear 2
        // writes "5/3/" followed by the year.
        String date = dayOfMonth + "/" + (monthOfYear+1) + "/" + year;
        if (currentDatePicker == 1) {
            startdateEditText.setText(date);
        } else if (currentDatePicker == 2) {
            enddateEditText.setText(date);
        }
    }

    /**
     * Returns true only when both fields are filled and the end is not before the start. Equal
     * dates give a difference of 0 and pass, while an end one day before the start gives -1 and
     * fails. Unparseable text throws a ParseException to the caller.
     */
    private boolean isSelectedDatesValid() throws ParseException {
        boolean areDatesValid = false;

        SimpleDateFormat myFormat = new SimpleDateFormat("dd/MM/yyyy");

        String startDateStr = startdateEditText.getText().toString();
        String endDateStr = enddateEditText.getText().toString();

        if (startDateStr.isEmpty() || endDateStr.isEmpty()) {
            areDatesValid = false;
        } else {
            Date startDate = myFormat.parse(startDateStr);
            Date endDate = myFormat.parse(endDateStr);
            long diff = endDate.getTime() - startDate.getTime();

            long diffDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
            if (diffDays >= 0) {
                areDatesValid = true;
            }
        }

        return areDatesValid;
    }

    /**
     * The stored dates change only after validation passes, so a rejected attempt leaves the
     * previous dates in place for tile links. The spinner's jurisdiction id has already been
     * applied either way.
     */
    public void onGenerate(View view) {
        try {
            boolean validDates = isSelectedDatesValid();
            if (!validDates) {
                showMessage("Start Date must be less than or equal to End Date");
                return;
            }
            // The edit texts hold day/month/year text, which is converted here to the form the
            // server request uses.
            selectedStartDate = Utils.getDMYToYMDDateString(startdateEditText.getText().toString());
            selectedEndDate = Utils.getDMYToYMDDateString(enddateEditText.getText().toString());

            getReport();

        } catch (ParseException e) {
            e.printStackTrace();
            showMessage("Dates must be in dd/mm/yyyy format");
        }
    }

    /**
     * Marks the viewed user as verified by posting author_id as post_id, with post_type "user" and
     * verified "1". On success the tapped view is hidden, so the same approval cannot be sent
     * twice from this screen.
     */
    public void onApprove(final View view) {
        RequestParams params = new RequestParams();
        params.add("mobilenumber", Utils.loadMobileNumber(myContext));
        params.add("post_id", authorId);
        params.add("post_type", "user");
        params.add("verified", "1");

        RESTClient.post(this, "listInfo/v2/all", params,
                new MyJsonHttpResponseHandler(myContext, getProgressDialog()) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            JSONObject jsonObject) {
                        Utils.logger(jsonObject.toString());
                        Utils.toaster(myContext, "Approved");
                        view.setVisibility(View.GONE);
                    }
                });
    }
}
