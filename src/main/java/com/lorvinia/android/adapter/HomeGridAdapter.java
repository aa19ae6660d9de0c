/*
 * Binds a list of Generic items to grid cells inflated from item_grid_generic, using one look for
 * every cell. Each cell shows its title as given, a white glyph named by the subtitle, and a
 * palette color taken from its position. There is no string-resource title and no text-icon
 * branch, so every bind sets the icon and background alike. Clicks reach the optional Callback
 * through DummyVH's back-reference to this adapter.
 */
package com.lorvinia.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvinia.android.R;
import com.lorvinia.android.model.Generic;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;

import java.util.List;

/**
 * RecyclerView.Adapter implementation to display Generic Grid
 */

public class HomeGridAdapter extends RecyclerView.Adapter<HomeGridAdapter.DummyVH> {

    /**
     * Stored as given, not copied; size and entries are read on demand by getItemCount and
     * onBindViewHolder.
     */
    List<Generic> genericList;
    Context context;
    /**
     * Null until setCallback; while null, taps do nothing.
     */
    Callback callback;

    public HomeGridAdapter(Context context, List<Generic> genericList) {
        this.genericList = genericList;
        this.context = context;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public DummyVH onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false, so RecyclerView attaches the cell itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_grid_generic, parent, false);
        return new DummyVH(view, this);
    }

    @Override
    public void onBindViewHolder(final DummyVH holder, int position) {
        Generic generic = genericList.get(position);
        // Unlike GenericGridAdapter, the title is neither uppercased nor looked up from a
        // resource.
        holder.titleTextView.setText(generic.getTitle());

        // The subtitle is the icon key. When it resolves to no icon, the image view is cleared.
        IIcon iicon = new IconicsDrawable(context, generic.getSubtitle()).getIcon();

        if (iicon != null) {
            // sizeRes takes the glyph size from a dimension resource instead of a fixed dp value.
            holder.iconImageView.setImageDrawable(new IconicsDrawable(context)
                    .icon(iicon)
                    .color(Color.WHITE)
                    .sizeRes(R.dimen._20sdp));
        } else {
            holder.iconImageView.setImageDrawable(null);
        }

        // Same fourteen-entry palette as GenericGridAdapter, rebuilt on each bind.
        int[] colors = {
                Color.parseColor("#43bb01"),
                Color.parseColor("#00bcbb"),
                Color.parseColor("#ec9d36"),
                Color.parseColor("#38cded"),
                Color.parseColor("#ec8c36"),
                Color.parseColor("#ea39ec"),
                Color.parseColor("#ec3796"),
                Color.parseColor("#08b9bf"),
                Color.parseColor("#068625"),
                Color.parseColor("#cb0260"),
                Color.parseColor("#98cb02"),
                Color.parseColor("#ff8901"),
                Color.parseColor("#b802a4"),
                Color.parseColor("#06a4ff")
        };

        // Taken from the position, so a cell keeps its color however often it is rebound; wraps
        // after the 14 palette entries, so the 15th cell reuses the first color.
        holder.rootLayout.setBackgroundColor(colors[position % colors.length]);

    }

    @Override
    public int getItemCount() {
        return genericList.size();
    }

    /**
     * Looks up only title, icon and root, since this layout use has no count text.
     */
    public static class DummyVH extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView titleTextView;
        final ImageView iconImageView;
        final LinearLayout rootLayout;
        /**
         * Read at click time, so changing the adapter's callback later still takes effect.
         */
        final HomeGridAdapter adapter;

        public DummyVH(View itemView, HomeGridAdapter adapter) {
            super(itemView);

            titleTextView = itemView.findViewById(R.id.item_grid_generic_title);
            iconImageView = itemView.findViewById(R.id.item_grid_generic_icon);
            rootLayout = itemView.findViewById(R.id.item_grid_root);

            this.adapter = adapter;
            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            if (adapter.callback == null)
                return;

            // May pass NO_POSITION (-1) if the item is being removed.
            adapter.callback.onItemClicked(getAdapterPosition());
        }
    }

    /**
     * Receives the tapped cell's adapter position.
     */
    public interface Callback {
        void onItemClicked(int adapterPosition);
    }
}
