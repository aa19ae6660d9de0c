package com.lorvinia.android.custom;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.lorvinia.android.R;

import java.util.List;

/**
 * The search panel: fills the container with the given id with up to three spinners (category,
 * department, status) and Search / Cancel buttons. A spinner stays hidden until it is set up.
 */
public class MySliderView {

    private View view;
    private MaterialSpinner spinner1, spinner2, spinner3;
    private Callback callback;

    public MySliderView(Activity activity, int viewId) {
        view = activity.findViewById(viewId);
        LayoutInflater.from(activity).inflate(R.layout.layout_search_slideview, (ViewGroup) view, true);

        spinner1 = view.findViewById(R.id.slider_spinner1);
        spinner2 = view.findViewById(R.id.slider_spinner2);
        spinner3 = view.findViewById(R.id.slider_spinner3);

        view.findViewById(R.id.slider_search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null)
                    callback.onSearch(spinner1.getSelectedIndex(), spinner2.getSelectedIndex(), spinner3.getSelectedIndex());
            }
        });

        view.findViewById(R.id.slider_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null)
                    callback.onCancel();
            }
        });
    }

    public View getView() {
        return view;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setupSpinner1(List<String> items, int selectedIndex) {
        setupSpinner(R.id.slider_layout1, spinner1, items, selectedIndex);
    }

    public void setupSpinner2(List<String> items, int selectedIndex) {
        setupSpinner(R.id.slider_layout2, spinner2, items, selectedIndex);
    }

    public void setupSpinner3(List<String> items, int selectedIndex) {
        setupSpinner(R.id.slider_layout3, spinner3, items, selectedIndex);
    }

    private void setupSpinner(int layoutId, MaterialSpinner spinner, List<String> items, int selectedIndex) {
        view.findViewById(layoutId).setVisibility(View.VISIBLE);
        spinner.setItems(items);
        // indexOf gives -1 for an item not in the list; the first item stays selected then
        if (selectedIndex >= 0)
            spinner.setSelectedIndex(selectedIndex);
    }

    /**
     * onSearch gets the selected position of each spinner; a spinner never set up reports 0.
     */
    public interface Callback {
        void onSearch(int categoryPosition, int deptPosition, int statusPosition);

        void onCancel();
    }
}
