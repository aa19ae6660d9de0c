package com.lorvinia.android;

import android.os.Bundle;
import android.widget.TextView;

import com.lorvinia.android.custom.MyActivity;

/**
 * Shows the about, FAQ or manual text chosen by the "type" extra (about|faq|manual). An unknown
 * or missing type shows the about text.
 */
public class AboutActivity extends MyActivity {

    String type;

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_about;
    }

    @Override
    protected String getToolbarTitle() {
        // Runs inside super.onCreate, so type is read here.
        type = getIntent().getStringExtra("type");
        if ("faq".equals(type)) return "FAQ";
        if ("manual".equals(type)) return "Manual";
        return "About Us";
    }

    @Override
    protected boolean hideToolbar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int textId;
        if ("faq".equals(type)) {
            textId = R.string.about_screen_faq_text;
        } else if ("manual".equals(type)) {
            textId = R.string.about_screen_manual_text;
        } else {
            textId = R.string.about_screen_about_text;
        }
        ((TextView) findViewById(R.id.about_content)).setText(textId);
    }

    @Override
    public void onPermissionsGranted(int requestCode) {

    }
}
