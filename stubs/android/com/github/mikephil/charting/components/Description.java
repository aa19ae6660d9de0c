// Stand-in for MPAndroidChart (not served here): written from what this app calls.
package com.github.mikephil.charting.components;

/** The stand-in charts draw no description text; callers only switch it off. */
public class Description extends ComponentBase {
}
