/*
 * Shows a vertical list of events that comes from two sources: requests kept on the device, shown
 * as offline rows, and pages fetched from listInfo/v2/all as the user scrolls. A refresh runs when
 * the view is created and on each swipe. It clears the list, bumps a reset counter, rebuilds the
 * offline rows, and then loads the first server page when the fragment type is "event". Each fetch
 * captures the counter, so a reply that arrives after a later reset is dropped. genericList is
 * shared with the adapter, so each change to it is followed by an adapter notification.
 */
package com.lorvinia.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvinia.android.adapter.EventAdapter;
import com.lorvinia.android.custom.EndlessRecyclerViewScrollListener;
import com.lorvinia.android.custom.MyJsonHttpResponseHandler;
import com.lorvinia.android.custom.MyRecyclerView;
import com.lorvinia.android.custom.MyRequestParams;
import com.lorvinia.android.helper.RESTClient;
import com.lorvinia.android.helper.Utils;
import com.lorvinia.android.model.Generic;
import com.lorvinia.android.model.LocalRequestParam;
import com.lorvinia.android.model.Menu;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MasterFragment extends Fragment {
    /**
     * Read from the "type" argument in onCreate. Only "event" produces offline rows and server
     * loads.
     */
    String fragmentType;
    EventAdapter adapter;
    /**
     * Handed to EventAdapter and changed in place, never replaced, so the adapter keeps seeing the
     * current rows once notified.
     */
    ArrayList<Generic> genericList = new ArrayList<>();
    EndlessRecyclerViewScrollListener scrollListener;
    SwipeRefreshLayout swipeRefreshLayout;
    // Counts list resets, so a response to a request sent before the latest reset is dropped.
    private int listResets;

    /**
     * Putting the type in the arguments bundle lets it survive fragment re-creation, and onCreate
     * reads it back from there.
     */
    public static MasterFragment newInstance(String type) {
        MasterFragment fragment = new MasterFragment();
        Bundle args = new Bundle();
        args.putString("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() returns null unless the fragment was built through newInstance or given
        // arguments some other way.
        fragmentType = getArguments().getString("type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_master, container, false);

        swipeRefreshLayout = rootView.findViewById(R.id.master_fragment_swiperefresh);
        // The spinner this starts is stopped only inside getEvents' handler, when a response
        // passes the reset check.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });

        MyRecyclerView list = rootView.findViewById(R.id.master_fragment_list);
        list.setEmptyView(rootView.findViewById(R.id.events_empty_list));
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        list.setLayoutManager(manager);
        list.setItemAnimator(new DefaultItemAnimator());
        adapter = new EventAdapter(getContext(),
                genericList);
        adapter.setCallback(new EventAdapter.Callback() {
            @Override
            public void onItemClicked(int position) {
                // Rows built by populateSavedData never get a JSON payload, so taps on them are
                // ignored.
                if (genericList.get(position).isOffline()) {
                    return;
                }

                Intent intent = new Intent(getContext(), DetailsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("type", "dynamic");
                intent.putExtra("jsonObject", genericList.get(position).getJsonObject());
                // The Menu gives DetailsActivity an event list endpoint built from the stored
                // mobile number.
                Menu menu = new Menu("Event", "faw-hospital-o",
                        "listInfo/v2/all?mobilenumber=" + Utils.loadMobileNumber(getContext()) + "&post_type=event", "event");
                intent.putExtra("menu", menu);
                startActivity(intent);
            }
        });
        list.setAdapter(adapter);

        // The listener's page index is zero-based, and getEvents turns it into the server's
        // one-based "paged" value.
        scrollListener = new EndlessRecyclerViewScrollListener(manager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                getEvents(page);
            }
        };
        list.addOnScrollListener(scrollListener);

        // adapter and scrollListener are assigned before this call, so resetList can notify them.
        // If the view is created again, the old rows still held in genericList are cleared here.
        refreshList();

        return rootView;
    }

    private void refreshList() {
        // Resetting first bumps the counter, so in-flight replies are discarded, and the scroll
        // listener starts paging again from 0.
        resetList();

        populateSavedData();

        if (fragmentType.equalsIgnoreCase("event")) {
            getEvents(0);
        }
    }

    private void resetList() {
        genericList.clear();
        listResets++;

        if ( scrollListener != null) {
            scrollListener.resetState();
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void populateSavedData() {
        ArrayList<LocalRequestParam> list = Utils.loadRequestParams(getContext());
        // Every saved request is checked, and those aimed at events become offline rows in the
        // order they were stored.
        for (LocalRequestParam paramObj : list) {
            MyRequestParams params = paramObj.getReqParam();
            if (params != null) {
                // Replace list values with their first string element
                for (Map.Entry<String, Object> entry : params.getUrlParams().entrySet()) {
                    Object value = entry.getValue();
                    if (value instanceof ArrayList) {
                        ArrayList<Object> valueList = (ArrayList<Object>) value;
                        // If no element is a String, the entry keeps its list value.
                        for (int i=0; i< valueList.size(); i++) {
                            if (valueList.get(i) instanceof String) {
                                entry.setValue(valueList.get(i).toString());
                                break;
                            }
                        }

                    }
                }
            }

            // Without params, the endpoint alone is used for the event check and the title lookup.
            String urlParams;
            if (params != null) {
                urlParams = paramObj.getEndpoint() + "?" + params.toString();
            } else {
                urlParams = paramObj.getEndpoint();
            }

            Utils.logger("urlParams: " + urlParams);
            // The check runs on the whole URL string, so "post_type=event" anywhere in the
            // endpoint or params counts. The title is "N/A" when post_title is absent, and a
            // request kept without params is read from its endpoint.
            if (fragmentType.equalsIgnoreCase("event") && urlParams.contains("post_type=event")) {
                String eventTitle = getValueFromParam(params != null ? params.toString() : urlParams, "post_title");
                Generic gen = new Generic(eventTitle, "", "", "");
                gen.setIcon1("local-building");
                gen.setOffline(true);
                genericList.add(gen);
                // The adapter is notified after each offline row is added, not once at the end.
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The page is zero-based: page 0 sends paged=1, page 2 sends paged=3.
     */
    private void getEvents(final int page) {
        RequestParams params = new RequestParams();
        params.add("mobilenumber", Utils.loadMobileNumber(getContext()));
        params.add("post_type", "event");
        params.put("paged", page + 1);
        Utils.logger("listInfo/v2/all");
        // A snapshot of the reset counter, compared when the reply arrives.
        final int resets = listResets;
        RESTClient.post(getContext(), "listInfo/v2/all", params,
                new MyJsonHttpResponseHandler(getContext(), null, "listInfo/v2/all") {
                    @Override
                    protected void action(JSONObject jsonObject) {
                        // Example: a swipe while page 2 is loading raises listResets, so the late
                        // page 2 is not appended to the freshly cleared list.
                        if (resets != listResets) return;
                        if (swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        JSONArray eventArray = jsonObject.optJSONArray("event");
                        // The start index for the range insert: with 10 rows present and 10 events
                        // received, this notifies positions 10 to 19.
                        int start = genericList.size();
                        // When the reply has no "event" array, nothing is added and the adapter is
                        // not notified.
                        if (eventArray != null) {
                            Utils.logger(jsonObject.toString());
                            for (int i=0; i< eventArray.length(); i++) {
                                JSONObject eventObject = eventArray.optJSONObject(i);

                                String eventTitle = eventObject.optString("event_title");
                                String panchayat = eventObject.optString("event_panchayat");
                                String publishDate = eventObject.optString("event_publish_date");

                                Generic gen = new Generic(eventTitle, panchayat, publishDate,
                                        "");
                                gen.setJsonObject(eventObject.toString());
                                String imageUrl = eventObject.optString("event_banner_image");
                                // optString returns an empty string for a missing key, so only
                                // values starting with "http" are used as the banner. Anything
                                // else gets the placeholder icon name.
                                if (imageUrl != null && imageUrl.startsWith("http")) {
                                    gen.setIcon1(imageUrl);
                                } else {
                                    gen.setIcon1("local-building");
                                }
                                genericList.add(gen);
                            }

                            // Page 0 follows a reset, so the whole list is redrawn. Later pages
                            // announce only the appended range.
                            if (page == 0) {
                                adapter.notifyDataSetChanged();
                            } else {
                                adapter.notifyItemRangeInserted(start, genericList.size() - start);
                            }
                        }
                    }
                });
    }

    /**
     * Splits on "&" and then on "=", and returns the value of the first pair whose key matches
     * exactly, case included. Example: "post_type=event&post_title=Camp" with key "post_title"
     * gives "Camp". "a=b=c" with key "a" gives "b". A pair with no value is skipped, and the
     * result is "N/A" when the key is absent. Values are not URL-decoded.
     */
    public String getValueFromParam(String queryString, String key) {
        String[] params = queryString.split("&");
        for (String param : params) {
            // Split each parameter by "=" to separate key and value
            String[] keyValue = param.split("=");
            if (keyValue.length >= 2 && keyValue[0].equals(key)) {
                return keyValue[1];
            }
        }

        return "N/A";
    }
}
