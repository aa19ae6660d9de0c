// Stand-in for SearchableSpinner (not served here): a Spinner that a tap (ACTION_UP) opens as a list of its
// adapter's items; the item chosen is selected, firing the item-selected listener.
package com.toptoche.searchablespinnerlibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Spinner;

public class SearchableSpinner extends Spinner {

    public SearchableSpinner(Context context) {
        super(context);
    }

    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP || getAdapter() == null) return super.onTouchEvent(event);
        CharSequence[] items = new CharSequence[getAdapter().getCount()];
        for (int i = 0; i < items.length; i++) items[i] = String.valueOf(getAdapter().getItem(i));
        new AlertDialog.Builder(getContext()).setItems(items, (dialog, which) -> setSelection(which)).show();
        return true;
    }
}
