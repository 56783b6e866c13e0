/*
 * Lists languages in a RecyclerView and marks the row whose code matches the current Language.
 * Each entry is a map read by the keys "name", "code" and "id". Tapping a row shows progress on
 * the hosting LanguageActivity and asks the API to change the language by id. On success it
 * re-initialises Base, which hides progress when done, and right away switches the default and
 * application locale; on failure it only hides progress. The adapter observes the Languages
 * singleton and redraws whenever that notifies; its rows come from setData.
 */
package com.tordefen.datingpro.adapters;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.application.Base;
import com.tordefen.application.handlers.MobileResponseHandler;
import com.tordefen.application.models.Language;
import com.tordefen.application.models.Languages;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.LanguageActivity;
import com.tordefen.datingpro.R;
import com.tordefen.datingpro.api.MobileApiClient;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.ViewHolder> implements Observer {

    /**
     * setData stores the caller's list itself, so clearData later empties that same list.
     */
    private ArrayList<Map<String, String>> mLanguages = new ArrayList<>();

    @Override
    public LanguageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Devices on Lollipop or later get language_row; older ones get the kitkat layout.
        View v = LayoutInflater.from(parent.getContext()).inflate(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.layout.language_row : R.layout.language_row_kitkat,
                parent,
                false);
        return new LanguageAdapter.ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(LanguageAdapter.ViewHolder holder, int position) {

        final Map<String, String> language = mLanguages.get(position);
        holder.mName.setText(language.get("name"));

        // The mark is shown only for the row whose code equals the current language's code;
        // INVISIBLE rather than GONE keeps the icon's space, so names stay aligned.
        if (Utils.toString(language.get("code")).equals(Language.getInstance().get().get("code"))) {
            holder.mStatus.setVisibility(View.VISIBLE);
        } else {
            holder.mStatus.setVisibility(View.INVISIBLE);
        }

        holder.mItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                // The row's context is either the LanguageActivity itself or a ContextWrapper
                // around it, so one level of unwrapping is tried before the cast.
                final LanguageActivity activity = (LanguageActivity) (context instanceof LanguageActivity ?
                        context : ((ContextWrapper) context).getBaseContext());

                activity.showProgress(true);
                // The "id" value must parse as an int; a non-numeric id throws
                // NumberFormatException before any request is sent.
                new MobileApiClient().changeLanguage(Integer.parseInt(language.get("id")),
                        new MobileResponseHandler() {
                            @Override
                            public void onSuccess() {
                                // Base re-initialises asynchronously and hides progress in both
                                // outcomes, while the locale change below runs right away without
                                // waiting for it.
                                Base.getInstance().init(new MobileResponseHandler() {
                                    @Override
                                    public void onSuccess() {
                                        activity.showProgress(false);
                                    }

                                    @Override
                                    public void onFailure(String[] messages) {
                                        activity.showProgress(false);
                                    }
                                });

                                // getLocale gives "ru_RU" for "ru" and "en_EN" for any other code
                                // or null; splitting on "_" then yields language and country, e.g.
                                // "ru" and "RU".
                                String key = getLocale(language.get("code"));

                                Locale locale = new Locale(key.split("_")[0], key.split("_")[1]);

                                // Locale.setDefault changes the JVM-wide default, and
                                // updateConfiguration below applies the same locale to the
                                // application's resources.
                                Locale.setDefault(locale);
                                Configuration config = new Configuration();
                                config.locale = locale;
                                Base.getInstance().getApplicationContext().getResources().updateConfiguration(config, null);

                            }

                            @Override
                            public void onFailure(String[] messages) {
                                activity.showProgress(false);
                            }
                        });
            }
        });
    }

    // Return the size of a dataset
    @Override
    public int getItemCount() {
        return mLanguages.size();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mName;
        ImageView mStatus;
        LinearLayout mItem;

        ViewHolder(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.language_name);
            mStatus = (ImageView) itemView.findViewById(R.id.language_active);
            mItem = (LinearLayout) itemView.findViewById(R.id.language_item);
        }

        @Override
        protected void finalize() throws Throwable {
            // Drops the status icon's drawable when the holder is finalised.
            mStatus.setImageDrawable(null);
            super.finalize();
        }
    }

    public LanguageAdapter() {
        // Registers with the Languages singleton, so any notification from it triggers update
        // below.
        Languages.getInstance().addObserver(this);
    }

    @Override
    public void update(Observable observable, Object o) {
        // Redraws every row on any notification; the observable and its argument are not
        // inspected.
        notifyDataSetChanged();
    }

    public void setData(ArrayList<Map<String, String>> data) {
        mLanguages = data;

        notifyDataSetChanged();
    }

    private String getLocale(String code) {
        String result = "en_EN";

        if (code != null && code.equals("ru")) {
            result = "ru_RU";
        }

        return result;
    }

    /**
     * Empties the list last passed to setData without notifying the RecyclerView.
     */
    public void clearData() {
        mLanguages.clear();
    }
}
