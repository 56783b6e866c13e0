/*
 * Feeds a RecyclerView one text row per title given to setData, and attaches to each row a click
 * listener that starts a screen through Base. The screen is chosen by a row number derived from
 * the position, not from the title, so the titles must arrive in the order the switch expects.
 * Whether the users module is active is read from Base each time a row is bound.
 */
package com.tordefen.datingpro.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordefen.application.Base;
import com.tordefen.datingpro.R;

import java.util.Arrays;

/**
 * The rows of the settings screen, in the order SettingsActivity lists them; each opens its screen.
 */
public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder> {

    /**
     * Starts empty, so getItemCount is 0 before setData. Neither setData nor clearData calls a
     * notify method, so the list redraws only when something else triggers it.
     */
    private String[] mTitles = new String[0];

    public void setData(String[] titles) {
        mTitles = titles;
    }

    public void clearData() {
        mTitles = new String[0];
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mName.setText(mTitles[position]);
        // The profile row comes first only with the users module, so the others shift by one.
        final int row = Arrays.asList(Base.getActiveModules()).contains("users") ? position : position + 1;
        // row is final so the listener can capture it. Without the users module, position 0 maps
        // to row 1 (ChangeEmailActivity) and position 5 maps to row 6, which falls to the logout
        // default.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Base base = Base.getInstance();
                switch (row) {
                    case 0:
                        base.startModuleActivity("users", "MyProfileActivity");
                        break;
                    case 1:
                        base.startModuleActivity("users", "ChangeEmailActivity");
                        break;
                    case 2:
                        base.startModuleActivity("users", "ChangePasswordActivity");
                        break;
                    case 3:
                        base.startApplicationActivity("LanguageActivity");
                        break;
                    case 4:
                        base.startApplicationActivity("FeedbackActivity");
                        break;
                    case 5:
                        base.startApplicationActivity("PushNotificationsActivity");
                        break;
                    // Row numbers 6 and above land here. With the users module active, that is
                    // position 6 onwards.
                    default:
                        base.startModuleActivity("users", "LogoutActivity");
                        break;
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mTitles.length;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mName;

        ViewHolder(View v) {
            super(v);
            // The title view is looked up once per holder, so binding only sets text and a
            // listener.
            mName = (TextView) v.findViewById(R.id.setting_name);
        }
    }
}
