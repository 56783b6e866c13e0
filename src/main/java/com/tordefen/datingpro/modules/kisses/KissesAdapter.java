/*
 * Shows the loaded kisses as cards followed by one footer row holding a "more" button. The item
 * count is always the number of kisses plus one, so the footer is the last position even when the
 * list is empty. updateData appends kisses and stores the total count from the server, and the
 * footer button is shown only while that total exceeds the kisses loaded. Clicking it calls the
 * fragment's nextPage, which fetches the next page and appends it through updateData.
 */
package com.tordefen.datingpro.modules.kisses;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.application.Base;
import com.tordefen.application.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Adapter for grid/list
 * 
 */

public class KissesAdapter extends RecyclerView.Adapter<KissesAdapter.ViewHolder> implements Observer {

    private final int TYPE_CARD   = 0;
    private final int TYPE_FOOTER = 1;


    private ArrayList< Kiss > mKisses = new ArrayList<>();
    /**
     * Total number of kisses reported by the server, compared against the loaded size to decide
     * whether the footer button shows.
     */
    private int count = 0;
    private KissesFragment mKissesFragment;

    /**
     * Constructor
     * @param kissesFragment - a link to the fragment
     */
    public KissesAdapter(KissesFragment kissesFragment) {
        mKissesFragment = kissesFragment;

        // Starts with no kisses and a count of 0, so only the footer exists and its button is
        // hidden.
        updateData(new Kiss[0], 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.kisses_more, parent, false);
            return new MoreViewHolder(view);
        }

        // The card layout depends on the Android version, with a separate layout below Lollipop.
        View view = LayoutInflater.from(parent.getContext())
                    .inflate(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                            ? R.layout.kisses_card
                            : R.layout.kisses_card_kitkat, parent, false);
        return new CardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder vH, int position) {
        
        if (isFooter(position)) {
            MoreViewHolder holder = (MoreViewHolder) vH;
            // Example: with a count of 25 and 10 kisses loaded, the button shows; once 25 are
            // loaded, it is hidden.
            if (count > mKisses.size()) {
                holder.mButton.setVisibility(Button.VISIBLE);
            } else {
                holder.mButton.setVisibility(Button.GONE);
            }
        } else {
            final CardViewHolder holder = (CardViewHolder) vH;

            final Kiss kiss = mKisses.get(position);

            // The comment text is unescaped from Java-style escapes before display, and the
            // nickname is rendered as HTML.
            holder.mComment.setText(StringEscapeUtils.unescapeJava(kiss.comment));
            holder.mDateCreated.setText(kiss.dateCreated);
            holder.mNickName.setText(Html.fromHtml(kiss.nickName));

            // A viewed value of 0 marks the kiss as new; the visibility is set in both branches
            // because holders are reused.
            if (kiss.viewed == 0) {
                holder.mNewKissMark.setVisibility(ImageView.VISIBLE);
            } else {
                holder.mNewKissMark.setVisibility(ImageView.GONE);
            }

            // The sender logo is loaded at 150x150 with the dummy logo as placeholder and error
            // image; an offline error opens ConnectActivity.
            Picasso.with(mKissesFragment.getContext()).load(kiss.userLogoUrl).placeholder(R.drawable.user_logo_dummy).error(R.drawable.user_logo_dummy).resize(150, 150).into(holder.mUserLogo, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                    if (!Utils.isConnectedToInternet()) {
                        Base act = Base.getInstance();
                        act.startBaseActivity("ConnectActivity");
                    }
                }
            });
            // The kiss picture is loaded at 32x32 with a different dummy image as placeholder and
            // error image.
            Picasso.with(mKissesFragment.getContext()).load(kiss.userKissUrl).placeholder(R.drawable.user_logo_dummy_old).error(R.drawable.user_logo_dummy_old).resize(32, 32).into(holder.mKissImage, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                    if (!Utils.isConnectedToInternet()) {
                        Base act = Base.getInstance();
                        act.startBaseActivity("ConnectActivity");
                    }
                }
            });

            // Tapping the logo opens the other user's profile, passing userId as "id".
            holder.mUserLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle extras = new Bundle();
                    extras.putInt("id", kiss.userId);
                    Base act = Base.getInstance();
                    act.startModuleActivity("users", "ProfileActivity", extras);
                }
            });

            // The last card hides its separator, and the others show it again because holders are
            // reused.
            if (position == mKisses.size() - 1) {
                holder.mSeparator.setVisibility(TextView.GONE);
            } else {
                holder.mSeparator.setVisibility(TextView.VISIBLE);
            }

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            holder.mLayout.setLayoutParams(lp);
        }
    }

    @Override
    public int getItemCount() {
        // The extra item is the footer.
        return mKisses.size()+1;
    }

    @Override
    public int getItemViewType(int position) {

        // The position just past the last kiss is the footer; every other position is a card.
        if (position == mKisses.size()) {
            return TYPE_FOOTER;
        }
        return TYPE_CARD;
    }

    /**
     * Add new data to adapter
     * @param elements
     * @param count
     */
    public void updateData(Kiss[] elements, int count) {
        // Kisses are appended rather than replaced, while the count is overwritten, so each page
        // adds to what is already shown.
        this.count = count;
        for (Kiss el : elements) {
            mKisses.add(el);
        }
        notifyDataSetChanged();
    }

    @Override
    public void update(Observable observable, Object data) {
        notifyDataSetChanged();
    }

    /**
     * Checking if the view is a footer.
     * @param position the index of the view
     * @return true if footer else false
     */
    public boolean isFooter(int position) {
        return position == mKisses.size();
    }

    /**
    * Clears kisses from adapter
    */
    public void clearData() {
        // The list is emptied without notifying the view, so a following updateData is what
        // refreshes it.
        mKisses.clear();
    }

    public static class CardViewHolder extends ViewHolder {

        private LinearLayout   mLayout;
        private LinearLayout   mCard;
        private ImageView      mUserLogo;
        private ImageView      mKissImage;
        private TextView       mComment;
        private TextView       mDateCreated;
        private TextView       mSeparator;
        private TextView       mNickName;
        private ImageView      mNewKissMark;

        /**
         * Card view holder class
         * @param itemView
         */
        CardViewHolder(View itemView) {
            super(itemView);

            mLayout       = (LinearLayout)   itemView.findViewById(R.id.layout);
            mCard         = (LinearLayout)   itemView.findViewById(R.id.card);
            mUserLogo     = (ImageView)      itemView.findViewById(R.id.userlogo);
            mKissImage    = (ImageView)      itemView.findViewById(R.id.kissImage);
            mNewKissMark  = (ImageView)      itemView.findViewById(R.id.new_kiss_mark);
            mComment      = (TextView)       itemView.findViewById(R.id.tvComment);
            mDateCreated  = (TextView)       itemView.findViewById(R.id.tvDate);
            mSeparator    = (TextView)       itemView.findViewById(R.id.separator);
            mNickName     = (TextView)       itemView.findViewById(R.id.tvNickName);
        }

        @Override
        protected void finalize () throws Throwable {
            mUserLogo.setImageDrawable(null);
            super.finalize();
        }
    }

    /**
     * Not static, because the button's click handler calls back into the adapter's fragment.
     */
    public class MoreViewHolder extends ViewHolder {
        private Button mButton;

        /**
         * Footer view holder class
         * @param itemView
         */
        MoreViewHolder(View itemView) {
            super(itemView);
            mButton = (Button) itemView.findViewById(R.id.btMore);
            // Hidden until onBindViewHolder compares count with the loaded size.
            mButton.setVisibility(Button.GONE);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mKissesFragment.nextPage();
                }
            });
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
