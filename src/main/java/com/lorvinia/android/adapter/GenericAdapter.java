/*
 * Binds Generic items to generic list rows, turning each item's strings into styled text, coloured
 * time stamps, status colours and icons. onBindViewHolder sets every text first, then styles desc2
 * and desc by their content, then resolves icon1, icon2 and the tick. It finishes with
 * hideEmptyViews, which decides each direct child's visibility from what was just bound, so that
 * call must stay last. Rows are recycled, so each styling branch either resets what a previous
 * item may have set or overwrites it. Clicks on the whole row and on the icon area go to separate
 * callback methods, both keyed by adapter position.
 */
package com.lorvinia.android.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvinia.android.R;
import com.lorvinia.android.custom.MyCircleTransform;
import com.lorvinia.android.helper.Utils;
import com.lorvinia.android.model.Generic;
import com.mikepenz.iconics.IconicsDrawable;
import com.squareup.picasso.Picasso;

import java.util.List;

public class GenericAdapter extends RecyclerView.Adapter<GenericAdapter.DummyVH>{

    /**
     * Read by reference on each bind and on getItemCount, so the caller must notify the adapter
     * after changing it.
     */
    List<Generic> genericList;
    Context context;

    public GenericAdapter(Context context, List<Generic> genericList) {
        this.genericList = genericList;
        this.context = context;
    }

