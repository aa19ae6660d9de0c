// Stand-in for multipicker (com.kbeanie.multipicker, not served here): written from what this app calls.
package com.kbeanie.multipicker.api.entity;

/** A chosen file, copied to a local path. */
public class ChosenFile {
    private final String originalPath;

    public ChosenFile(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    @Override
    public String toString() {
        return originalPath;
    }
}
