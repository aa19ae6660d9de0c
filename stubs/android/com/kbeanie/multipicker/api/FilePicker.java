// Stand-in for multipicker (com.kbeanie.multipicker, not served here): written from what this app calls.
package com.kbeanie.multipicker.api;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.kbeanie.multipicker.api.callbacks.FilePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * pickFile() asks the system for one file of the set mime type with request code PICK_FILE; the
 * activity hands the result to submit(), which copies the file into the cache directory under its
 * own name and gives it to the callback.
 */
public class FilePicker {
    public static final int PICK_FILE = 7555;

    private final Activity activity;
    private FilePickerCallback callback;
    private String mimeType = "*/*";

    public FilePicker(Activity activity) {
        this.activity = activity;
    }

    public void setFilePickerCallback(FilePickerCallback callback) {
        this.callback = callback;
    }

    /** Files always go to the app's cache directory. */
    public void setCacheLocation(int cacheLocation) {
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void pickFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(Intent.createChooser(intent, null), PICK_FILE);
    }

    public void submit(Intent data) {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            callback.onError("No file was chosen");
            return;
        }
        try {
            List<ChosenFile> files = new ArrayList<>();
            files.add(new ChosenFile(copy(uri).getAbsolutePath()));
            callback.onFilesChosen(files);
        } catch (IOException | SecurityException e) {
            callback.onError("Unable to read the chosen file");
        }
    }

    private File copy(Uri uri) throws IOException {
        String name = null;
        Cursor cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        File file = new File(activity.getCacheDir(), new File(name != null ? name : "file").getName());
        InputStream in = activity.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Unable to read " + uri);
        }
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }
}
