/*
 * Lists nearby users as cards in a RecyclerView, followed by a single footer row with a "more"
 * button. updateData appends a page of users and records the total count passed in; the footer
 * button shows only while that total exceeds the loaded users, and clicking it asks
 * NearestUsersListActivity for the next page. Each card opens its user's profile on click. The
 * adapter observes every added user, so a notification from any of them redraws the list.
 */
package com.tordefen.datingpro.modules.users.adapters;

import android.os.Bundle;
import android.support.v7.widget.CardView;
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
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.modules.users.NearestUsersListActivity;
import com.tordefen.datingpro.modules.users.R;
import com.tordefen.datingpro.modules.users.models.User;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class NearestUsersListAdapter extends RecyclerView.Adapter<NearestUsersListAdapter.ViewHolder> implements Observer {

    private final int TYPE_CARD = 0;
    private final int TYPE_FOOTER = 1;

    /**
     * Grows page by page; updateData only appends, and clearData empties it.
     */
    private ArrayList<User> mDataset = new ArrayList<User>();
    /**
     * The owning activity, used as the Picasso context and asked for the next page.
     */
    private NearestUsersListActivity mContext;
    /**
     * Total number of users available, as passed to updateData; it is compared with
     * mDataset.size() to decide whether the more button shows.
     */
    private int count = 0;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View v) {
            super(v);
        }
    }

    public static class CardViewHolder extends ViewHolder {
        CardView mUserCard;
        TextView mUserName;
        TextView mUserAge;
        ImageView mUserPhoto;
        LinearLayout mLayout;
        /**
         * Id of the user bound to this card, set on every bind so the click listener, created once
         * per holder, opens the right profile.
         */
        int mUserId;

        CardViewHolder(final View itemView) {
            super(itemView);
            mUserCard = (CardView) itemView.findViewById(R.id.user_card);
            mUserName = (TextView) itemView.findViewById(R.id.user_name);
            mUserAge = (TextView) itemView.findViewById(R.id.user_age);
            mUserPhoto = (ImageView) itemView.findViewById(R.id.user_photo);
            mUserCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProfile(itemView);
                }
            });
            mLayout = (LinearLayout) itemView.findViewById(R.id.layout);
        }

        @Override
        protected void finalize() throws Throwable {
            // Drops the photo drawable when the holder is garbage collected.
            mUserPhoto.setImageDrawable(null);
            super.finalize();
        }

        /**
         * Starts ProfileActivity of the users module, passing the bound user's id under the key
         * "id".
         */
        public void showProfile(View view) {
            Bundle bundle = new Bundle();
            bundle.putInt("id", mUserId);
            Base.getInstance().startModuleActivity("users", "ProfileActivity", bundle);
        }

    }

    public static class MoreViewHolder extends ViewHolder {
        Button mButton;
        LinearLayout mLayout;

        MoreViewHolder(View v) {
            super(v);
            mButton = (Button) v.findViewById(R.id.btMore);
            // Hidden until binding finds more users left to load.
            mButton.setVisibility(View.GONE);
            mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public NearestUsersListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
        NearestUsersListAdapter.ViewHolder vh = null;
        switch (viewType) {
            case TYPE_FOOTER:
                View footerView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.nearest_users_more, parent, false);
                vh = new MoreViewHolder(footerView);
                break;
            case TYPE_CARD:
            // Any view type other than the footer gets a user card.
            default:
                View cardView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.nearest_users_card, parent, false);
                vh = new CardViewHolder(cardView);
        }
        return vh;
    }

    public NearestUsersListAdapter(NearestUsersListActivity context) {
        mContext = context;
        // Starts with no users and a total of 0, so the list shows only the footer, with its
        // button hidden.
        updateData(new ArrayList<User>(), 0);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

            if (isFooter(position)) {
                MoreViewHolder moreHolder = (MoreViewHolder) holder;
                moreHolder.mButton.setText(LanguagePages.getInstance().get("view_more", moreHolder.mButton.getContext().getString(R.string.btn_more)));
                // E.g. count 25 with 10 users loaded shows the button in the footer at position
                // 10; once all 25 are loaded it is hidden.
                if (count > mDataset.size())
                    moreHolder.mButton.setVisibility(View.VISIBLE);
                else
                    moreHolder.mButton.setVisibility(View.GONE);
                moreHolder.mButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mContext.nextPage();
                    }
                });
                moreHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            } else {
                CardViewHolder cardHolder = (CardViewHolder) holder;
                // The id is stored so a click on this card opens this user.
                cardHolder.mUserId = mDataset.get(position).getId();
                String name = mDataset.get(position).getName();

                // Names may carry HTML markup, which Html.fromHtml renders.
                cardHolder.mUserName.setText(Html.fromHtml(name));

                // Loads the user's "big" icon resized to 200 by 200, skipping the disk cache
                // lookup, with the dummy logo shown while loading and on failure.
                Picasso.with(mContext).load(mDataset.get(position).getIcon().getImagePath("big"))
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .placeholder(R.drawable.user_logo_dummy)
                        .error(R.drawable.user_logo_dummy)
                        .resize(200, 200)
                        .into(cardHolder.mUserPhoto, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError() {
                                // A failed load while offline opens ConnectActivity; a failure
                                // while online keeps the dummy image.
                                if (!Utils.isConnectedToInternet())
                                    Base.getInstance().startBaseActivity("ConnectActivity");
                            }
                        });
                cardHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }

    }



    @Override
    public int getItemCount() {
        // One card per loaded user plus the footer.
        return mDataset.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == mDataset.size()) return TYPE_FOOTER;
        return TYPE_CARD;
    }

    public void updateData(ArrayList<User> newUsers, int newCount) {
        // count is replaced, not added to, while the users are appended to the existing list.
        count = newCount;
        for (User user : newUsers) {
            mDataset.add(user);
            // Each new user is observed, so a later notification from it triggers update and
            // redraws the list.
            user.addObserver(this);
        }
        notifyDataSetChanged();
    }

    public void clearData() {
        // Empties the list but does not notify; the view shows the change at the next
        // notifyDataSetChanged, such as the one in updateData.
        mDataset.clear();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Any notification from an observed user redraws every row.
        notifyDataSetChanged();
    }

    public boolean isFooter(int position) {
        // The footer sits just after the last loaded user, e.g. at position 10 when 10 users are
        // loaded.
        return position == mDataset.size();
    }
}
