/*
 * Subclasses the support-library FileProvider without overriding anything, inheriting all its
 * behaviour.
 */
package com.lorvinia.android.custom;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
