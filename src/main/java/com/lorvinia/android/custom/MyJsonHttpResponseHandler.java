package com.lorvinia.android.custom;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.lorvinia.android.helper.Utils;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the given progress dialog while the request runs and closes it when the request ends.
 * A successful response is handed to action; an object is first cached under the tag (when one is given).
 * Every failure reaches onFailure(int, Header[], Throwable, JSONObject), with null for a body that is no
 * JSON object.
 */
public class MyJsonHttpResponseHandler extends JsonHttpResponseHandler {

    private Context context;
    private MaterialDialog progressDialog;
    private String tag;

    public MyJsonHttpResponseHandler(Context context, MaterialDialog progressDialog) {
        this(context, progressDialog, null, false);
    }

    public MyJsonHttpResponseHandler(Context context, MaterialDialog progressDialog, String tag) {
        this(context, progressDialog, tag, false);
    }

    /**
     * For a response that is a JSON array, handed to action(JSONArray).
     */
    public MyJsonHttpResponseHandler(Context context, MaterialDialog progressDialog, String tag, boolean isArray) {
        this.context = context;
        this.progressDialog = progressDialog;
        this.tag = tag;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        if (tag != null && context != null) {
            Utils.saveJSONObject(context, tag, response.toString());
        }
        action(response);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        action(response);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        Utils.logger("request failed (" + statusCode + "): " + tag);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        onFailure(statusCode, headers, throwable, (JSONObject) null);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        onFailure(statusCode, headers, throwable, (JSONObject) null);
    }

    protected void action(JSONObject response) {
    }

    protected void action(JSONArray response) {
    }
}
