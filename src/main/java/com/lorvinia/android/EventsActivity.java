/*
 * Shows a paged list of events and a form for posting a new one. The list merges two sources:
 * requests saved on the device whose parameters contain post_type=event, shown first as offline
 * entries, and pages fetched from listInfo/v2/all, appended as the user scrolls. The form takes a
 * title, a category picked from the cached search parameters and an optional image, and posts them
 * to the same endpoint. When the network is judged slow or the post fails, the request is saved
 * locally and the list is rebuilt so it shows up as an offline entry. genericList is the one list
 * the adapter draws, and both loaders add to it and then notify the adapter.
 */
package com.lorvinia.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvinia.android.adapter.EventAdapter;
import com.lorvinia.android.custom.EndlessRecyclerViewScrollListener;
import com.lorvinia.android.custom.MyActivity;
import com.lorvinia.android.custom.MyJsonHttpResponseHandler;
import com.lorvinia.android.custom.MyRecyclerView;
import com.lorvinia.android.custom.MyRequestParams;
import com.lorvinia.android.helper.RESTClient;
import com.lorvinia.android.helper.Utils;
import com.lorvinia.android.model.Generic;
import com.lorvinia.android.model.LocalRequestParam;
import com.lorvinia.android.model.Menu;
import com.lorvinia.android.model.SearchParam;
import com.loopj.android.http.RequestParams;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePicker;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.squareup.picasso.Picasso;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsActivity extends MyActivity {
    MaterialEditText titleEditText;
    SearchableSpinner blockSpinner;
    ImageView uploadImageView;
    TextView crossTextView;
    /**
     * Set only from a picked image and cleared by deattachImage; when non-null, onAdd sends it as
     * event_image.
     */
    File selectedImageFile;
    /**
     * Category whose id is sent as post_category; stays null when the cached categories are empty,
     * and onAdd then sends an empty id.
     */
    SearchParam selectedBlock;

    /**
     * Backs the adapter: offline entries from populateSavedData come first and server pages are
     * appended after them.
     */
    ArrayList<Generic> genericList = new ArrayList<>();
    ArrayList<SearchParam> blockList = new ArrayList<>();
    SwipeRefreshLayout swipeRefreshLayout;
    EventAdapter adapter;
    EndlessRecyclerViewScrollListener scrollListener;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_events;
    }

    @Override
    protected String getToolbarTitle() {
        return "Events";
    }

    @Override
    protected boolean hideToolbar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uploadImageView = findViewById(R.id.events_image);
        crossTextView = findViewById(R.id.events_image_cross);
        // The cross that removes an attached image stays hidden until onActivityResult accepts a
        // picked file.
        crossTextView.setVisibility(View.GONE);

        // setupRecyclerView must run before populateSavedData and getEvents, because they read
        // swipeRefreshLayout and adapter.
        getBlock();
        setupRecyclerView();
        populateSavedData();
        // The first server page; later pages are requested by the scroll listener.
        getEvents(0);
    }

    /**
     * Reads categories from the cached search parameters and makes no request of its own. If the
     * cached text fails to parse, it returns before the spinner is looked up, leaving blockSpinner
     * null. resetForm only touches the spinner when blockList is non-empty, which cannot happen
     * after that early return.
     */
    private void getBlock() {
        JSONObject paramObject = null;
        try {
            paramObject = new JSONObject(Utils.loadJSONObject(myContext, "getAllSearchParametersAdvance/v2/searchparams"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (paramObject == null) return;

        JSONArray blockArray = paramObject.optJSONArray("category");
        List<String> blockNames = new ArrayList<>();
        if (blockArray != null) {
            // blockList and blockNames are filled in the same order, so a spinner position is also
            // an index into blockList.
            for (int i = 0; i < blockArray.length(); i++) {
                JSONObject blockObject = blockArray.optJSONObject(i);
                blockList.add(new SearchParam(blockObject.optString("cat_ID"), blockObject.optString("cat_name")));
                blockNames.add(blockObject.optString("cat_name"));
            }
        }

        blockSpinner = findViewById(R.id.events_panchayat);
        blockSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                selectedBlock = blockList.get(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        if (blockList.size() > 0) {
            ArrayAdapter<String> blockAdapter = new ArrayAdapter<>(myContext, android.R.layout.simple_list_item_1, blockNames);
            blockSpinner.setAdapter(blockAdapter);
            // Defaults to the first category, so a user who never touches the spinner still sends
            // an id.
            selectedBlock = blockList.get(0);
        }
    }

    private void setupRecyclerView() {
        swipeRefreshLayout = findViewById(R.id.events_swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });

        MyRecyclerView recyclerView = findViewById(R.id.events_list);
        recyclerView.setEmptyView(findViewById(R.id.events_empty_list));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        adapter = new EventAdapter(myContext, genericList);
        adapter.setCallback(new EventAdapter.Callback() {
            @Override
            public void onItemClicked(int index) {
                // Offline entries are saved requests that were never sent and carry no JSON
                // payload, so taps on them are ignored.
                if (genericList.get(index).isOffline()) return;

                Intent intent = new Intent(myContext, DetailsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("type", "dynamic");
                intent.putExtra("jsonObject", genericList.get(index).getJsonObject());
                // The Menu describes the list the event came from: the same listInfo/v2/all query
                // with post_type=event that getEvents uses.
                intent.putExtra("menu", new Menu("Event", "faw-hospital-o", "listInfo/v2/all?mobilenumber=" + Utils.loadMobileNumber(myContext) + "&post_type=event", "event"));
                startActivity(intent);
            }
        });
        recyclerView.setAdapter(adapter);

        scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // The listener's page is zero-based; getEvents adds one before sending.
                getEvents(page);
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * The order matters. Clearing first and resetting the scroll listener makes paging restart at
     * page 0. Adding saved entries before the server page keeps them at the top, and getEvents(0)
     * then redraws the whole list.
     */
    private void refreshList() {
        resetList();
        populateSavedData();
        getEvents(0);
    }

    private void resetList() {
        genericList.clear();
        if (scrollListener != null)
            scrollListener.resetState();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Scans every request saved on the device, not only events, and keeps those whose rebuilt
     * query string contains post_type=event, such as forms saved through handleFormFailure. Each
     * kept request becomes an offline Generic whose only text is its post_title value.
     */
    private void populateSavedData() {

        ArrayList<LocalRequestParam> localRequestParams = Utils.loadRequestParams(myContext);

        for (LocalRequestParam localRequestParam : localRequestParams) {

            MyRequestParams myRequestParams = localRequestParam.getReqParam();

            if (myRequestParams != null) {
                // replace list-valued params with their first string element
                for (Map.Entry<String, Object> entry : myRequestParams.getUrlParams().entrySet()) {
                    Object value = entry.getValue();
                    if (value instanceof ArrayList<?>) {
                        ArrayList<?> list = (ArrayList<?>) value;
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i) instanceof String) {
                                // For example, a list [3, "abc"] becomes "abc"; a list with no
                                // String element is left as it is.
                                entry.setValue(list.get(i).toString());
                                break;
                            }
                        }
                    }
                }
            }

            // With no params, only the endpoint is tested, so such a request matches only if its
            // endpoint itself contains post_type=event.
            String urlParams = myRequestParams != null ? localRequestParam.getEndpoint() + "?" + myRequestParams.toString() : localRequestParam.getEndpoint();
            Utils.logger("urlParams: " + urlParams);
            if (!urlParams.contains("post_type=event")) continue;

            String title = getValueFromParam(myRequestParams != null ? myRequestParams.toString() : urlParams, "post_title");
            Generic generic = new Generic(title, "", "", "");
            generic.setIcon1("local-building");
            generic.setOffline(true);
            genericList.add(generic);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Fetches one page of events and appends it to genericList. The progress dialog is skipped
     * during a pull-to-refresh, since the swipe spinner already shows activity, and that spinner
     * is stopped once the response is handled.
     */
    private void getEvents(int page) {
        RequestParams requestParams = new RequestParams();
        requestParams.add("mobilenumber", Utils.loadMobileNumber(myContext));
        requestParams.add("post_type", "event");
        // Server pages start at 1, so page 0 is sent as paged=1.
        requestParams.put("paged", page + 1);

        Utils.logger("listInfo/v2/all");
        RESTClient.post(myContext, "listInfo/v2/all", requestParams, new MyJsonHttpResponseHandler(myContext, swipeRefreshLayout.isRefreshing() ? null : getProgressDialog(), "listInfo/v2/all") {
            @Override
            protected void action(JSONObject response) {

                if (swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(false);

                JSONArray events = response.optJSONArray("event");
                // Recorded before any rows are added, so the range insert below covers only the
                // new rows.
                int start = genericList.size();
                // With no event array, nothing is added and the adapter is not notified.
                if (events == null) return;

                Utils.logger(response.toString());
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.optJSONObject(i);

                    String title = event.optString("event_title");
                    String block = event.optString("event_panchayat");
                    String publishDate = event.optString("event_publish_date");
                    Generic generic = new Generic(title, block, publishDate, "");
                    generic.setJsonObject(event.toString());

                    String bannerImage = event.optString("event_banner_image");
                    // Only values starting with http are used as image URLs. Anything else,
                    // including the empty string optString gives for a missing key, falls back to
                    // the local-building icon name.
                    if (bannerImage != null && bannerImage.startsWith("http")) {
                        generic.setIcon1(bannerImage);
                    } else {
                        generic.setIcon1("local-building");
                    }

                    genericList.add(generic);
                }
                // A first page may follow a reset or saved entries, so the whole list is redrawn.
                // Later pages insert only the new range; for example, 10 rows plus 5 new ones
                // gives notifyItemRangeInserted(10, 5).
                if (page == 0) {
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.notifyItemRangeInserted(start, genericList.size() - start);
                }
            }
        });
    }

    public void onAttachImage(View view) {
        showImagePickerDialog();
    }

    /**
     * Handler for the add button; a title that is empty after trimming stops with a toast. After
     * that there are three paths. A missing image file aborts with only a log line. A slow network
     * saves the request locally without sending it. Otherwise the request is posted, and a failed
     * post is also saved locally.
     */
    public void onAdd(View view) {
        // titleEditText is first assigned here, so resetForm relies on onAdd having run before it.
        titleEditText = findViewById(R.id.events_title);
        String title = titleEditText.getText().toString().trim();
        if (title.length() < 1) {
            Utils.toaster(myContext, "Please enter a title for the event");
            return;
        }

        final MyRequestParams requestParams = new MyRequestParams();
        requestParams.add("mobilenumber", Utils.loadMobileNumber(myContext));
        requestParams.add("post_type", "event");
        requestParams.add("post_title", title);
        requestParams.add("post_category", selectedBlock != null ? selectedBlock.getId() : "");

        try {
            if (selectedImageFile != null)
                requestParams.put("event_image", selectedImageFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Utils.logger("Selected file not found");
            return;
        }

        if (isNetworkSpeedSlow()) {
            // These params include post_type=event, so populateSavedData will list this saved
            // request as an offline entry.
            handleFormFailure("listInfo/v2/all", requestParams);
            return;
        }

        RESTClient.post(this, "listInfo/v2/all", requestParams, new MyJsonHttpResponseHandler(this, getProgressDialog()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utils.logger(response.toString());
                // Reloads so the new event comes from the server, then clears the form.
                refreshList();
                resetForm();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response) {
                handleFormFailure("listInfo/v2/all", requestParams);
            }
        });
    }

    /**
     * Puts the spinner and selectedBlock back on the first category (if any) and removes any
     * attached image.
     */
    private void resetForm() {
        titleEditText.setText("");
        if (blockList.size() > 0) {
            blockSpinner.setSelection(0);
            selectedBlock = blockList.get(0);
        }
        deattachImage();
    }

    /**
     * Saves the request for later, rebuilds the list so it appears at the top as an offline entry,
     * then clears the form just as a successful post does.
     */
    private void handleFormFailure(String endpoint, MyRequestParams requestParams) {
        LocalRequestParam localRequestParam = new LocalRequestParam(endpoint, requestParams);
        Utils.saveRequestParams(myContext, localRequestParam);
        refreshList();
        resetForm();
    }

    /**
     * Opens a single-image picker that offers gallery folders and the camera; onActivityResult
     * reads the chosen image back.
     */
    private void showImagePickerDialog() {
        ImagePicker.with(this)
                .setToolbarColor("#ec5237")
                .setStatusBarColor("#861804")
                .setToolbarTextColor("#FFFFFF")
                .setToolbarIconColor("#FFFFFF")
                .setProgressBarColor("#435f9c")
                .setBackgroundColor("#FAFAFA")
                .setCameraOnly(false)
                .setMultipleMode(false)
                .setFolderMode(true)
                .setShowCamera(true)
                .setFolderTitle("Albums")
                .setDoneTitle("Done")
                .setSavePath(getString(R.string.app_name))
                .start();
    }

    public void onDeattachImage(View view) {
        deattachImage();
    }

    /**
     * Clears the chosen file so onAdd sends no image, restores the plus placeholder and hides the
     * cross.
     */
    private void deattachImage() {
        selectedImageFile = null;
        Picasso.with(myContext).load(R.drawable.ic_plus).fit().centerCrop().into(uploadImageView);
        crossTextView.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only a successful result that carries data for request code 100; every call
        // still reaches super below.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<Image> images = data.getParcelableArrayListExtra("ImagePickerImages");
            if (images.size() > 0) {
                Image image = images.get(0);
                File imageFile = new File(image.getPath());
                // The file returned by resizeBitmap, not the picked original, is what onAdd
                // uploads. Only a non-null result updates the preview and shows the cross.
                selectedImageFile = resizeBitmap(imageFile);
                if (selectedImageFile != null) {
                    Picasso.with(myContext).load(selectedImageFile).fit().centerCrop().into(uploadImageView);
                    crossTextView.setVisibility(View.VISIBLE);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPermissionsGranted(int requestCode) {

    }
}
