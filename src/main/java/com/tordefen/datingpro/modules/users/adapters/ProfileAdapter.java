/*
 * Drives a RecyclerView of one user's profile: positions 0 to 2 are fixed rows and each later
 * position maps to one Section, so the view type is the position capped at 3. setData installs the
 * user and sections, moves its Observer registration from the old user to the new one and clears
 * any activation offer, after which setActivation can reveal the offer in the info row. The
 * adapter has no rows until setData gives it a user. Whether the profile is one's own is decided
 * once, from the activity being a MyProfileActivity, and gates the editing click handlers.
 */
package com.tordefen.datingpro.modules.users.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.application.Base;
import com.tordefen.application.fieldeditor.BaseField;
import com.tordefen.application.fieldeditor.Section;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.datingpro.modules.users.MyProfileActivity;
import com.tordefen.datingpro.modules.users.ProfileActivity;
import com.tordefen.datingpro.modules.users.R;
import com.tordefen.datingpro.modules.users.handlers.OnSectionClickListener;
import com.tordefen.datingpro.modules.users.models.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

/**
 * Rows of a profile: 0 header (avatar, name, age, online status), 1 main data (and the activation
 * offer on an inactive own account), 2 the photo strip, then one row per section with its fields.
 * On one's own profile the avatar, the photo row and the sections open their editors.
 */
public class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ViewHolder> implements Observer {

    /**
     * The type constants double as positions: TYPE_HEADER and TYPE_INFO are passed to
     * notifyItemChanged, and TYPE_SECTION is the position of the first section row.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_INFO = 1;
    private static final int TYPE_PHOTOS = 2;
    private static final int TYPE_SECTION = 3;

    private final ProfileActivity activity;
    private final OnSectionClickListener listener;
    /**
     * Fixed at construction; true only when the host is a MyProfileActivity, which is what lets
     * the click handlers cast activity to it.
     */
    private final boolean own;
    private User mUser;
    /**
     * Empty by default; getItemCount adds its length to the three fixed rows.
     */
    private Section[] mSections = {};
    /**
     * Hidden until setActivation is called, and setData hides it again; activationMustBuy keeps
     * its last value and is what the activate button passes on.
     */
    private boolean activationOffered = false;
    private boolean activationMustBuy = false;

