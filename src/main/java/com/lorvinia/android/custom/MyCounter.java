/*
 * Counts setCount calls, logs each tag and passes the new total to a single listener, which a
 * later setChangeListener call replaces.
 */
package com.lorvinia.android.custom;

import com.lorvinia.android.helper.Utils;

public class MyCounter {

    int count = 0;
    ChangeListener listener;

    public void setCount(String tag) {
        Utils.logger("count url: " + tag);
        count++;
        if(listener != null){
            listener.onChange(count);
        }
    }

    public interface ChangeListener {
        void onChange(int count);
    }

    public void setChangeListener(ChangeListener listener) {
        this.listener = listener;
    }
}
