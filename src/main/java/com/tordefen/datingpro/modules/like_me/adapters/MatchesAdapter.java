/*
 * Feeds MatchesActivity's RecyclerView with one card per loaded user and a single footer row after
 * them. The item count is therefore the user count plus one, and the footer's position equals
 * mUsers.size(). updateData appends users and registers the adapter as an Observer on each, so any
 * notification from a user refreshes the whole list. The footer's button shows while the reported
 * total exceeds the users held, and it calls nextPage on the host activity. Tapping a card opens
 * that user's profile by id.
 */
package com.tordefen.datingpro.modules.like_me.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.application.Base;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.datingpro.modules.like_me.MatchesActivity;
import com.tordefen.datingpro.modules.like_me.R;
import com.tordefen.datingpro.modules.users.models.User;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class MatchesAdapter extends RecyclerView.Adapter<MatchesAdapter.ViewHolder> implements Observer {

    private final int TYPE_CARD = 0;
    private final int TYPE_FOOTER = 1;

    private ArrayList<User> mUsers;
    /**
     * Total match count last passed to updateData, compared against mUsers.size() to decide
     * whether more pages remain.
     */
    private int count = 0;

    public MatchesAdapter() {
        mUsers = new ArrayList<>();
        // Starts with no users and a zero total, so the list shows only the footer with its button
        // hidden.
        updateData(new User[0], 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType, so exactly one footer holder is created for the
        // last position.
        if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.matches_more, parent, false);
            return new MoreViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.matches_card, parent, false);
            return new CardViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (isFooter(position)) {
            MoreViewHolder moreViewHolder = (MoreViewHolder) holder;

            // Example: a total of 25 with 10 users loaded shows the button; once 25 are loaded it
            // is hidden.
            if (count > mUsers.size()) {
                moreViewHolder.mButton.setVisibility(View.VISIBLE);
            } else {
                moreViewHolder.mButton.setVisibility(View.GONE);
            }
            // Layout params are reset to full width and wrapped height on every bind.
            moreViewHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));

        } else {
            CardViewHolder cardViewHolder = (CardViewHolder) holder;
            // The application context is used only to read the fallback years string.
            Context context =  Base.getInstance().getApplicationContext();

            User user = mUsers.get(position);
            cardViewHolder.mUserId = user.getId();
            cardViewHolder.mName.setText(user.getName());
            // Example: age 27 becomes "27 " followed by the localized years suffix.
            cardViewHolder.mAge.setText(user.getAge() + " "
                    + LanguagePages.getInstance().get("y_o", context.getString(R.string.text_years)));
            cardViewHolder.mLocation.setText(user.getLocation());
            // The icon is looked up by the "big" size key; when no bitmap is present the logo view
            // is left untouched.
            Bitmap bitmap = user.getIcon().get("big");

            if (bitmap != null) {
                // The bitmap is scaled to 100x100 with filtering before display.
                cardViewHolder.mLogo.setImageBitmap(
                        Bitmap.createScaledBitmap(bitmap, 100, 100, true));
            }

            // The last card hides its separator, since the footer follows it directly.
            if (position == (mUsers.size() - 1)) {
                cardViewHolder.mSeparator.setVisibility(View.GONE);
            } else {
                cardViewHolder.mSeparator.setVisibility(View.VISIBLE);
            }
            cardViewHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
        }
    }

    @Override
    public int getItemCount() {
        // The extra slot is the footer, so the count is 1 even with no users.
        return mUsers.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if(position == mUsers.size()) {
            return TYPE_FOOTER;
        }
        return TYPE_CARD;
    }

    /**
     * Appends without removing duplicates, and overwrites the stored total with the latest
     * reported count.
     */
    public void updateData(User[] data, int count) {
        this.count = count;
        for (User user : data) {
            // Each user added here triggers a full refresh through update() whenever it notifies
            // its observers.
            user.addObserver(this);
            mUsers.add(user);
        }
        notifyDataSetChanged();
    }

    @Override
    public void update(Observable observable, Object data) {
        notifyDataSetChanged();
    }

    public boolean isFooter(int position) {
        return position == mUsers.size();
    }

    /**
     * Removes the users but leaves count and the observer registrations unchanged.
     */
    public void clearData() {
        mUsers.clear();
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(View itemView) {
            super(itemView);
        }

    }

    public static class CardViewHolder extends ViewHolder {

        /**
         * Set on every bind, so showProfile always opens the user currently shown in this card.
         */
        private int mUserId;
        private LinearLayout mCard;
        private ImageView mLogo;
        private TextView mName;
        private TextView mAge;
        private TextView mLocation;
        private TextView mSeparator;
        private LinearLayout mLayout;

        CardViewHolder(final View itemView) {
            super(itemView);

            mCard = (LinearLayout) itemView.findViewById(R.id.user);
            mLogo = (ImageView) itemView.findViewById(R.id.logo);
            mName = (TextView) itemView.findViewById(R.id.name);
            mAge = (TextView) itemView.findViewById(R.id.age);
            mLocation = (TextView) itemView.findViewById(R.id.location);
            mSeparator = (TextView) itemView.findViewById(R.id.separator);

            mCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProfile(itemView);
                }
            });
            mLayout = (LinearLayout) itemView.findViewById(R.id.layout);

        }

        /**
         * The view argument is not used; only mUserId is passed, under the key "id".
         */
        public void showProfile(View view) {
            Bundle bundle = new Bundle();
            bundle.putInt("id", mUserId);

            Base.getInstance().startModuleActivity("users", "ProfileActivity", bundle);
        }

        @Override
        protected void finalize() throws Throwable {
            mLogo.setImageDrawable(null);
            super.finalize();
        }
    }

    public static class MoreViewHolder extends ViewHolder {

        private Button mButton;
        private LinearLayout mLayout;

        MoreViewHolder(View itemView) {
            super(itemView);

            mButton = (Button) itemView.findViewById(R.id.btMore);
            // Stays hidden until onBindViewHolder finds more users remaining.
            mButton.setVisibility(View.GONE);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast requires the button's context to be the hosting MatchesActivity
                    // itself; any other context throws ClassCastException.
                    MatchesActivity activity = (MatchesActivity) v.getContext();
                    activity.nextPage();
                }
            });
            mLayout = (LinearLayout) itemView.findViewById(R.id.layout);
        }
    }
}
