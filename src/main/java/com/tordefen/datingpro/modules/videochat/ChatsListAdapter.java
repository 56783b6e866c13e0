/*
 * Binds a list of VideoChat rows plus one trailing footer to a RecyclerView. Positions 0 to size-1
 * get card holders, and position size gets a footer whose button asks VideoChatsListActivity for
 * the next page. The activity adds rows through updateData, which appends rather than replaces,
 * and empties them with clearData. The count and isIncoming from the latest updateData decide
 * whether the footer button shows and what a card tap does. In incoming mode a tap makes sure
 * camera and microphone permissions are held, fetches the chat from the API and passes the reply
 * to goToChat, which starts the video-chat screen; in history mode it opens the other user's
 * profile.
 */
package com.tordefen.datingpro.modules.videochat;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.tordefen.api.ApiClient;
import com.tordefen.api.handlers.ApiResponseHandler;
import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.modules.users.models.AuthUser;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Class ChatsListAdapter
 * @package com.tordefen.datingpro.modules.videochat
 */
public class ChatsListAdapter extends RecyclerView.Adapter<ChatsListAdapter.ViewHolder> implements Observer {

    /**
     * View type values returned by getItemViewType and checked in onCreateViewHolder.
     */
    private final int TYPE_CARD = 0;
    private final int TYPE_FOOTER = 1;

