// Stand-in for multipicker (com.kbeanie.multipicker, not served here): written from what this app calls.
package com.kbeanie.multipicker.api.callbacks;

import com.kbeanie.multipicker.api.entity.ChosenFile;

import java.util.List;

public interface FilePickerCallback {

    void onFilesChosen(List<ChosenFile> files);

    void onError(String message);
}
