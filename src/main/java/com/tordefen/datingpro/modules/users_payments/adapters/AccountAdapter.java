/*
 * Backs the account screen's list: position 0 is a fixed balance row, and each later position i
 * shows mDataset entry i-1, either a service inside a package or a standalone service. setServices
 * flattens packages and services into maps that hold a type, the UserService, its package and an
 * offset within its group; getItemViewType, onCreateViewHolder and onBindViewHolder all read these
 * entries to choose and fill the right holder. Activate buttons call back into
 * AccountActivity.activateService, and updateService swaps in a changed service by id. The balance
 * comes from the constructor or setAccount and is formatted with the configured currency
 * abbreviation.
 */
package com.tordefen.datingpro.modules.users_payments.adapters;

import android.os.Build;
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
import com.tordefen.application.models.Settings;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.modules.packages.models.UserPackage;
import com.tordefen.datingpro.modules.services.models.UserService;
import com.tordefen.datingpro.modules.users_payments.AccountActivity;
import com.tordefen.datingpro.modules.users_payments.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.ViewHolder> {

    /**
     * These values serve both as RecyclerView view types and as the "type" stored in each mDataset
     * entry, so the two must stay equal.
     */
    private final int TYPE_ACCOUNT = 0;
    private final int TYPE_SERVICE = 1;
    private final int TYPE_PACKAGE = 2;
    private Double account = null;
    private AccountActivity mActivity;
    /**
     * Holds only service rows; the balance row has no entry, which is why positions are shifted by
     * one everywhere.
     */
    private ArrayList<HashMap<String, Object>> mDataset = new ArrayList();

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ViewHolder(View v) {
            super(v);
        }
    }

    public static class ServiceViewHolder extends ViewHolder {
        TextView mActivate;
        ImageView mActivated;
        TextView mDescription;
        TextView mName;
        TextView mTitle;
        LinearLayout mLayout;

        ServiceViewHolder(View v) {
            super(v);
            mTitle = (TextView) v.findViewById(R.id.services_title);
            mName = (TextView) v.findViewById(R.id.name);
            mDescription = (TextView) v.findViewById(R.id.description);
            mActivate = (TextView) v.findViewById(R.id.activate);

            // API 21 and up inflates an ImageButton for the activated icon, older versions a plain
            // ImageView; both are held as ImageView.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mActivated = (ImageButton) v.findViewById(R.id.activated);
            } else {
                mActivated = (ImageView) v.findViewById(R.id.activated);
            }
            mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }

    }

    public static class PackageViewHolder extends ViewHolder {
        TextView mActivate;
        ImageView mActivated;
        TextView mDescription;
        TextView mName;
        TextView mPackageName;
        LinearLayout mLayout;

        PackageViewHolder(View v) {
            super(v);

            mPackageName = (TextView) v.findViewById(R.id.package_name);
            mName = (TextView) v.findViewById(R.id.name);
            mDescription = (TextView) v.findViewById(R.id.description);
            mActivate = (TextView) v.findViewById(R.id.activate);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mActivated = (ImageButton) v.findViewById(R.id.activated);
            } else {
                mActivated = (ImageView) v.findViewById(R.id.activated);
            }
            mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }

    }

    public static class AccountViewHolder extends ViewHolder {
        private TextView mAccount;
        private RelativeLayout mAddMoney;
        private LinearLayout mLayout;

        AccountViewHolder(View view) {
            super(view);

            mAccount = (TextView) view.findViewById(R.id.account);
            mAddMoney = (RelativeLayout) view.findViewById(R.id.account_block);
            mLayout = (LinearLayout) view.findViewById(R.id.layout);
        }
    }

    public AccountAdapter(AccountActivity activity, Double account) {
        this.mActivity = activity;
        // A null starting balance becomes 0; a later setAccount(null) shows "..." instead.
        this.account = account != null ? account : 0;
    }

    /**
     * Returns null for any other view type, but getItemViewType only produces the three known
     * types.
     */
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ACCOUNT) {
            View view;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.account_item, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.account_item_kitkat, parent, false);
            }

            // Labels are translated once when the holder is created, not on each bind, since they
            // never change per row.
            LanguagePages langs = LanguagePages.getInstance();
            ((TextView) view.findViewById(R.id.account_title)).setText(langs.get("services_your_account", mActivity.getString(R.string.text_account)));
            ((TextView) view.findViewById(R.id.services_add_money)).setText(langs.get("services_add_money", mActivity.getString(R.string.text_add_money)));

            return new AccountViewHolder(view);
        } else if (viewType == TYPE_SERVICE) {
            View view;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_service_item, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_service_item_kitkat, parent, false);
            }
            return new ServiceViewHolder(view);
        } else if (viewType == TYPE_PACKAGE) {
            View view;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_package_item, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_package_item_kitkat, parent, false);
            }
            return new PackageViewHolder(view);
        }
        return null;
    }

    public void onBindViewHolder(final ViewHolder holder, int i) {
        String currency_abbr;
        Map currency;

        if (isAccount(i)) {
            AccountViewHolder viewHolder = (AccountViewHolder) holder;
            currency = (Map) Settings.getInstance().getProperties().get("currency");

            // The abbreviation falls back to USD when the settings lack a currency map or its abbr
            // value converts to null.
            if (currency != null) {
                currency_abbr = Utils.toString(currency.get("abbr"));
                if (currency_abbr == null) {
                    currency_abbr = "USD";
                }
            } else {
                currency_abbr = "USD";
            }

            // A trailing dot and zeros are removed, so a balance of 40.0 with abbreviation USD
            // shows as USD40.
            viewHolder.mAccount.setText(account != null ? currency_abbr + Utils.toString(account).replaceAll("\\.0*$", "") : "...");
            viewHolder.mAddMoney.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Base.getInstance().startModuleActivity("payments", "StripePaymentActivity");
                }
            });
            // Resetting layout params on each bind makes every row fill the list width whatever
            // the inflated root declared.
            viewHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else if (isService(i)) {
            final ServiceViewHolder serviceHolder = (ServiceViewHolder) holder;
            // Position i maps to mDataset entry i-1 because position 0 is the balance row.
            final UserService service = (UserService) mDataset.get(i - 1).get("userService");
            // Only the standalone service with offset 0 shows the section heading, so the heading
            // appears once above the whole standalone group.
            if (((Integer) mDataset.get(i - 1).get("offset")).intValue() == 0) {
                serviceHolder.mTitle.setText(LanguagePages.getInstance().get("services", serviceHolder.mTitle.getContext().getString(R.string.header_services)));
                serviceHolder.mTitle.setVisibility(View.VISIBLE);
            } else {
                serviceHolder.mTitle.setVisibility(View.GONE);
            }
            serviceHolder.mName.setText(service.getName());
            serviceHolder.mDescription.setText(service.getDescription());
            // An inactive service shows the activate button and hides the activated icon; an
            // active one shows the reverse.
            if (!service.isActive()) {
                serviceHolder.mActivate.setVisibility(View.VISIBLE);
                serviceHolder.mActivated.setVisibility(View.GONE);
            } else {
                serviceHolder.mActivate.setVisibility(View.GONE);
                serviceHolder.mActivated.setVisibility(View.VISIBLE);
            }
            // The listener is set on every bind, so a recycled holder always activates the service
            // now bound to it.
            serviceHolder.mActivate.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mActivity.activateService(service);
                }
            });
            serviceHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else if (isPackage(i)) {
            final PackageViewHolder packageHolder = (PackageViewHolder) holder;
            // The offset restarts with each package. With package A (2 services) and package B
            // (1 service), offsets run 0, 1, 0, so the first row of each shows its package name.
            if (((Integer) mDataset.get(i - 1).get("offset")).intValue() == 0) {
                UserPackage p = (UserPackage) mDataset.get(i - 1).get("package");
                packageHolder.mPackageName.setText(p.getName());
                packageHolder.mPackageName.setVisibility(View.VISIBLE);
            } else {
                packageHolder.mPackageName.setVisibility(View.GONE);
            }
            // The package entry carries its own UserService, so activating from a package row
            // passes that service to the activity.
            final UserService packageService = (UserService) mDataset.get(i - 1).get("userService");
            packageHolder.mName.setText(packageService.getName());
            packageHolder.mDescription.setText(packageService.getDescription());
            if (!packageService.isActive()) {
                packageHolder.mActivate.setVisibility(View.VISIBLE);
                packageHolder.mActivated.setVisibility(View.GONE);
            } else {
                packageHolder.mActivate.setVisibility(View.GONE);
                packageHolder.mActivated.setVisibility(View.VISIBLE);
            }
            packageHolder.mActivate.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mActivity.activateService(packageService);
                }
            });
            packageHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    public int getItemCount() {
        // One extra row for the balance, so an empty dataset still shows the balance row.
        return mDataset.size() +1;
    }

    public boolean isService(int i) {
        // Reads entry i-1, so it must not be called with position 0; getItemViewType checks
        // isAccount first.
        return Utils.toInt(mDataset.get(i - 1).get("type")) == TYPE_SERVICE;
    }

    public boolean isAccount(int i) {
        return i == 0;
    }

    public boolean isPackage(int i) {
        return Utils.toInt(mDataset.get(i - 1).get("type")) == TYPE_PACKAGE;
    }

    /**
     * Order matters: the account check must come first because isService and isPackage index
     * mDataset at i-1.
     */
    public int getItemViewType(int i) {
        if (isAccount(i)) {
            return TYPE_ACCOUNT;
        }
        if (isService(i)) {
            return TYPE_SERVICE;
        }
        if (isPackage(i)) {
            return TYPE_PACKAGE;
        }
        return TYPE_ACCOUNT;
    }

    public void setAccount(Double account) {
        this.account = account;
        // Redraws every row even though only row 0 shows the balance.
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the whole list: all package services first, then standalone services, each package
     * and the standalone group with offsets counted from 0.
     */
    public void setServices(UserService[] services, UserPackage[] packages) {
        mDataset.clear();

        int offset = 0;
        for(UserPackage p:packages) {
            UserService[] u_services = p.getUserServices();
            // Offset restarts at 0 for each package, marking the package's first service as the
            // row that shows the package name.
            offset = 0;
            for(int i = 0; i < u_services.length; ++i) {
                HashMap<String, Object> serviceItem = new HashMap<>();
                serviceItem.put("type", TYPE_PACKAGE);
                serviceItem.put("userService", u_services[i]);
                serviceItem.put("package", p);
                serviceItem.put("offset", offset);
                mDataset.add(serviceItem);
                ++offset;
            }
        }

        // Standalone services get their own offset sequence starting at 0, independent of how many
        // package rows came before.
        offset = 0;
        for(int i = 0; i < services.length; ++i) {
            HashMap<String, Object> serviceItem = new HashMap<>();
            serviceItem.put("type", TYPE_SERVICE);
            serviceItem.put("userService", services[i]);
            serviceItem.put("offset", offset);
            mDataset.add(serviceItem);
            ++offset;
        }

        notifyDataSetChanged();
    }

    public void updateService(UserService service) {
        // Finds the first entry whose service id matches, replaces its UserService and refreshes
        // the list; with no match nothing changes. A service held in several entries is only
        // replaced in the first.
        for(int i = 0; i < mDataset.size(); ++i) {
            UserService item_service = (UserService) mDataset.get(i).get("userService");
            if(item_service.getId() == service.getId()) {
                mDataset.get(i).put("userService", service);
                notifyDataSetChanged();

                break;
            }
        }
    }

    public void clearData() {
        // Empties the list without notifying the RecyclerView; the view updates on the next notify
        // call, such as the one at the end of setServices.
        mDataset.clear();
    }
}
