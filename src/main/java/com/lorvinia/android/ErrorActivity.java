package com.lorvinia.android;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorvinia.android.custom.MyActivity;
import com.lorvinia.android.custom.MyJsonHttpResponseHandler;
import com.lorvinia.android.helper.RESTClient;
import com.lorvinia.android.helper.Utils;

import org.json.JSONObject;

/**
 * Shown for the "type" extra: "exception" shows the stack trace the crash handler in MyActivity
 * passes in the "error" extra; "caching" says the search parameters are not on the device and
 * lets the user fetch them again.
 */
public class ErrorActivity extends MyActivity {

    String type;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_error;
    }

    @Override
    protected String getToolbarTitle() {
        return "Error";
    }

    @Override
    protected boolean hideToolbar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        type = getIntent().getStringExtra("type");
        TextView titleTextView = findViewById(R.id.error_title);
        TextView messageTextView = findViewById(R.id.error_message);
        View retryButton = findViewById(R.id.error_retry_button);

        if ("caching".equals(type)) {
            titleTextView.setText(R.string.error_screen_caching_title);
            messageTextView.setText(R.string.error_screen_caching_message);
            retryButton.setVisibility(View.VISIBLE);
        } else {
            // "exception" and anything unknown show the passed error text, if any.
            String error = getIntent().getStringExtra("error");
            Utils.logger("ErrorActivity: " + error);
            titleTextView.setText(R.string.error_screen_exception_title);
            messageTextView.setText(error == null ? "" : error);
            retryButton.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the search parameters again. The handler caches the response under its tag, the
     * same path MyActivity.isAllDataCached reads, so the screen closes once the data is there and
     * the user returns to where they were.
     */
    public void onRetry(View view) {
        String url = "getAllSearchParametersAdvance/v2/searchparams";
        RESTClient.get(myContext, url, null, new MyJsonHttpResponseHandler(myContext, getProgressDialog(), url) {
            @Override
            protected void action(JSONObject response) {
                Utils.logger("searchParams cached");
                if (isAllDataCached()) {
                    finish();
                } else {
                    showMessage(R.string.error_screen_caching_failed);
                }
            }
        });
    }

    @Override
    public void onPermissionsGranted(int requestCode) {

    }
}