    /**
     * Optional; with no callback, both row clicks and icon-area clicks are ignored.
     */
    Callback callback;
    public interface Callback{
        void onItemClicked(int position);
        void onProfileClicked(int position);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public DummyVH onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_generic, parent, false);
        return new DummyVH(v, this);
    }

    @Override
    public void onBindViewHolder(DummyVH holder, int position) {

        Generic generic = genericList.get(position);

        holder.titleTextView.setText(generic.getTitle());
        holder.subtitleTextView.setText(generic.getSubtitle());
        holder.descTextView.setText(generic.getDesc());
        holder.statusTextView.setText(generic.getStatus());

        if(generic.getDesc2() != null){
            // Bold is added on top of the view's current typeface for any non-null desc2.
            holder.desc2TextView.setTypeface(holder.desc2TextView.getTypeface(), Typeface.BOLD);

            // An "A:" prefix marks a time stamp compared against the stored opening time; a "D:"
            // part adds a second stamp compared against the stored closing time.
            if(generic.getDesc2().startsWith("A:")){
                if(generic.getDesc2().contains("D:")){
                    Spannable wordToSpan = new SpannableString(generic.getDesc2());

                    // For example "A: 09:40 | D: 17:30" splits into "A: 09:40 " and " D: 17:30",
                    // trimmed to "A: 09:40" and "D: 17:30"; substring(3) then drops the
                    // three-character label, leaving "09:40" and "17:30".
                    String[] tokens = generic.getDesc2().split("\\|");
                    String openingTime = tokens[0].trim();
                    String closingTime = tokens[1].trim();
                    Utils.logger(generic.getDesc2());
                    Utils.logger(openingTime+","+closingTime);

                    int openingColor = ContextCompat.getColor(context, R.color.md_green_500);
                    // Red when Utils.getDiffBetweenTwoTimes, given this time and the stored
                    // opening time, returns more than the grace value parsed from
                    // Utils.loadGraceTime; otherwise green.
                    long openingDiff = Utils.getDiffBetweenTwoTimes(openingTime.substring(3, openingTime.length()), Utils.loadOpeningTime(context));
                    if(openingDiff > Integer.parseInt(Utils.loadGraceTime(context)))
                        openingColor = ContextCompat.getColor(context, R.color.md_red_500);

                    int closingColor = ContextCompat.getColor(context, R.color.md_green_500);
                    long closingDiff = Utils.getDiffBetweenTwoTimes(closingTime.substring(3, closingTime.length()), Utils.loadClosingTime(context));
                    // Closing turns red only when the difference is negative and its size exceeds
                    // the grace value; a positive difference of any size stays green.
                    if(closingDiff < 0 && Math.abs(closingDiff) > Integer.parseInt(Utils.loadGraceTime(context)))
                        closingColor = ContextCompat.getColor(context, R.color.md_red_500);

                    // In the example the first "|" is at index 9, so the opening colour covers
                    // characters 0 to 8 and the closing colour runs from 10 to the end, leaving
                    // the bar itself uncoloured.
                    int index = generic.getDesc2().indexOf("|");

                    wordToSpan.setSpan(new ForegroundColorSpan(openingColor), 0, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    wordToSpan.setSpan(new ForegroundColorSpan(closingColor), index+1, wordToSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    holder.desc2TextView.setText(wordToSpan);
                }
                else{
                    // Only an arrival stamp: the whole text is green unless the opening-time
                    // difference passes the grace value, using the same test as the two-part case.
                    holder.desc2TextView.setText(generic.getDesc2());
                    holder.desc2TextView.setTextColor(ContextCompat.getColor(context, R.color.md_green_500));

                    long diff = Utils.getDiffBetweenTwoTimes(generic.getDesc2().substring(3, generic.getDesc2().length()), Utils.loadOpeningTime(context));
                    if(diff > Integer.parseInt(Utils.loadGraceTime(context))) holder.desc2TextView.setTextColor(ContextCompat.getColor(context, R.color.md_red_500));
                }
            }
            else{
                // Any desc2 without the "A:" prefix is treated as a status word, green by default.
                holder.desc2TextView.setText(generic.getDesc2());
                holder.desc2TextView.setTextColor(ContextCompat.getColor(context, R.color.md_green_500));

                // Matches are case-insensitive: started is blue, running yellow, complete dark
                // green and nonexistent dark red; other words keep the default green.
                if(generic.getDesc2().equalsIgnoreCase("started")) holder.desc2TextView.setTextColor(ContextCompat.getColor(context, R.color.md_blue_800));
                else if(generic.getDesc2().equalsIgnoreCase("running")) holder.desc2TextView.setTextColor(ContextCompat.getColor(context, R.color.md_yellow_800));
                else if(generic.getDesc2().equalsIgnoreCase("complete")) holder.desc2TextView.setTextColor(ContextCompat.getColor(context, R.color.md_green_800));
                else if(generic.getDesc2().equalsIgnoreCase("nonexistent")) holder.desc2TextView.setTextColor(ContextCompat.getColor(context, R.color.md_red_800));
            }
        }

        // A desc starting with "Status" is split at the first "|": purple before it, brown from
        // the bar onward, so the bar takes the second colour. For example "Status: Open|Due" gives
        // purple "Status: Open" and brown "|Due"; with no bar the whole text is purple.
        if(generic.getDesc() != null && generic.getDesc().startsWith("Status")){
            String status = generic.getDesc();
            Spannable wordToSpan = new SpannableString(status);

            int color1 = ContextCompat.getColor(context, R.color.md_purple_500);
            int color2 = ContextCompat.getColor(context, R.color.md_brown_500);

            if(status.contains("|")){
                int indexLeft = 0;
                int indexRight = status.indexOf("|");
                wordToSpan.setSpan(new ForegroundColorSpan( color1 ), indexLeft, indexRight, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                wordToSpan.setSpan(new ForegroundColorSpan( color2 ), indexRight, wordToSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else wordToSpan.setSpan(new ForegroundColorSpan( color1 ), 0, wordToSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.descTextView.setText(wordToSpan);
            holder.descTextView.setTypeface(holder.descTextView.getTypeface(), Typeface.BOLD);
        }
        else holder.descTextView.setTypeface(null, Typeface.NORMAL);

        // A null status2 leaves the view empty, so hideEmptyViews hides it.
        holder.status2TextView.setText(generic.getStatus2());

        // icon1 accepts four forms. "false" shows the default user image, and a "faw" or "gmd"
        // prefix names an icon-font glyph. An "http" URL is circle-cropped, and "local" with
        // "profile" or "building" uses a bundled drawable. A reused row first drops the previous
        // item's image and any load still pending for it.
        Picasso.with(context).cancelRequest(holder.icon1ImageView);
        holder.icon1ImageView.setImageDrawable(null);
        if(generic.getIcon1() != null){
            holder.icon1ImageView.setVisibility(View.VISIBLE);

            // Compared case-insensitively, so "FALSE" also shows the default user image.
            if(generic.getIcon1().equalsIgnoreCase("false")){
                Picasso.with(context).load(R.drawable.user)
                        .fit()
                        .centerInside()
                        .into(holder.icon1ImageView);
            }
            else if(generic.getIcon1().startsWith("faw") || generic.getIcon1().startsWith("gmd")){
                holder.icon1ImageView.setVisibility(View.VISIBLE);
                // The glyph is looked up by the icon1 name, then redrawn in the primary colour at
                // the large icon size.
                holder.icon1ImageView.setImageDrawable(new IconicsDrawable(context)
                        .icon(new IconicsDrawable(context, generic.getIcon1()).getIcon())
                        .colorRes(R.color.colorPrimary)
                        .sizeRes(R.dimen._45sdp)
                );
            }
            else if(generic.getIcon1().startsWith("http")){
                // MyCircleTransform receives the item's border flag and colour, so an http icon
                // and a local icon can have the same circular frame.
                Picasso.with(context).load(generic.getIcon1())
                        .fit()
                        .centerInside()
                        .transform(new MyCircleTransform(generic.isBorderIcon1(), generic.getBorderIcon1Color()))
                        .into(holder.icon1ImageView);
            }
            else if(generic.getIcon1().startsWith("local")){
                if(generic.getIcon1().contains("profile")){
                    Picasso.with(context).load(R.drawable.user)
                            .fit()
                            .centerInside()
                            .transform(new MyCircleTransform(generic.isBorderIcon1(), generic.getBorderIcon1Color()))
                            .into(holder.icon1ImageView);
                }
                else if(generic.getIcon1().contains("building")){
                    Picasso.with(context).load(R.drawable.building)
                            .fit()
                            .centerInside()
                            .transform(new MyCircleTransform(generic.isBorderIcon1(), generic.getBorderIcon1Color()))
                            .into(holder.icon1ImageView);
                }
            }
        }
        else holder.icon1ImageView.setVisibility(View.GONE);

        if(generic.getIcon2() != null){
            holder.icon2ImageView.setVisibility(View.VISIBLE);
            // icon2 is taken as an icon-font name only, drawn smaller and in green.
            holder.icon2ImageView.setImageDrawable(new IconicsDrawable(context)
                    .icon(new IconicsDrawable(context, generic.getIcon2()).getIcon())
                    .colorRes(R.color.md_green_500)
                    .sizeRes(R.dimen._15sdp)
            );
        }
        else holder.icon2ImageView.setVisibility(View.GONE);

        if(generic.isVerfied()) holder.tickImageView.setVisibility(View.VISIBLE);
        else holder.tickImageView.setVisibility(View.GONE);

        // Offline rows are grey; other rows have no background, so a reused row loses the grey.
        if(generic.isOffline()) holder.rootLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.md_grey_200));
        else holder.rootLayout.setBackground(null);

        // This must run after every text and image above has been set, because it decides
        // visibility from the bound content. It hides empty views and shows a text view with text.
        hideEmptyViews(holder.rootLayout);
    }

    /**
     * Checks direct children only. Empty text views and image views with no drawable are set to
     * GONE; a text view of a reused row shows again once it has text.
     */
    private void hideEmptyViews(RelativeLayout rootLayout) {

        for(int i=0; i<rootLayout.getChildCount(); i++){
            View view = rootLayout.getChildAt(i);
            if(view instanceof TextView){
                String text = ((TextView) view).getText().toString();
                view.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
            }
            else if(view instanceof ImageView){
                // Image views are never made visible here. Bind sets icon1, icon2 and the tick
                // itself beforehand, and any of them without a drawable at this moment is hidden,
                // for example a "local" icon1 naming neither profile nor building.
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

    public static class DummyVH extends RecyclerView.ViewHolder
                                        implements View.OnClickListener{

        final RelativeLayout rootLayout;
        final TextView titleTextView;
        final TextView subtitleTextView;
        final TextView descTextView;
        final TextView desc2TextView;
        final TextView statusTextView;
        final TextView status2TextView;
        final ImageView icon1ImageView;
        final ImageView icon2ImageView;
        final ImageView tickImageView;
        /**
         * Separate click target inside the row; its clicks are reported as profile clicks instead
         * of item clicks.
         */
        final RelativeLayout iconLayout;
        final GenericAdapter adapter;

        public DummyVH(View view, GenericAdapter adapter) {
            super(view);

            rootLayout = view.findViewById(R.id.generic_root);
            titleTextView = view.findViewById(R.id.generic_title);
            subtitleTextView = view.findViewById(R.id.generic_subtitle);
            descTextView = view.findViewById(R.id.generic_desc);
            desc2TextView = view.findViewById(R.id.generic_desc2);
            statusTextView = view.findViewById(R.id.generic_status);
            status2TextView = view.findViewById(R.id.generic_status2);
            icon1ImageView = view.findViewById(R.id.generic_icon1);
            icon2ImageView = view.findViewById(R.id.generic_icon2);
            tickImageView = view.findViewById(R.id.generic_icon_tick);
            iconLayout = view.findViewById(R.id.generic_icon_layout);

            // Blank at creation so a new row shows nothing until its first bind.
            titleTextView.setText("");
            subtitleTextView.setText("");
            descTextView.setText("");
            desc2TextView.setText("");
            statusTextView.setText("");
            status2TextView.setText("");

            this.adapter = adapter;

            view.setOnClickListener(this);
            // Both views share this listener, and onClick tells them apart by the clicked view's
            // id.
            iconLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            if(adapter.callback == null) return;

            // getAdapterPosition gives RecyclerView.NO_POSITION while the row is being removed, so
            // either callback can receive -1.
            if(v.getId() == R.id.generic_icon_layout){
                adapter.callback.onProfileClicked(getAdapterPosition());
            }
            else{
                adapter.callback.onItemClicked(getAdapterPosition());
            }
        }
    }
}
