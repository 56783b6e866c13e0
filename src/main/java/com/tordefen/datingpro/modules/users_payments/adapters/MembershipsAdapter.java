/*
 * Renders membership groups as cards and decides, per card, whether to show an "Active" badge or
 * open the group's purchase screen. updateData appends memberships and refreshes the list, while
 * onBindViewHolder reads each Membership's purchased and default flags, along with the shared
 * MembershipsFragment.isPurchasedGroup flag, to choose the badge and click behaviour. A purchased
 * card or the default card shown while no group is purchased gets the badge; a non-default,
 * unpurchased card opens GroupActivity with its gid.
 */
package com.tordefen.datingpro.modules.users_payments.adapters;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.application.Base;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.datingpro.modules.users_payments.MembershipsFragment;
import com.tordefen.datingpro.modules.users_payments.R;
import com.tordefen.datingpro.modules.users_payments.models.Membership;

import java.util.ArrayList;

public class MembershipsAdapter extends RecyclerView.Adapter<MembershipsAdapter.ViewHolder> {

    private ArrayList<Membership> mDataset = new ArrayList();
    private int count = 0;

    public MembershipsAdapter() {
        // Starts with an empty list and a count of 0.
        updateData(new ArrayList(), 0);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(View v) {
            super(v);
        }
    }

    public static class CardViewHolder extends ViewHolder {
        private LinearLayout mLayout;
        private RelativeLayout mCard;
        private TextView mDescription;
        private ImageView mPay;
        private TextView mName;
        private TextView mPurchasedGroup;

        CardViewHolder(View v) {
            super(v);
            mName = (TextView) v.findViewById(R.id.membership_name);
            mDescription = (TextView) v.findViewById(R.id.membership_description);
            mPurchasedGroup = (TextView) v.findViewById(R.id.tvPurchasedGroup);

            // API 21 and up looks up the pay control as an ImageButton, older versions as an
            // ImageView; both are stored as ImageView.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mPay = (ImageButton) v.findViewById(R.id.pay);
            } else {
                mPay = (ImageView) v.findViewById(R.id.pay);
            }
            mCard = (RelativeLayout) v.findViewById(R.id.membership_box);
            mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }
    }

    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.membership_card, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.membership_card_kitkat, parent, false);
        }
        return new CardViewHolder(view);
    }

    public void onBindViewHolder(ViewHolder holder, int i) {
        CardViewHolder viewHolder = (CardViewHolder) holder;
        final Membership membership = mDataset.get(i);

        viewHolder.mName.setText(membership.getName());
        viewHolder.mDescription.setText(membership.getDescription());

        // Flags are compared as strings, so purchased must be exactly "true" and default exactly
        // "1" for these branches to apply.
        if(membership.getPurchased().equals("true")) {
            viewHolder.mPurchasedGroup.setText(LanguagePages.getInstance().get("text_active", "Active"));
            viewHolder.mPurchasedGroup.setVisibility(View.VISIBLE);
        } else if (!membership.getDefault().equals("1")) {
            viewHolder.mPurchasedGroup.setVisibility(View.GONE);
            viewHolder.mCard.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("group_gid", membership.getGid());
                    Base.getInstance().startModuleActivity("users_payments", "GroupActivity", bundle);
                }
            });
        }else if(membership.getDefault().equals("1")){
            // The default membership is shown as active only while
            // MembershipsFragment.isPurchasedGroup is false, so buying another group removes the
            // badge from the default card.
            if(!MembershipsFragment.isPurchasedGroup) {
                viewHolder.mPurchasedGroup.setText(LanguagePages.getInstance().get("text_active", "Active"));
                viewHolder.mPurchasedGroup.setVisibility(View.VISIBLE);
            }
        }
        // Each bind resets the layout params so every card fills the list width.
        viewHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Defers to the base class, so every row uses the single card view type.
     */
    public int getItemViewType(int i) {
        return super.getItemViewType(i);
    }

    /**
     * Appends to the current list instead of replacing it; call clearData first to avoid duplicate
     * cards.
     */
    public void updateData(ArrayList<Membership> memberships, int count) {
        this.count = count;
        for (Membership membership : memberships) {
            mDataset.add(membership);
        }

        notifyDataSetChanged();
    }

    /**
     * Clears the list without notifying the RecyclerView; the next updateData call triggers the
     * refresh.
     */
    public void clearData() {
        mDataset.clear();
    }

}
