/*
 * updateData replaces the rows and registers the adapter as an Observer on each contact's user.
 * When any of those users notifies, update redraws every row. onBindViewHolder copies the
 * contact's id and name into the holder. The holder's click listener, set once when the holder is
 * made, then reads those fields at tap time. It opens the im module's ChatActivity for whichever
 * contact the holder was last bound to.
 */
package com.tordefen.datingpro.modules.im.adapters;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.datingpro.modules.im.ImActivity;
import com.tordefen.datingpro.modules.im.R;
import com.tordefen.datingpro.modules.im.models.ChatMessage;
import com.tordefen.datingpro.modules.im.models.Contact;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * One row per contact: avatar, online state, name, date and last message, unread count. A tap
 * opens the chat with that contact. The contacts' users are observed, so an avatar that arrives
 * later redraws the list.
 */
public class ImAdapter extends RecyclerView.Adapter<ImAdapter.ViewHolder> implements Observer {

    /**
     * Row i shows mContacts.get(i), in the order the contacts were given to updateData.
     */
    private ArrayList<Contact> mContacts = new ArrayList<>();

    /**
     * Made before the activity's views exist; the rows take their context from the list.
     */
    public ImAdapter(ImActivity activity) {
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.contacts_card, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Contact contact = mContacts.get(position);
        // Holders are reused across positions, so these fields are rewritten on every bind. The
        // click listener always uses the latest values.
        holder.mContactId = contact.getUser().getId();
        holder.mContactName = contact.name;
        // The name is parsed as HTML, so markup and entities in it are rendered rather than shown
        // as raw text.
        holder.mName.setText(Html.fromHtml(contact.name));
        holder.mStatus.setImageResource(contact.isOnline() ? R.drawable.online : R.drawable.offline);
        holder.mDate.setText(BaseActivity.formatDateAndTime(contact.getDateModified()));
        holder.mMessage.setText(ChatMessage.escapeMessage(contact.lastMessage));
        holder.mMessageIcon.setImageBitmap(contact.lastMessageIcon);
        // With no icon for the last message, the icon view is removed from the layout instead of
        // showing empty space.
        holder.mMessageIcon.setVisibility(contact.lastMessageIcon != null ? View.VISIBLE : View.GONE);
        holder.mCount.setText(String.valueOf(contact.getUnreadCount()));
        // An unread count of 3 shows "3"; a count of zero hides the badge entirely.
        holder.mCount.setVisibility(contact.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);
        // Only a bitmap already loaded is shown; the download it starts redraws the list.
        Bitmap bitmap = contact.getUser().getIcon().get("big");
        if (bitmap != null) {
            holder.mLogo.setImageBitmap(bitmap);
        }
    }

    @Override
    public int getItemCount() {
        return mContacts.size();
    }

    /**
     * The list holds every contact (the site sends them all at once), so count is their number.
     */
    public void updateData(Contact[] contacts, int count) {
        // Rows are replaced rather than merged. The same contact given twice would show as two
        // rows.
        mContacts.clear();
        for (Contact contact : contacts) {
            // java.util.Observable ignores an observer it already holds. Passing the same users to
            // updateData again does not make each change redraw twice.
            contact.getUser().addObserver(this);
            mContacts.add(contact);
        }
        notifyDataSetChanged();
    }

    @Override
    public void update(Observable observable, Object data) {
        // A change to any observed user redraws the whole list, not only that user's row.
        notifyDataSetChanged();
    }

    public void clearData() {
        mContacts.clear();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private int mContactId;
        private String mContactName;
        private ImageView mLogo;
        private ImageView mStatus;
        private TextView mName;
        private TextView mDate;
        private ImageView mMessageIcon;
        private TextView mMessage;
        private TextView mCount;

        ViewHolder(View itemView) {
            super(itemView);

            mLogo = (ImageView) itemView.findViewById(R.id.logo);
            mStatus = (ImageView) itemView.findViewById(R.id.status);
            mName = (TextView) itemView.findViewById(R.id.name);
            mDate = (TextView) itemView.findViewById(R.id.date);
            mMessageIcon = (ImageView) itemView.findViewById(R.id.message_icon);
            mMessage = (TextView) itemView.findViewById(R.id.message);
            mCount = (TextView) itemView.findViewById(R.id.count);

            // The listener is attached once per holder; it reads mContactId and mContactName when
            // tapped, not when created.
            itemView.findViewById(R.id.contact).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("contact_id", mContactId);
                    bundle.putString("contact_name", mContactName);
                    // The chat is started through Base by module name and activity name, with the
                    // extras contact_id and contact_name.
                    Base.getInstance().startModuleActivity("im", "ChatActivity", bundle);
                }
            });
        }
    }
}
