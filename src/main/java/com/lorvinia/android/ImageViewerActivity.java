/*
 * Previews one image whose URL arrives in the imageUrl extra. The progress indicator is shown
 * before Picasso starts loading and is hidden from its callback.
 */
package com.lorvinia.android;

import android.os.Bundle;
import android.widget.ImageView;

import com.lorvinia.android.custom.MyActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ImageViewerActivity extends MyActivity {

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_image_viewer;
    }

    @Override
    protected String getToolbarTitle() {
        return "Preview";
    }

    @Override
    protected boolean hideToolbar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both callbacks below hide this indicator, so a failed load does not leave it showing.
        showProgress();

        String imageUrl = getIntent().getStringExtra("imageUrl");
        ImageView image = findViewById(R.id.imageviewer_image);
        Picasso.with(myContext).load(imageUrl)
                .into(image, new Callback() {
                    @Override
                    public void onSuccess() {
                        hideProgress();
                    }

                    @Override
                    public void onError() {
                        hideProgress();
                    }
                });

    }

    @Override
    public void onPermissionsGranted(int requestCode) {

    }
}
