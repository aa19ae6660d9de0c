/*
 * Sends GET and POST requests to the backend through one shared AsyncHttpClient, resolving each
 * relative path against a base address. Before each request it resets the client's retry and
 * timeout settings. It then adds the app name, plus a current timestamp and the stored app key
 * unless the caller already gave them. Finally it logs the full request with the key masked and
 * hands the asynchronous response to the caller's handler. The two public methods differ only in
 * the HTTP verb.
 */
package com.lorvinia.android.helper;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RESTClient {

    // the backend's address; the system property "lorvinia.base_url" points runs and tests elsewhere
    private static final String BASE_URL = System.getProperty("lorvinia.base_url", "http://203.0.113.10/wp-json/");

    /**
     * Pause in milliseconds between retries, applied together with RETRY_COUNT before every
     * request.
     */
    private static int TIME_BETWEEN_RETRY = 1000;
    private static int RETRY_COUNT = 2;
    private static int TIMEOUT_IN_MS = 60000;

    /**
     * Shared by every call, and public, so other code can change it; get and post reapply retries
     * and timeout each time, so such changes to those settings last only until the next request.
     */
    public static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {

        client.setMaxRetriesAndTimeout(RETRY_COUNT, TIME_BETWEEN_RETRY);
        client.setTimeout(TIMEOUT_IN_MS);

        if (params == null)
            params = new RequestParams();

        params.add("appname", "host");

        // A caller's own post_date is kept; otherwise the current time is stamped as
        // day/month/year with a 12-hour clock and an English AM/PM marker.
        if (!params.has("post_date")) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy h:mm a", Locale.ENGLISH);
            String postDate = dateFormat.format(new Date());
            params.add("post_date", postDate);
        }
        if (!params.has("appkey"))
            params.add("appkey", Utils.loadAppKey(context));

        String requestUrl = getAbsoluteUrl(url);
        // the app key is masked so it never reaches the log
        String loggedParams = params.toString().replaceAll("(^|&)appkey=[^&]*", "$1appkey=***");
        Utils.bigLogger("REST-GET: " + requestUrl + (requestUrl.contains("?") ? "&" : "?") + loggedParams);

        try {
            client.get(requestUrl, params, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void post(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {

        client.setMaxRetriesAndTimeout(RETRY_COUNT, TIME_BETWEEN_RETRY);
        client.setTimeout(TIMEOUT_IN_MS);

        if (params == null)
            params = new RequestParams();

        params.add("appname", "host");

        if (!params.has("post_date")) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy h:mm a", Locale.ENGLISH);
            String postDate = dateFormat.format(new Date());
            params.add("post_date", postDate);
        }
        if (!params.has("appkey"))
            params.add("appkey", Utils.loadAppKey(context));

        String requestUrl = getAbsoluteUrl(url);
        // the app key is masked so it never reaches the log
        String loggedParams = params.toString().replaceAll("(^|&)appkey=[^&]*", "$1appkey=***");
        Utils.bigLogger("REST-POST: " + requestUrl + (requestUrl.contains("?") ? "&" : "?") + loggedParams);

        try {
            client.post(requestUrl, params, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain concatenation: the default base ends in "/", so a path such as
     * "userProfileViewUpdate/v2/user" must not start with one.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        return BASE_URL + relativeUrl;
    }

}
