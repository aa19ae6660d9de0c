package com.lorvinia.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvinia.android.R;
import com.lorvinia.android.model.Generic;

import java.util.List;

/**
 * Generic RecyclerView.Adapter to present item_list view
 */

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ListVH> {

    List<Generic> genericList;
    Context context;
    Callback callback;

    public ListAdapter(Context context, List<Generic> genericList) {
        this.genericList = genericList;
        this.context = context;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public ListVH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list, parent, false);
        return new ListVH(view, this);
    }

    @Override
    public void onBindViewHolder(ListVH holder, int position) {
        Generic generic = genericList.get(position);
        holder.titleTextView.setText(generic.getTitle());
        holder.subtitleTextView.setText(generic.getSubtitle());

        // INVISIBLE keeps the tick's space, so the row's layout does not shift between verified
        // and unverified items.
        if (generic.isVerfied()) holder.tickImageView.setVisibility(View.VISIBLE);
        else holder.tickImageView.setVisibility(View.INVISIBLE);

        // This must run after the texts are set, because it hides views based on their current
        // contents.
        hideEmptyViews(holder.rootLayout);
    }

    /**
     * This method hide all TextView and ImageView with no text and
     * image from given parent view
     *
     * @param parent containing{@link android.view.View}
     */
    private void hideEmptyViews(RelativeLayout parent) {
        // Only direct children of the root are checked. A TextView is hidden when its text is ""
        // and shown again once it has text, and an ImageView is hidden when it has no drawable.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);
            if (view instanceof TextView) {
                view.setVisibility(((TextView) view).getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
            } else if (view instanceof ImageView) {
                if (((ImageView) view).getDrawable() == null)
                    view.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return genericList.size();
    }

    /**
     * ViewHolder class for ListAdapter
     */
    public static class ListVH extends RecyclerView.ViewHolder implements View.OnClickListener {

        final RelativeLayout rootLayout;
        final TextView titleTextView;
        final TextView subtitleTextView;
        final ImageView tickImageView;

        final ListAdapter adapter;

        public ListVH(View view, ListAdapter adapter) {
            super(view);
            rootLayout = view.findViewById(R.id.list_root);
            titleTextView = view.findViewById(R.id.list_title);
            subtitleTextView = view.findViewById(R.id.list_subtitle);
            tickImageView = view.findViewById(R.id.list_tick_right);

            // Both start empty, so a field the bind leaves blank is hidden by hideEmptyViews.
            titleTextView.setText("");
            subtitleTextView.setText("");


            this.adapter = adapter;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (adapter.callback == null)
                return;

            // This can be RecyclerView.NO_POSITION (-1) during removal, and it is passed on
            // unchanged.
            adapter.callback.onItemClicked(getAdapterPosition());
        }
    }

    /**
     * Callback for ListAdapter item clicked
     */
    public interface Callback {
        void onItemClicked(int position);
    }
}
