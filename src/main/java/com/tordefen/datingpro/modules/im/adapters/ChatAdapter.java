/*
 * The server sends no day headers. Instead, append inserts a built ChatMessage flagged as a day
 * whenever a message's formatted day differs from mLastDay. As a result, mMessages mixes headers
 * and messages, and every position counts both. getItemViewType reads that flag and the message
 * type to pick one of three layouts. mLastDay carries across appends, so a poll batch from the
 * same day as the last shown message adds no new header. clearData resets both lists and day, and
 * updateData relies on that.
 */
package com.tordefen.datingpro.modules.im.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordefen.datingpro.modules.im.ChatActivity;
import com.tordefen.datingpro.modules.im.R;
import com.tordefen.datingpro.modules.im.models.ChatMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The messages of a chat, oldest first: theirs on the left, mine on the right, each with its
 * time, and the day above the first message of each day (an entry marked as a day).
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {

    /**
     * When an entry is a day header, TYPE_DAY is returned regardless of the message's direction.
     */
    private static final int TYPE_DAY = 0;
    private static final int TYPE_INPUT = 1;
    private static final int TYPE_OUTPUT = 2;

    private ArrayList<ChatMessage> mMessages = new ArrayList<>();
    /**
     * The day of the last appended entry; each new message's day is compared with it to decide
     * whether a header goes in first.
     */
    private String mLastDay = "";

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Day rows use chat_day and output rows use chat_message_out; every other type gets
        // chat_message_in.
        int layout = viewType == TYPE_DAY ? R.layout.chat_day
                : viewType == TYPE_OUTPUT ? R.layout.chat_message_out : R.layout.chat_message_in;
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ChatMessage message = mMessages.get(position);
        // Day entries carry the formatted day as their text, and only mDay is filled. Message rows
        // fill mText and mDate instead.
        if (message.getDay()) {
            holder.mDay.setText(message.getText());
        } else {
            holder.mText.setText(ChatMessage.escapeMessage(message.getText()));
            holder.mDate.setText(ChatActivity.formatDateAndTime(message.getFormatDateCreated()));
        }
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage message = mMessages.get(position);
        if (message.getDay()) {
            return TYPE_DAY;
        }
        // Any type other than OUTPUT is drawn as an incoming message.
        return message.getType() == ChatMessage.Type.OUTPUT ? TYPE_OUTPUT : TYPE_INPUT;
    }

    /**
     * The history, oldest first, in place of what was shown.
     */
    public void updateData(ChatMessage[] messages) {
        // Clearing first resets mLastDay, so the history gets its headers counted from its first
        // message.
        clearData();
        append(Arrays.asList(messages));
    }

    /**
     * New messages of a poll, which come newest first.
     */
    public void addMessages(ChatMessage[] messages) {
        // Arrays.asList is backed by the caller's array, so reversing it directly would reorder
        // that array. The copy avoids this. A poll giving [m3, m2, m1] is appended as [m1, m2,
        // m3].
        List<ChatMessage> oldestFirst = new ArrayList<>(Arrays.asList(messages));
        Collections.reverse(oldestFirst);
        append(oldestFirst);
    }

    private void append(List<ChatMessage> messages) {
        for (ChatMessage message : messages) {
            String day = ChatActivity.formatDay(message.getFormatDateCreated());
            // Example: messages on days A, A, B become the entries [A header, m1, m2, B header,
            // m3].
            if (!day.equals(mLastDay)) {
                mMessages.add(new ChatMessage().setDay(true).setText(day));
                mLastDay = day;
            }
            mMessages.add(message);
        }
        // The whole list is redrawn once per batch, not once per message.
        notifyDataSetChanged();
    }

    /**
     * Nothing is redrawn here; the next append, as in updateData, calls notifyDataSetChanged.
     */
    public void clearData() {
        mMessages.clear();
        mLastDay = "";
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView mDay;
        private TextView mText;
        private TextView mDate;

        ViewHolder(View itemView) {
            super(itemView);

            // One holder class serves all three layouts. Binding touches mDay only for day rows,
            // and mText and mDate only for message rows.
            mDay = (TextView) itemView.findViewById(R.id.day);
            mText = (TextView) itemView.findViewById(R.id.text);
            mDate = (TextView) itemView.findViewById(R.id.date);
        }
    }
}