    /**
     * Rows accumulate across pages until clearData is called.
     */
    private ArrayList<VideoChat> mChats = new ArrayList<VideoChat>();
    /**
     * Must be a BaseActivity, because click handlers and goToChat cast it to one.
     */
    private Context mContext;
    /**
     * Item count from the latest updateData; the footer button shows only while it exceeds the
     * number of rows held.
     */
    private int count = 0;
    /**
     * Chosen on each updateData; at bind time it selects whether a card opens the chat or the
     * profile.
     */
    private Boolean isIncoming = true;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(View v) {
            super(v);
        }

    }

    /**
     * Holds one chat card; mInviterPeerId and mChatId are copied from the bound chat on each bind.
     */
    public static class CardViewHolder extends ViewHolder {
        private LinearLayout mLayout;
        private LinearLayout mCard;
        private ImageView mLogo;
        private TextView mName;
        private TextView mDateCreated;
        private TextView mDuration;
        private TextView mSeparator;
        private String mInviterPeerId;
        private String mChatId;

        CardViewHolder(View v) {
            super(v);

            mCard = (LinearLayout) v.findViewById(R.id.card);
            mLogo = (ImageView) v.findViewById(R.id.logo);
            mName = (TextView) v.findViewById(R.id.name);
            mDateCreated = (TextView) v.findViewById(R.id.tvDateCreated);
            mDuration = (TextView) v.findViewById(R.id.tvDuration);
            mSeparator = (TextView) v.findViewById(R.id.separator);
            mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }

        @Override
        protected void finalize() throws Throwable {
            mLogo.setImageDrawable(null);

            super.finalize();
        }
    }

    /**
     * Footer holder; its button starts hidden until onBindViewHolder compares count with the rows
     * held.
     */
    public static class MoreViewHolder extends ViewHolder {
        private LinearLayout mLayout;
        private Button mButton;

        MoreViewHolder(View v) {
            super(v);

            mButton = (Button) v.findViewById(R.id.btMore);
            mButton.setVisibility(View.GONE);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((VideoChatsListActivity)v.getContext()).nextPage();
                }
            });
            mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The footer type inflates chats_more; every other type inflates a card.
        if (viewType == TYPE_FOOTER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chats_more, parent, false);

            return new MoreViewHolder(v);
        }

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chats_card, parent, false);

        return new CardViewHolder(v);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // The footer is the position just past the last chat, so it is tested before mChats.get,
        // which would throw there.
        if (isFooter(position)) {
            final MoreViewHolder h = (MoreViewHolder) holder;
            // For example, count 10 with 5 rows held shows the button, while count 5 with 5 rows
            // hides it.
            if (count > mChats.size()) {
                h.mButton.setVisibility(View.VISIBLE);
            } else {
                h.mButton.setVisibility(View.GONE);
            }

            // Resets the root to full width and content height each bind.
            h.mLayout.setLayoutParams(
                new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            );

        } else {
            final CardViewHolder h = (CardViewHolder) holder;
            final VideoChat chat = mChats.get(position);
            // The nickname is rendered as HTML, so entities and markup in it are interpreted.
            h.mName.setText(Html.fromHtml(chat.name));
            h.mDateCreated.setText(chat.dateCreated);
            h.mDuration.setText(chat.duration);
            h.mInviterPeerId = chat.inviterPeerId;
            h.mChatId = chat.chatId;
            // NO_CACHE skips the disk cache and loads the avatar over the network at 70×70, with
            // the dummy logo shown while loading and on error.
            Picasso.with(mContext)
                .load(chat.imgUrl)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .placeholder(R.drawable.user_logo_dummy)
                .error(R.drawable.user_logo_dummy)
                .resize(70,70)
                .into( h.mLogo, new Callback() {
                    @Override
                    public void onSuccess() {}

                    @Override
                    public void onError() {
                        // On a failed load while offline, the connection screen is started;
                        // otherwise the dummy error image stays.
                        if (!Utils.isConnectedToInternet()) {
                            Base.getInstance().startBaseActivity("ConnectActivity");
                            return;
                        }
                    }
                });

            // The listener is set on every bind because holders are recycled between rows and
            // modes.
            if (isIncoming) {

                h.mCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // From Android 6.0 (API 23) these are runtime permissions; on earlier
                        // versions they are granted at install, so the request goes straight out.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                && (
                                    ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                                    || ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                                )
                        ) {


                            // Only the missing permissions are requested; for example, with the
                            // camera granted and the microphone not, the list is just
                            // RECORD_AUDIO.
                            ArrayList<String> perm = new ArrayList<String>();

                            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                perm.add(Manifest.permission.CAMERA);
                            }
                            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                perm.add(Manifest.permission.RECORD_AUDIO);
                            }

                            ((BaseActivity)mContext).getPermissions(perm, new Runnable() {
                                @Override
                                public void run() {
                                    // Both success and failure go to goToChat, which opens the
                                    // chat only when the reply holds it.
                                    ApiClient.getInstance().post("chats/getChat/" + chat.chatId, new RequestParams(), new ApiResponseHandler() {
                                        @Override
                                        public void onSuccess(Map<String, Object> res) {
                                            goToChat(chat, res);
                                        }

                                        @Override
                                        public void onFailure(Map<String, Object> res) {
                                            goToChat(chat, res);
                                        }
                                    });
                                }
                            });

                        } else {

                            // Same request as in the permission branch; both outcomes go to
                            // goToChat.
                            ApiClient.getInstance().post("chats/getChat/" + chat.chatId, new RequestParams(), new ApiResponseHandler() {
                                @Override
                                public void onSuccess(Map<String, Object> res) {
                                    goToChat(chat, res);
                                }

                                @Override
                                public void onFailure(Map<String, Object> res) {
                                    goToChat(chat, res);
                                }
                            });

                        }
                    }
                });

            } else {

                h.mCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Bundle bundle = new Bundle();
                        // viewUserId must hold a decimal integer, or parseInt throws here.
                        bundle.putInt("id", Integer.parseInt(chat.viewUserId));

                        // open the other user's profile
                        Base.getInstance().startModuleActivity("users", "ProfileActivity", bundle);

                    }
                });

            }

            // The last card hides its separator so no line sits above the footer.
            if (position == mChats.size() - 1) {
                h.mSeparator.setVisibility(View.GONE);
            } else {
                h.mSeparator.setVisibility(View.VISIBLE);
            }

            h.mLayout.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT)
            );

        }
    }

    /**
     * Opens VideoChatActivity for a chat. A reply without data.chat, as from a failed request,
     * shows the API error instead. The user is the initiator only when invite_user_id matches the
     * logged-in user's id.
     */
    private void goToChat(VideoChat chat, Map<String, Object> res) {
        // Chooses the initiator flag and fills the bundle that VideoChatActivity receives.
        Boolean initiator;

        String peerId;
        Map<String, Object> response = (Map<String, Object>) res.get("data");
        Map<String, Object> videochat = response == null ? null : (Map<String, Object>) response.get("chat");
        if (videochat == null) {
            ((BaseActivity) mContext).showMessages(Base.getApiError());
            return;
        }

        Bundle bundle = new Bundle();
        try {
            peerId = (String) videochat.get("inviter_peer_id");
        } catch (Exception ex) {
            Base.reportCrash(ex);
        }

        // A missing invite_user_id yields 0, so the user counts as initiator only if their own id
        // is also 0.
        int userId = videochat.containsKey("invite_user_id") ? Utils.toInt(videochat.get("invite_user_id")) : 0;
        if (userId == AuthUser.getInstance().load().getId()) {
            initiator = true;
        } else {
            initiator = false;
            // Only the invited side gets the "invited" flag; an initiator's bundle has no such
            // key.
            bundle.putBoolean("invited", true);
        }

        bundle.putString("chat_id", chat.chatId);
        // Integer.valueOf needs viewUserId to be numeric, as in the profile click handler.
        bundle.putInt("user_id", Integer.valueOf(chat.viewUserId));
        bundle.putBoolean("initiator", initiator);
        Base.getInstance().startModuleActivity("videochat", "VideoChatActivity", bundle);
    }

    @Override
    public int getItemCount() {
        // One extra slot for the footer, so an empty list still shows one item.
        return mChats.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The slot just past the last chat is the footer; for example, with 3 chats, position 3 is
        // the footer.
        if (position == mChats.size()) {
            return TYPE_FOOTER;
        }

        return TYPE_CARD;
    }

    /**
     * Constructor
     * @param isIncoming
     * @param ctx
     */
    public ChatsListAdapter(Boolean isIncoming, Context ctx) {
        // Context is stored before updateData, which starts with no rows, count 0 and the given
        // mode.
        mContext = ctx;

        updateData(new VideoChat[0], 0, isIncoming);
    }

    /**
     * Method updateData
     * @param chats
     * @param count
     */
    public void updateData(VideoChat[] chats, int count, Boolean isIncoming) {
        // Count and mode are replaced, while the chats are appended to those already held.
        this.count = count;
        this.isIncoming = isIncoming;
        for (VideoChat chat : chats) {
            mChats.add(chat);
        }

        // Rebinds every row, including the footer, whose button visibility depends on the new
        // count.
        notifyDataSetChanged();
    }

    @Override
    public void update(Observable observable, Object o) {
        // Redraws all rows on notification without changing the data.
        this.notifyDataSetChanged();
    }

    /**
     * Same test as getItemViewType; the activity's span lookup uses it to let the footer span all
     * columns.
     */
    public boolean isFooter(int position){
        return position  == mChats.size();
    }

    public void clearData() {
        // Does not notify the view; the caller's following updateData triggers the redraw.
        mChats.clear();
    }
}
