// Stand-in for ImagePicker (com.nguyenhoanglam.imagepicker, not served here): written from what this app calls.
package com.nguyenhoanglam.imagepicker.ui.imagepicker;

import android.app.Activity;
import android.content.Intent;

/**
 * start() opens ImagePickerActivity, which lets the user pick one image (or take a photo when camera
 * only) and returns it to the calling activity's onActivityResult with REQUEST_CODE, as an
 * ArrayList of Image under EXTRA_IMAGES. The look (colours, titles) is the system picker's, so those
 * setters change nothing.
 */
public class ImagePicker {
    public static final int REQUEST_CODE = 100;
    public static final String EXTRA_IMAGES = "ImagePickerImages";
    static final String EXTRA_CAMERA_ONLY = "ImagePickerCameraOnly";

    private final Activity activity;
    private boolean cameraOnly;

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker with(Activity activity) {
        return new ImagePicker(activity);
    }

    public ImagePicker setToolbarColor(String color) {
        return this;
    }

    public ImagePicker setStatusBarColor(String color) {
        return this;
    }

    public ImagePicker setToolbarTextColor(String color) {
        return this;
    }

    public ImagePicker setToolbarIconColor(String color) {
        return this;
    }

    public ImagePicker setProgressBarColor(String color) {
        return this;
    }

    public ImagePicker setBackgroundColor(String color) {
        return this;
    }

    public ImagePicker setCameraOnly(boolean cameraOnly) {
        this.cameraOnly = cameraOnly;
        return this;
    }

    /** One image is always picked. */
    public ImagePicker setMultipleMode(boolean multipleMode) {
        return this;
    }

    public ImagePicker setFolderMode(boolean folderMode) {
        return this;
    }

    public ImagePicker setShowCamera(boolean showCamera) {
        return this;
    }

    public ImagePicker setFolderTitle(String title) {
        return this;
    }

    public ImagePicker setDoneTitle(String title) {
        return this;
    }

    /** Picked images are copied to the app's cache directory instead. */
    public ImagePicker setSavePath(String path) {
        return this;
    }

    public void start() {
        Intent intent = new Intent(activity, ImagePickerActivity.class);
        intent.putExtra(EXTRA_CAMERA_ONLY, cameraOnly);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