    public ProfileAdapter(ProfileActivity activity, OnSectionClickListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.own = activity instanceof MyProfileActivity;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View v) {
            super(v);
        }
    }

    static class HeaderViewHolder extends ViewHolder {
        ImageView mLogo;
        TextView mName;
        TextView mStatus;

        HeaderViewHolder(View v) {
            super(v);
            mLogo = (ImageView) v.findViewById(R.id.logo);
            mName = (TextView) v.findViewById(R.id.name);
            mStatus = (TextView) v.findViewById(R.id.status);
        }
    }

    static class InfoViewHolder extends ViewHolder {
        TextView mUserType;
        TextView mLookingFor;
        TextView mLocation;
        LinearLayout mActivation;
        TextView mActivationText;
        Button mActivate;

        InfoViewHolder(View v) {
            super(v);
            mUserType = (TextView) v.findViewById(R.id.user_type);
            mLookingFor = (TextView) v.findViewById(R.id.looking_for);
            mLocation = (TextView) v.findViewById(R.id.location);
            mActivation = (LinearLayout) v.findViewById(R.id.activation);
            mActivationText = (TextView) v.findViewById(R.id.activation_text);
            mActivate = (Button) v.findViewById(R.id.activate);
        }
    }

    static class PhotosViewHolder extends ViewHolder {
        FrameLayout mSliderBox;
        Button mAddPhoto;

        PhotosViewHolder(View v) {
            super(v);
            mSliderBox = (FrameLayout) v.findViewById(R.id.slider_box);
            mAddPhoto = (Button) v.findViewById(R.id.add_photo);
        }
    }

    static class SectionViewHolder extends ViewHolder {
        TextView mName;
        LinearLayout mFields;

        SectionViewHolder(View v) {
            super(v);
            mName = (TextView) v.findViewById(R.id.section_name);
            mFields = (LinearLayout) v.findViewById(R.id.fields);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_HEADER:
                return new HeaderViewHolder(inflater.inflate(R.layout.profile_header, parent, false));
            case TYPE_INFO:
                return new InfoViewHolder(inflater.inflate(R.layout.profile_info, parent, false));
            case TYPE_PHOTOS:
                return new PhotosViewHolder(inflater.inflate(R.layout.profile_photos, parent, false));
            // Any other type, which getItemViewType produces only as 3, becomes a section row.
            default:
                return new SectionViewHolder(inflater.inflate(R.layout.profile_section, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        LanguagePages lang = LanguagePages.getInstance();
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder header = (HeaderViewHolder) holder;
            // The header uses the "big" entry of the user's icon map and falls back to the bundled
            // dummy image when that entry is null.
            Bitmap logo = mUser.getIcon().get("big");
            if (logo != null) {
                header.mLogo.setImageBitmap(logo);
            } else {
                header.mLogo.setImageResource(R.drawable.user_logo_dummy);
            }
            // An empty age shows only the name; otherwise a name "N" and age "27" become "N, 27".
            header.mName.setText(mUser.getAge().isEmpty() ? mUser.getName() : mUser.getName() + ", " + mUser.getAge());
            header.mStatus.setText(mUser.getOnlineStatusName());
            // The avatar listener is set only on one's own profile, where own guarantees the cast
            // to MyProfileActivity holds; since own is fixed per adapter, a recycled header never
            // carries a listener from the other mode.
            if (own) {
                header.mLogo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MyProfileActivity) activity).changeAvatarDialog();
                    }
                });
            }
        } else if (holder instanceof InfoViewHolder) {
            InfoViewHolder info = (InfoViewHolder) holder;
            info.mUserType.setText(lang.get("field_im", context.getString(R.string.profile_user_type)) + ": " + mUser.getUserType().getName());
            info.mLookingFor.setText(lang.get("field_looking_for", context.getString(R.string.profile_looking_for)) + ": " + mUser.getLookingFor().getName());
            info.mLocation.setText(mUser.getLocation());
            // The activation block is visible only after setActivation and until the next setData.
            info.mActivation.setVisibility(activationOffered ? View.VISIBLE : View.GONE);
            info.mActivationText.setText(lang.get("text_activate", context.getString(R.string.text_activate)));
            info.mActivate.setText(lang.get("btn_activate", context.getString(R.string.btn_activate)));
            // The listener reads activationMustBuy when clicked, not when bound, so it passes the
            // value from the latest setActivation.
            info.mActivate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.activate(activationMustBuy);
                }
            });
        } else if (holder instanceof PhotosViewHolder) {
            PhotosViewHolder photos = (PhotosViewHolder) holder;
            // A ViewStub inflates once, so every bind builds the strip afresh in a new stub.
            photos.mSliderBox.removeAllViews();
            ViewStub stub = new ViewStub(context);
            photos.mSliderBox.addView(stub);
            // Base builds the media slider for this user, by id and name, into the fresh stub.
            Base.getInstance().getMediaSlider(mUser.getId(), mUser.getName(), stub);
            // The add-photo button is shown only on one's own profile; the listener is attached
            // either way, but a GONE button gets no clicks, so the cast to MyProfileActivity runs
            // only when own is true.
            photos.mAddPhoto.setVisibility(own ? View.VISIBLE : View.GONE);
            photos.mAddPhoto.setText(lang.get("btn_add_photo", context.getString(R.string.btn_add_photo)));
            photos.mAddPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MyProfileActivity) activity).uploadPhoto();
                }
            });
        } else {
            SectionViewHolder sectionHolder = (SectionViewHolder) holder;
            // Section rows start at TYPE_SECTION, so position 3 maps to mSections[0] and position
            // 5 to mSections[2].
            final Section section = mSections[position - TYPE_SECTION];
            sectionHolder.mName.setText(section.getName());
            // FieldAdapter serves only as a view factory: each field's view is built with no
            // recycled view and added to the row's LinearLayout, which is cleared first so a
            // recycled row does not keep another section's fields.
            FieldAdapter fields = new FieldAdapter(context, new ArrayList<BaseField>(Arrays.asList(section.getFields())));
            sectionHolder.mFields.removeAllViews();
            for (int i = 0; i < fields.getCount(); i++) {
                sectionHolder.mFields.addView(fields.getView(i, null, sectionHolder.mFields));
            }
            if (own) {
                sectionHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap anywhere on the section row hands that section to the listener
                        // given at construction.
                        listener.onClick(section);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // No rows until setData; after it, three fixed rows plus one per section, so two sections
        // give five rows.
        return mUser == null ? 0 : TYPE_SECTION + mSections.length;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0, 1 and 2 are their own types, and every position from 3 on is TYPE_SECTION.
        return Math.min(position, TYPE_SECTION);
    }

    /**
     * Shows the user; a change of the user's avatar redraws the header.
     */
    public void setData(User user, Section[] sections) {
        // Stops observing the previous user, so that user's notifications no longer redraw this
        // list.
        if (mUser != null) {
            mUser.deleteObserver(this);
        }
        mUser = user;
        // user must not be null, because addObserver is called on it at once.
        mUser.addObserver(this);
        mSections = sections;
        // A new user drops any activation offer, so setActivation has to be called again after
        // setData to show it.
        activationOffered = false;
        notifyDataSetChanged();
    }

    public void setActivation(boolean mustBuy) {
        activationOffered = true;
        activationMustBuy = mustBuy;
        // Redraws only the info row at position 1.
        notifyItemChanged(TYPE_INFO);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Any notification from the observed user redraws only the header at position 0, whatever
        // data it carries.
        notifyItemChanged(TYPE_HEADER);
    }
}
