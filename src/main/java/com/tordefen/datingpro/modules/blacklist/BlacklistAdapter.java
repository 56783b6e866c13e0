/*
 * Shows a list of users as cards in a RecyclerView, followed by one footer row whose More button
 * asks BlacklistActivity for the next page. Pages arrive through updateData, which appends users
 * and registers the adapter as an observer of each one, so any change a User reports redraws the
 * list. In delete mode each card shows a checkbox; ticked user ids collect in mSelectedItems,
 * getChecked hands them out, and removeData drops those users from the list and from the total.
 */
package com.tordefen.datingpro.modules.blacklist;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.tordefen.application.Base;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.modules.users.models.User;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class BlacklistAdapter extends RecyclerView.Adapter<BlacklistAdapter.ViewHolder> implements Observer {

    private final int TYPE_CARD = 0;
    private final int TYPE_FOOTER = 1;
    private final Context mContext;
    private ArrayList<User> mDataset = new ArrayList<>();
    /**
     * Total passed to updateData; the footer shows More only while it is larger than the number of
     * loaded users, and removeData lowers it by the number of ids removed.
     */
    public int count = 0;
    private Map<String, Object> mViewDates = new LinkedTreeMap<String, Object>();
    /**
     * User ids, not adapter positions, ticked in delete mode; the checkbox listener keeps them
     * free of duplicates.
     */
    private ArrayList<Integer> mSelectedItems = new ArrayList<Integer>();
    private boolean mDeleteMode = false;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Card row; mUserId holds the id of the user bound last, and both the click handler and the
     * checkbox listener read it.
     */
    public static class CardViewHolder extends ViewHolder {

        LinearLayout mUserCard;
        TextView mUserName;
        ImageView mUserPhoto;
        TextView mViewDate;
        LinearLayout mLayout;
        CheckBox mDelete;
        int mUserId;

        CardViewHolder(View itemView) {
            super(itemView);
            mUserCard = (LinearLayout) itemView.findViewById(R.id.blacklist_card);
            mUserName = (TextView) itemView.findViewById(R.id.user_name);
            mUserPhoto = (ImageView) itemView.findViewById(R.id.user_photo);
            mViewDate = (TextView) itemView.findViewById(R.id.view_date);
            mDelete = (CheckBox) itemView.findViewById(R.id.delete);
            mUserCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showProfile(itemView);
                }
            });
            mLayout = (LinearLayout) itemView.findViewById(R.id.layout);
        }

        /**
         * Opens ProfileActivity of the users module through Base, passing the bound user's id
         * under the key "id".
         */
        public void showProfile(View view) {
            Bundle extras = new Bundle();
            extras.putInt("id", mUserId);
            Base.getInstance().startModuleActivity("users", "ProfileActivity", extras);
        }
    }

    /**
     * Footer row; its button starts hidden and onBindViewHolder decides whether to show it.
     */
    public static class MoreViewHolder extends ViewHolder {

        Button mButton;
        LinearLayout mLayout;

        MoreViewHolder(View v) {
            super(v);
            mButton = (Button) v.findViewById(R.id.btMore);
            mButton.setVisibility(View.GONE);
            // The view's context is the BlacklistActivity or a ContextWrapper around it.
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context = view.getContext();
                    ((BlacklistActivity) (context instanceof BlacklistActivity ? context : ((ContextWrapper) context).getBaseContext())).nextPage();
                }
            });
            mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }
    }

    public BlacklistAdapter(Context context) {
        mContext = context;
        // Starts with no users and a total of 0, so only the footer row exists and its More button
        // stays hidden.
        updateData(new ArrayList<User>(), 0);
    }

    @Override
    public BlacklistAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.blacklist_more, parent, false);
            return new MoreViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.blacklist_card, parent, false);

        return new CardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        if (isFooter(position)) {
            MoreViewHolder mHolder = (MoreViewHolder) holder;
            mHolder.mButton.setText(LanguagePages.getInstance().get("view_more", mHolder.mButton.getContext().getString(R.string.btn_more)));
            // For example, a total of 25 with 20 users loaded shows the button, while 20 of 20
            // hides it.
            if (count > mDataset.size()) {
                mHolder.mButton.setVisibility(View.VISIBLE);
            } else {
                mHolder.mButton.setVisibility(View.GONE);
            }
            mHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            final CardViewHolder mHolder = (CardViewHolder) holder;
            // The id is stored before the checkbox is set below, because setChecked fires the
            // listener, which reads mUserId.
            mHolder.mUserId = mDataset.get(position).getId();
            String title = mDataset.get(position).getName();

            mHolder.mUserName.setText(Html.fromHtml(title));

            // Loads the small icon resized to 70x70 with the dummy logo as placeholder and error
            // image; NO_CACHE skips reading the response from the HTTP cache.
            Picasso.with(mContext).load(mDataset.get(position).getIcon().getImagePath("small"))
                    .networkPolicy(NetworkPolicy.NO_CACHE).placeholder(R.drawable.user_logo_dummy)
                    .error(R.drawable.user_logo_dummy).resize(70, 70).into(mHolder.mUserPhoto, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    // A failed load while offline opens ConnectActivity.
                    if (Utils.isConnectedToInternet()) {
                    } else {
                        Base.getInstance().startBaseActivity("ConnectActivity");
                    }
                }
            });

            mHolder.mDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    if (checked) {
                        if (!mSelectedItems.contains(mHolder.mUserId)) {
                            mSelectedItems.add(mHolder.mUserId);
                        }
                    } else if (mSelectedItems.contains(mHolder.mUserId)) {
                        // The cast selects remove(Object), which removes the id value; remove(int)
                        // would treat the id as a list index.
                        mSelectedItems.remove((Integer) mHolder.mUserId);
                    }
                }
            });

            if (mDeleteMode) {
                // A recycled holder shows this row's own check, not the previous row's.
                mHolder.mDelete.setChecked(mSelectedItems.contains(mHolder.mUserId));
                mHolder.mDelete.setVisibility(View.VISIBLE);
            } else {
                // Outside delete mode the box is cleared, and its listener then removes the id
                // from mSelectedItems, which setDeleteMode has already emptied.
                mHolder.mDelete.setChecked(false);
                mHolder.mDelete.setVisibility(View.GONE);
            }
            mHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer, so even an empty list has one item.
        return mDataset.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == mDataset.size()) {
            return TYPE_FOOTER;
        }
        return TYPE_CARD;
    }

    /**
     * Appends to the loaded users instead of replacing them, and overwrites the total with count.
     */
    public void updateData(ArrayList<User> data, int count) {
        this.count = count;
        for (User user : data) {
            mDataset.add(user);
            user.addObserver(this);
        }
        notifyDataSetChanged();
    }

    public boolean getDeleteMode() {
        return mDeleteMode;
    }

    public void setDeleteMode(boolean deleteMode) {
        // The selection is cleared on every toggle, so entering or leaving delete mode starts with
        // no ticked users.
        mSelectedItems.clear();
        mDeleteMode = deleteMode;
        notifyDataSetChanged();
    }

    /**
     * Keeps only users whose id is not in ids and lowers count by ids.length, e.g. 25 with 3 ids
     * becomes 22; it does not notify the RecyclerView itself.
     */
    public void removeData(Integer[] ids) {
        ArrayList<User> newData = new ArrayList<>();
        for (User user : mDataset) {
            if (!Arrays.asList(ids).contains(user.getId())) {
                newData.add(user);
            }
        }
        mDataset = newData;
        count -= ids.length;
    }

    /**
     * Returns the ticked ids in the order they were ticked, in the form removeData accepts.
     */
    public Integer[] getChecked() {
        return mSelectedItems.toArray(new Integer[0]);
    }

    @Override
    public void update(Observable observable, Object data) {
        notifyDataSetChanged();
    }

    public boolean isFooter(int position) {
        return position == mDataset.size();
    }
    /**
     * Empties the loaded users only; count and the users' observer registrations stay as they
     * were, and the RecyclerView is not notified.
     */
    public void clearData() {
        mDataset.clear();
    }
}
