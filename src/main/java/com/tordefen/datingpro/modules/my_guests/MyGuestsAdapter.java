/*
 * RecyclerView adapter that shows the loaded guest users as cards, followed by one footer row
 * holding a "more" button. mDataset grows only through updateData, which appends users, replaces
 * the total count and keeps the latest non-null view-date map. The adapter also registers as an
 * Observer of each User, so any change notification redraws the whole list. The footer always sits
 * at position mDataset.size(); its button is shown while the count exceeds the loaded users, and
 * it calls the activity's nextPage. Each card shows a name, an age, a formatted view date looked
 * up by user id and a thumbnail, and tapping it opens that user's profile.
 */
package com.tordefen.datingpro.modules.my_guests;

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
import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.R;
import com.tordefen.datingpro.modules.users.models.User;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class MyGuestsAdapter extends RecyclerView.Adapter<MyGuestsAdapter.ViewHolder> implements Observer {
    private ArrayList<User> mDataset = new ArrayList<User>();
    private final int TYPE_CARD = 0;
    private final int TYPE_FOOTER = 1;
    /**
     * Server total, compared with mDataset.size() to decide whether the footer button shows.
     */
    private int count = 0;
    /**
     * View dates keyed by the user id as a string; null until a non-null map is passed in.
     */
    private Map<String,Object> mViewDates;

    private final MyGuestsActivity activity;

    public MyGuestsAdapter(MyGuestsActivity activity) {
        this.activity = activity;
        // With an empty list this only sets count to 0 and notifies; mViewDates stays null.
        updateData(new ArrayList<User>(), 0, null);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View v;
        if (TYPE_FOOTER == viewType) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.guests_more, parent, false);
            return new MoreViewHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.guests_card, parent, false);
            return new CardViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder item, int position){
        if (isFooter(position)) {
            MoreViewHolder moreVH = (MoreViewHolder)item;
            moreVH.mButton.setText(LanguagePages.getInstance().get("view_more", moreVH.mButton.getContext().getString(R.string.btn_more)));
            // For example, a count of 25 with 20 users loaded shows the button, while 20 of 20
            // hides it.
            if (count > mDataset.size()) {
                moreVH.mButton.setVisibility(View.VISIBLE);
            } else {
                moreVH.mButton.setVisibility(View.GONE);
            }
            moreVH.mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.nextPage();
                }
            });
        } else {
            CardViewHolder cardVH = (CardViewHolder)item;
            cardVH.mUserId = mDataset.get(position).getId();
            String name = mDataset.get(position).getName();
            // The name is parsed as HTML, so markup or entities in output_name are rendered rather
            // than shown literally.
            cardVH.mUserName.setText(Html.fromHtml(name));
            String age = mDataset.get(position).getAge();
            cardVH.mUserAge.setText(age);

            try {
                // User id 42 is looked up under the key "42"; any exception, including one from a
                // null map, blanks the date and is reported.
                String viewDate = BaseActivity.formatDateAndTime(Utils.toString(mViewDates.get(Utils.toString(cardVH.mUserId))));
                cardVH.mViewDate.setText(viewDate);
            } catch (Exception e) {
                cardVH.mViewDate.setText("");
                Base.reportCrash(e);
            }


            // Loads the small thumbnail past the cache, resized to 70x70, with the dummy logo as
            // both placeholder and error image; a load error while offline opens ConnectActivity.
            Picasso.with(activity.getApplicationContext()).load(mDataset.get(position).getIcon().getImagePath("small")).networkPolicy(NetworkPolicy.NO_CACHE).placeholder(R.drawable.user_logo_dummy).error(R.drawable.user_logo_dummy).resize(70, 70).into(cardVH.mUserPhoto, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                    if (!Utils.isConnectedToInternet()) {
                        Base.getInstance().startBaseActivity("ConnectActivity");
                    }
                }
            });

            cardVH.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public int getItemCount() {
        // The extra item is the footer, so even an empty list has one row.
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
     * Appends rather than replaces; count is overwritten on every call, and a null view-date map
     * keeps the previous one.
     */
    public void updateData(ArrayList<User> _mDataset, int _count, Map<String,Object> _viewDates) {
        count = _count;
        if(_viewDates != null) {
            mViewDates = _viewDates;
        }
        for(User item : _mDataset) {
            mDataset.add(item);
            // The adapter observes each added user, so update redraws the whole list when that
            // user notifies.
            item.addObserver(this);
        }
        notifyDataSetChanged();
    }

    @Override
    public void update(Observable o, Object arg) {
        notifyDataSetChanged();
    }

    public boolean isFooter(int position) {
        return position == mDataset.size();
    }

    /**
     * Does not notify the RecyclerView and keeps both count and the observers on the removed
     * users.
     */
    public void clearData() {
        mDataset.clear();
    }

    /**
     * Common base type, so onCreateViewHolder can return either a card holder or a footer holder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View v) {
            super(v);
        }
    }

    public static class CardViewHolder extends ViewHolder {
        /**
         * Rewritten on every bind and read by showProfile, so a click opens the user bound most
         * recently.
         */
        int mUserId;
        LinearLayout mUserCard;
        TextView mUserName;
        TextView mUserAge;
        ImageView mUserPhoto;
        TextView mViewDate;
        LinearLayout mLayout;

        CardViewHolder(View v) {
            super(v);
            mUserCard = (LinearLayout) v.findViewById(R.id.guest_card);
            mUserName = (TextView) v.findViewById(R.id.guest_name);
            mUserAge = (TextView) v.findViewById(R.id.guest_age);
            mUserPhoto = (ImageView) v.findViewById(R.id.guest_photo);
            mViewDate = (TextView) v.findViewById(R.id.view_date);
            mLayout = (LinearLayout) v.findViewById(R.id.layout);

            mUserCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProfile(itemView);
                }
            });
        }

        @Override
        protected void finalize() throws Throwable {
            // Drops the reference to the photo drawable when the holder is finalized.
            mUserPhoto.setImageDrawable(null);
            super.finalize();
        }

        public void showProfile(View view) {
            Bundle bundle = new Bundle();
            // Passes the bound user id as the "id" extra to the users module's ProfileActivity.
            bundle.putInt("id", mUserId);
            Base.getInstance().startModuleActivity("users", "ProfileActivity", bundle);
        }
    }

    public static class MoreViewHolder extends ViewHolder {
        Button mButton;

        MoreViewHolder(View v) {
            super(v);
            mButton = (Button) v.findViewById(R.id.btMore);
            // Hidden until onBindViewHolder compares count with the loaded users.
            mButton.setVisibility(View.GONE);
        }
    }
}
