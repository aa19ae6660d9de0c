/*
 * Binds a list of Generic items to grid cells inflated from item_grid_generic. Each cell shows an
 * uppercased title and then one of two looks: a text label on a light-gray rounded background, or
 * a white glyph on a palette color picked from its position. onCreateViewHolder builds a DummyVH,
 * which looks up its views once and listens for clicks on the whole cell. onBindViewHolder fills
 * that holder from the list entry at the position. A click goes from the holder back to this
 * adapter's optional Callback, which receives the adapter position.
 */
package com.lorvinia.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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
import java.util.Locale;

/**
 * RecyclerView.Adapter implementation to display Generic Grid
 */

public class GenericGridAdapter extends RecyclerView.Adapter<GenericGridAdapter.DummyVH> {

    /**
     * Used only to resolve title string resources and to build icon drawables while binding.
     */
    Context context;
    /**
     * Stored as given, not copied; getItemCount reads its size and onBindViewHolder reads entries
     * by position.
     */
    List<Generic> genericList;
    /**
     * Null until setCallback is called; while null, DummyVH.onClick ignores clicks.
     */
    Callback callback;

    public GenericGridAdapter(Context context, List<Generic> genericList) {
        this.genericList = genericList;
        this.context = context;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public DummyVH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the cell the parent's layout params but
        // leaves attaching it to the RecyclerView.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_grid_generic, parent, false);
        // The holder keeps the adapter rather than the callback, so a callback set after holders
        // exist still receives clicks.
        return new DummyVH(view, this);
    }

    @Override
    public void onBindViewHolder(final DummyVH holder, int position) {
        Generic generic = genericList.get(position);
        // A value of -1 means there is no string resource, so the literal title is used; that
        // title must then be non-null, or toUpperCase throws. Locale.ENGLISH keeps the uppercasing
        // the same on every device locale.
        if (generic.getTitleResid() != -1) {
            holder.titleTextView.setText(context.getString(generic.getTitleResid()).toUpperCase(Locale.ENGLISH));
        } else {
            holder.titleTextView.setText(generic.getTitle().toUpperCase(Locale.ENGLISH));
        }

        // A text icon replaces the glyph. Both branches set the icon's and the count's visibility
        // and the title's colour because a recycled holder may come from the other branch.
        if (generic.getTextIcon() != null) {
            holder.iconImageView.setVisibility(View.GONE);
            holder.countTextView.setVisibility(View.VISIBLE);
            holder.countTextView.setText(generic.getTextIcon());
            holder.titleTextView.setTextColor(Color.BLACK);
            holder.countTextView.setTextColor(Color.BLACK);

            // A new drawable is made on each bind, so no two cells share background state.
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(6 * 4/*this value is in dp needs to be converted to px*/);
            shape.setColor(Color.LTGRAY);
            // Replaces any palette color an earlier bind left on this recycled cell.
            holder.rootLayout.setBackground(shape);
        } else {
            holder.iconImageView.setVisibility(View.VISIBLE);
            holder.countTextView.setVisibility(View.GONE);
            holder.titleTextView.setTextColor(Color.WHITE);

            // The subtitle is the icon key. When it resolves to no icon, the image view is
            // cleared.
            IIcon iicon = new IconicsDrawable(context, generic.getSubtitle()).getIcon();

            if (iicon != null) {
                // The glyph is white so it stands out on the colored cell, and its size is fixed
                // at 40dp.
                holder.iconImageView.setImageDrawable(new IconicsDrawable(context)
                        .icon(iicon)
                        .color(Color.WHITE)
                        .sizeDp(40));
            } else {
                holder.iconImageView.setImageDrawable(null);
            }

            // The palette is rebuilt on every bind, and its order decides which color each
            // position gets.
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
    }

    @Override
    public int getItemCount() {
        return genericList.size();
    }

    /**
     * Holds the views of one cell so binding needs no further lookups, and sends clicks to the
     * owning adapter.
     */
    public static class DummyVH extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView titleTextView, countTextView;
        final ImageView iconImageView;
        final LinearLayout rootLayout;
        /**
         * Lets onClick read whatever callback the adapter holds at click time.
         */
        final GenericGridAdapter adapter;

        public DummyVH(View itemView, GenericGridAdapter adapter) {
            super(itemView);

            titleTextView = itemView.findViewById(R.id.item_grid_generic_title);
            countTextView = itemView.findViewById(R.id.item_grid_generic_count);
            iconImageView = itemView.findViewById(R.id.item_grid_generic_icon);
            rootLayout = itemView.findViewById(R.id.item_grid_root);

            this.adapter = adapter;
            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            if (adapter.callback == null)
                return;

            // getAdapterPosition returns NO_POSITION (-1) when the item has been removed or the
            // layout is pending, and the callback receives that value unchanged.
            adapter.callback.onItemClicked(getAdapterPosition());
        }
    }

    /**
     * Implemented by the host screen to react to a tapped cell; the position indexes the adapter's
     * list.
     */
    public interface Callback {
        void onItemClicked(int adapterPosition);
    }
}
