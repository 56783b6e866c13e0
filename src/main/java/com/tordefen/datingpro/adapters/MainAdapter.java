/*
 * Shows user cards in a RecyclerView followed by one footer row with a "more" button. updateData
 * appends users rather than replacing them, stores the total result count, and subscribes the
 * adapter to each User, so a change to any user redraws every row. The footer button is visible
 * only while the total count exceeds the number of loaded users, and it calls nextPage on the
 * hosting MainActivity. Tapping a card opens ProfileActivity with that card's user id.
 */
package com.tordefen.datingpro.adapters;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import com.tordefen.datingpro.MainActivity;
import com.tordefen.datingpro.R;
import com.tordefen.datingpro.modules.users.models.User;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class MainAdapter extends RecyclerView.Adapter<MainAdapter.ViewHolder> implements Observer {
	// Provide reference to the types of views
	public static class ViewHolder extends RecyclerView.ViewHolder {
		ViewHolder(View itemView) {
			super(itemView);
		}
	}


	public static class CardViewHolder extends ViewHolder {
		private CardView mUserCard;
		private TextView mUserName;
		private TextView mUserAge;
		private ImageView mUserPhoto;
		private ImageView mUserStatus;
		/**
		 * Set at each bind, so a click on a recycled card opens the user it currently shows.
		 */
		private int mUserId;
		private LinearLayout mLayout;

		CardViewHolder(final View itemView) {
			super(itemView);
			mUserCard = (CardView) itemView.findViewById(R.id.user_card);
			mUserName = (TextView) itemView.findViewById(R.id.user_name);
			mUserAge = (TextView) itemView.findViewById(R.id.user_age);
			mUserPhoto = (ImageView) itemView.findViewById(R.id.user_photo);
			mUserStatus = (ImageView) itemView.findViewById(R.id.user_status);

			mUserCard.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    CardViewHolder.this.showProfile(itemView);
                }
			});

			mLayout = (LinearLayout) itemView.findViewById(R.id.layout);
		}

		public void showProfile(View view) {
			Bundle bundle = new Bundle();
			bundle.putInt("id", mUserId);

			// The user id travels under the bundle key "id".
			Base.getInstance().startActivityWithoutFinishing("users", "ProfileActivity", bundle);
		}
	}

	public static class MoreViewHolder extends ViewHolder {
		Button mButton;
		LinearLayout mLayout;

		MoreViewHolder(View itemView) {
			super(itemView);
			mButton = (Button) itemView.findViewById(R.id.btMore);
			// Starts hidden; onBindViewHolder sets the real visibility from the counts.
			mButton.setVisibility(View.GONE);
			mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Context context = v.getContext();

					// The button's context is either MainActivity itself or a ContextWrapper
					// around it, so one level of unwrapping is tried before the cast.
					MainActivity activity = (MainActivity) (context instanceof MainActivity ?
							context : ((ContextWrapper) context).getBaseContext());

					activity.nextPage();
				}
			});

			mLayout = (LinearLayout) itemView.findViewById(R.id.layout);
		}
	}

	private final int
			TYPE_CARD = 0,
			TYPE_FOOTER = 1;

	private ArrayList<User> mDataset = new ArrayList<>();
	private final Context mContext;
	/**
	 * Total number of results given to updateData; comparing it with the loaded list size decides
	 * whether the footer button shows.
	 */
	private int count = 0;

	// Provide a suitable constructor (depends on the kind of dataset)
	public MainAdapter(Context context) {
		this.mContext = context;
		// Starts with no users and a count of 0, so the adapter initially has one item, the
		// footer, with its button hidden.
		updateData(new User[]{}, 0);
	}

	// Create new views (invoked by the layout manager)
	@Override
	public MainAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v;

		if (viewType == TYPE_FOOTER) {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.users_more, parent, false);

			return new MoreViewHolder(v);
		}
		v = LayoutInflater.from(parent.getContext()).inflate(R.layout.users_card, parent, false);

		return new CardViewHolder(v);
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		if (isFooter(position)) {
			MoreViewHolder moreViewHolder = ((MoreViewHolder)holder);
			moreViewHolder.mButton.setText(
					LanguagePages.getInstance().get(
							"view_more",
							moreViewHolder.mButton.getContext().getString(R.string.btn_more)
					)
			);
			// For example, count 45 with 20 users loaded shows the button; 20 of 20, or a count of
			// 0, hides it.
			if (count > mDataset.size()) {
				moreViewHolder.mButton.setVisibility(View.VISIBLE);
			}
			else {
				moreViewHolder.mButton.setVisibility(View.GONE);
			}
			// Layout params are reset at every bind, so the row always fills the width and wraps
			// its height.
			moreViewHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		else {
			CardViewHolder cardHolder = ((CardViewHolder) holder);
			cardHolder.mUserId = mDataset.get(position).getId();

			Context context = Base.getInstance().getApplicationContext();

			String userName = mDataset.get(position).getName();

			if (mDataset.get(position).getHighlightInSearch()) {
				cardHolder.mUserCard.setCardBackgroundColor(context.getResources().getColor(R.color.background_highlight));
			} else {
				cardHolder.mUserCard.setCardBackgroundColor(context.getResources().getColor(R.color.background_contrast));
			}

			// The name is parsed as HTML; joining it with + turns the Spanned into plain text, so
			// decoded entities remain but styling spans do not.
			Spanned name = Html.fromHtml(userName);

			SpannableStringBuilder nameAndAge = new SpannableStringBuilder(name + context.getString(R.string.separator) + mDataset.get(position).getAge());
			cardHolder.mUserName.setText(nameAndAge);

			// The age is already appended to the name line, so the separate age view stays hidden.
			cardHolder.mUserAge.setVisibility(View.GONE);

			// NO_CACHE makes Picasso skip its disk cache for this load and decode at 200x200
			// pixels; the dummy logo shows while loading and on error, and an error while offline
			// opens ConnectActivity.
			Picasso.with(mContext)
					.load(mDataset.get(position).getIcon().getImagePath("big"))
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
							if (!Utils.isConnectedToInternet()) {
								Base.getInstance().startBaseActivity("ConnectActivity");
								return;
							}
						}
					});

			// Only the exact status code "online" gets the online badge; every other code shows
			// offline.
			if (mDataset.get(position).getOnlineStatusCode().equals("online")) {
				cardHolder.mUserStatus.setBackground(ContextCompat.getDrawable(cardHolder.mUserStatus.getContext(), R.drawable.online));
			} else {
				cardHolder.mUserStatus.setBackground(ContextCompat.getDrawable(cardHolder.mUserStatus.getContext(), R.drawable.offline));
			}


			cardHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	// Return the size of a dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		// One extra item for the footer; for example, 20 users give 21 items, with the footer at
		// index 20.
		return mDataset.size() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// The footer's index always equals the number of loaded users, the same test isFooter
		// uses.
		if (position == mDataset.size()) {
			return TYPE_FOOTER;
		}
		return TYPE_CARD;
	}

	/**
	 * Users are appended to those already loaded, while count is overwritten with the new total;
	 * the adapter becomes an observer of each added user.
	 */
	public void updateData(User[] dataset, int count) {
		this.count = count;
		for (User item:dataset) {
			mDataset.add(item);
			item.addObserver(MainAdapter.this);
		}
		notifyDataSetChanged();
	}

	@Override
	public void update(Observable observable, Object data) {
		// Any change in an observed User redraws every row, not only that user's card.
		notifyDataSetChanged();
	}

    public boolean isFooter(int  position) {
        return position == mDataset.size();
    }

	/**
	 * Empties the loaded users without notifying the RecyclerView and without resetting count,
	 * which keeps its value until the next updateData.
	 */
	public void clearData() {
		mDataset.clear();
	}
}
