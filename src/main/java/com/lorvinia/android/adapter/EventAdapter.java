/*
 * Binds a list of Generic items to event rows in a RecyclerView, filling three text lines and one
 * image per row. Each bind reads the item at the given position and picks an image source from the
 * prefix of its icon1 string, loading it through Picasso. Each row's holder keeps a reference to
 * the adapter, so a row click reads the callback at click time and reports the row's adapter
 * position to it. A callback set after rows already exist still receives their clicks.
 */
package com.lorvinia.android.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvinia.android.R;
import com.lorvinia.android.helper.Utils;
import com.lorvinia.android.model.Generic;
import com.squareup.picasso.Picasso;

import java.util.List;

public class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventVH>{

    /**
     * Read by reference on every bind and count, so changes to this list show only after the
     * adapter is notified.
     */
    List<Generic> genericList;
    Context context;

    public EventAdapter(Context context, List<Generic> genericList) {
        this.genericList = genericList;
        this.context = context;
    }

    /**
     * May stay null; row clicks are then ignored.
     */
    Callback callback;
    public interface Callback{
        void onItemClicked(int position);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public EventVH onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_event, parent, false);
        return new EventVH(v, this);
    }

    @Override
    public void onBindViewHolder(EventVH holder, int position) {

        Generic generic = genericList.get(position);

        holder.titleTextView.setText(generic.getTitle());
        holder.subtitleTextView.setText(generic.getSubtitle());
        holder.subtitle2TextView.setText(generic.getDesc());

        // The "http" prefix loads the URL, and "local" with "profile" or "building" loads a
        // bundled drawable. Any other value loads nothing: a reused row first drops the previous
        // item's image and any load still pending for it.
        Picasso.with(context).cancelRequest(holder.imageView);
        holder.imageView.setImageDrawable(null);
        // getIcon1 is dereferenced here, so each item needs a non-null icon1.
        if(generic.getIcon1().startsWith("http")){
            Utils.logger(generic.getIcon1());
            Picasso.with(context).load(generic.getIcon1())
                    .fit()
                    .centerCrop()
                    .into(holder.imageView);
        }
        else if(generic.getIcon1().startsWith("local")){
            // For example "local_profile" loads the bundled user image; a "local" value naming
            // neither profile nor building leaves the image empty.
            if(generic.getIcon1().contains("profile")){
                Picasso.with(context).load(R.drawable.user)
                        .fit()
                        .centerCrop()
                        .into(holder.imageView);
            }
            else if(generic.getIcon1().contains("building")){
                Picasso.with(context).load(R.drawable.building)
                        .fit()
                        .centerCrop()
                        .into(holder.imageView);
            }
        }
    }

    /**
     * Looks only at direct children: a text view with empty text or an image view with no drawable
     * is set to GONE, and this method never sets a view visible again.
     */
    private void hideEmptyViews(LinearLayout rootLayout) {

        for(int i=0; i<rootLayout.getChildCount(); i++){
            View view = rootLayout.getChildAt(i);
            if(view instanceof TextView){
                String text = ((TextView) view).getText().toString();
                if(text.isEmpty()){
                    view.setVisibility(View.GONE);
                }
            }else if(view instanceof ImageView){
                Drawable drawable = ((ImageView) view).getDrawable();
                if(drawable == null){
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return genericList.size();
    }

    public static class EventVH extends RecyclerView.ViewHolder
                                        implements View.OnClickListener{

        final LinearLayout rootLayout;
        final TextView titleTextView;
        final TextView subtitleTextView;
        final TextView subtitle2TextView;
        final ImageView imageView;
        final EventAdapter adapter;

        public EventVH(View view, EventAdapter adapter) {
            super(view);

            rootLayout = view.findViewById(R.id.event_root);
            titleTextView = view.findViewById(R.id.event_title);
            subtitleTextView = view.findViewById(R.id.event_subtitle);
            subtitle2TextView = view.findViewById(R.id.event_subtitle2);
            imageView = view.findViewById(R.id.event_image);

            // Blank text at creation so a row starts empty before its first bind.
            titleTextView.setText("");
            subtitleTextView.setText("");
            subtitle2TextView.setText("");

            // Kept so that onClick reads the adapter's current callback rather than one captured
            // when the row was made.
            this.adapter = adapter;

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            if(adapter.callback == null) return;

            // getAdapterPosition gives RecyclerView.NO_POSITION while a row is being removed or
            // before layout catches up, so the callback can receive -1.
            adapter.callback.onItemClicked(getAdapterPosition());
        }
    }
}
