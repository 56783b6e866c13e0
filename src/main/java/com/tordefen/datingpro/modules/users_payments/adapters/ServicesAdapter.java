/*
 * Shows payment packages and services in one RecyclerView list, packages first and services after
 * them. One position range covers both lists: positions below mPackages.size() index mPackages
 * directly, and the rest index mServices after subtracting that size. isService, isPackage,
 * getItemViewType and onBindViewHolder all rely on that split. setServices replaces both lists and
 * refreshes the view, and each bound card starts a module's PaymentActivity with the item's gid.
 * The item layouts and the class of the pay view depend on whether the device runs Lollipop or
 * later.
 */
package com.tordefen.datingpro.modules.users_payments.adapters;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.modules.services.models.Service;
import com.tordefen.datingpro.modules.services.models.TemplateParameter;
import com.tordefen.datingpro.modules.users_payments.R;

import java.util.ArrayList;

public class ServicesAdapter extends RecyclerView.Adapter<ServicesAdapter.ViewHolder> {
    /**
     * View type codes: getItemViewType returns one of these, and onCreateViewHolder uses it to
     * pick the layout and holder class.
     */
    private final int TYPE_SERVICE = 0;
    private final int TYPE_PACKAGE = 1;


    /**
     * Common base so the adapter can declare one holder type; onBindViewHolder casts it to the
     * subclass that matches the position.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View v) {
            super(v);
        }
    }


    public static class PackageViewHolder extends ViewHolder {
        private LinearLayout mLayout;
        private RelativeLayout mCard;
        private ImageView mPay;
        private TextView mTitle, mName, mPeriod;

        PackageViewHolder(View itemView) {
            super(itemView);
            mTitle = (TextView) itemView.findViewById(R.id.packages_title);
            mName = (TextView) itemView.findViewById(R.id.name);
            mPeriod = (TextView) itemView.findViewById(R.id.period);

            // ImageButton extends ImageView, so the field holds either; the cast matches the
            // layout that onCreateViewHolder inflates for the same API level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mPay = (ImageButton) itemView.findViewById(R.id.pay);
            } else {
                mPay = (ImageView) itemView.findViewById(R.id.pay);
            }

            mCard = (RelativeLayout) itemView.findViewById(R.id.package_box);
            mLayout = (LinearLayout) itemView.findViewById(R.id.layout);
        }
    }


    public static class ServiceViewHolder extends ViewHolder {
        private String serviceGid;
        private LinearLayout mLayout;
        private RelativeLayout mCard;
        private ImageView mPay;
        private TextView mTitle, mName, mServiceActive, mDescription, mOptions;

        ServiceViewHolder(View itemView) {
            super(itemView);
            mTitle = (TextView) itemView.findViewById(R.id.services_title);
            mName = (TextView) itemView.findViewById(R.id.name);
            mServiceActive = (TextView) itemView.findViewById(R.id.tvServiceActive);
            mDescription = (TextView) itemView.findViewById(R.id.description);
            mOptions = (TextView) itemView.findViewById(R.id.options);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mPay = (ImageButton) itemView.findViewById(R.id.pay);
            } else {
                mPay = (ImageView) itemView.findViewById(R.id.pay);
            }

            mCard = (RelativeLayout) itemView.findViewById(R.id.service_box);
            mLayout = (LinearLayout) itemView.findViewById(R.id.layout);
        }
    }


    private Fragment mFragment;
    /**
     * Services fill the positions after all packages, so every service index is offset by
     * mPackages.size().
     */
    private ArrayList<Service> mServices;
    private ArrayList<com.tordefen.datingpro.modules.packages.models.Package> mPackages;


    /**
     * Both lists start empty, so getItemCount is 0 until setServices is called.
     */
    public ServicesAdapter(Fragment fragment) {
        this.mServices = new ArrayList<>();
        this.mPackages = new ArrayList<>();
        this.mFragment = fragment;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View itemView;

        // Lollipop and later get the regular item layouts and older devices the _kitkat variants;
        // attachToRoot is false because the RecyclerView adds the view itself.
        if (type == TYPE_SERVICE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.service_item, parent, false);
            } else {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.service_item_kitkat, parent, false);
            }
            return new ServiceViewHolder(itemView);

        } else if (type == TYPE_PACKAGE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.package_item, parent, false);
            } else {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.package_item_kitkat, parent, false);
            }
            return new PackageViewHolder(itemView);

        }

        // Reached only for a type other than the two codes, and getItemViewType returns only those
        // two.
        return null;
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (isService(position)) {
            final ServiceViewHolder serviceHolder = (ServiceViewHolder) holder;
            // The package count is subtracted to get the service index: with 2 packages, position
            // 3 maps to mServices index 1.
            final Service service = mServices.get(position - mPackages.size());

            // Title
            if ((position - mPackages.size()) == 0) {
                serviceHolder.mTitle.setText(LanguagePages.getInstance().get("services",
                        serviceHolder.mTitle.getContext().getString(R.string.header_services)));
                serviceHolder.mTitle.setVisibility(View.VISIBLE);
            } else {
                serviceHolder.mTitle.setVisibility(View.GONE);
            }

            // Name
            serviceHolder.mName.setText(service.getName());

            // Active
            if (service.getPurchased()) {
                serviceHolder.mServiceActive.setText(LanguagePages.getInstance()
                        .get("text_active", "Active"));
                serviceHolder.mServiceActive.setVisibility(View.VISIBLE);
            } else {
                serviceHolder.mServiceActive.setVisibility(View.GONE);
            }

            // Description
            String description = service.getDescription();
            // An empty description hides the view rather than leaving a blank line in the card.
            if (!description.isEmpty()) {
                serviceHolder.mDescription.setText(description);
                serviceHolder.mDescription.setVisibility(View.VISIBLE);
            } else {
                serviceHolder.mDescription.setVisibility(View.GONE);
            }

            // Service Options
            ArrayList<String> serviceOptions = new ArrayList<>();
            // Each admin-data template parameter becomes "name: value", and the entries are joined
            // with ", ". For example, parameters a=1 and b=2 give "a: 1, b: 2". With no parameters
            // the view is hidden.
            for (TemplateParameter option : service.getTemplate().getAdminData()) {
                serviceOptions.add(option.getName() + ": " + Utils.toString(option.getValue()));
            }
            if (serviceOptions.size() > 0) {
                serviceHolder.mOptions.setText(TextUtils.join(", ", serviceOptions));
                serviceHolder.mOptions.setVisibility(View.VISIBLE);
            } else {
                serviceHolder.mOptions.setVisibility(View.GONE);
            }

            // Click Listener
            serviceHolder.mCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle data = new Bundle();
                    data.putString("service_gid", service.getGid());

                    Base.getInstance().startModuleActivity("services", "PaymentActivity", data);
                }
            });

            // Layout
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // On every bind the inner layout's params are replaced with width matching the parent
            // and height wrapping its content.
            serviceHolder.mLayout.setLayoutParams(layoutParams);

        } else if (isPackage(position)) {
            final PackageViewHolder packageHolder = (PackageViewHolder) holder;
            // Packages need no offset because they occupy positions 0 to mPackages.size() - 1.
            final com.tordefen.datingpro.modules.packages.models.Package pack = mPackages.get(position);

            // Title
            if (position == 0) {
                packageHolder.mTitle.setVisibility(View.VISIBLE);
            } else {
                packageHolder.mTitle.setVisibility(View.GONE);
            }

            // Name
            packageHolder.mName.setText(pack.getName());

            // Available Days
            packageHolder.mPeriod.setText(LanguagePages.getInstance().get("text_available_days",
                    packageHolder.mPeriod.getContext().getString(R.string.text_available_days))
                    + ": " + Utils.toString(Integer.valueOf(pack.getAvailableDays())));

            // Click Listener
            packageHolder.mCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle data = new Bundle();
                    data.putString("package_gid", pack.getGid());
                    Base.getInstance().startModuleActivity("packages", "PaymentActivity", data);
                }
            });

            // Layout
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            packageHolder.mLayout.setLayoutParams(layoutParams);

        }
    }

    @Override
    public int getItemCount() {
        // Packages and services share one position range, so the count is their sum.
        return mServices.size() + mPackages.size();
    }


    @Override
    public int getItemViewType(int position) {
        // isService and isPackage split positions at mPackages.size(), so every position gets
        // exactly one of the two codes.
        if (isService(position))
            return TYPE_SERVICE;

        if (isPackage(position))
            return TYPE_PACKAGE;

        return TYPE_SERVICE;
    }

    public boolean isService(int pos) {
        // True for pos >= mPackages.size(); with no packages, every position from 0 is a service.
        return pos > mPackages.size() - 1;
    }

    public boolean isPackage(int pos) {
        // The complement of isService: with 3 packages, positions 0, 1 and 2 are packages.
        return pos < mPackages.size();
    }


    /**
     * Replaces both lists with the arrays' contents in array order. notifyDataSetChanged then
     * rebinds every visible row under the new split.
     */
    public void setServices(Service[] services, com.tordefen.datingpro.modules.packages.models.Package[] packages) {
        mServices.clear();
        for (Service item : services)
            mServices.add(item);

        mPackages.clear();
        for (com.tordefen.datingpro.modules.packages.models.Package single : packages)
            mPackages.add(single);

        notifyDataSetChanged();
    }


    /**
     * Empties both lists without notifying the adapter, so the RecyclerView learns of the change
     * only at a later notify call, such as the one in setServices.
     */
    public void clearData() {
        mServices.clear();
        mPackages.clear();
    }

}
