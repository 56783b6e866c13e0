/*
 * Turns one package into list rows for the payment screen, in this order: the balance row, the
 * package name, one row per service, the cost row and a submit button. The is* methods map a
 * position to its row kind using the service count, and getItemViewType, onBindViewHolder and the
 * activity's span lookup all rely on them, so they must stay consistent with getItemCount.
 * setPackage supplies the data and refreshes the list; setAccount swaps only the balance. The
 * submit row sends the package gid back to PaymentActivity.paymentPackage.
 */
package com.tordefen.datingpro.modules.packages.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.application.models.Settings;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.modules.packages.PaymentActivity;
import com.tordefen.datingpro.modules.packages.R;
import com.tordefen.datingpro.modules.packages.models.Package;
import com.tordefen.datingpro.modules.services.models.Service;
import com.tordefen.datingpro.modules.services.models.TemplateParameter;

import java.util.ArrayList;
import java.util.Map;

public class PaymentAdapter extends RecyclerView.Adapter<PaymentAdapter.ViewHolder> {
    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder; each must
     * map to exactly one holder class.
     */
    private final int TYPE_ACCOUNT = 0;
    private final int TYPE_COST = 3;
    private final int TYPE_NAME = 1;
    private final int TYPE_SERVICES = 2;
    private final int TYPE_SUBMIT = 4;
    /**
     * Null means the balance is unknown and is rendered as "...".
     */
    private Double account = null;
    private PaymentActivity mActivity;
    private Package mPackage = null;
    /**
     * Copy of the package's services that the position checks count; filled by setPackage and
     * emptied by clearData.
     */
    private ArrayList<Service> mServices = new ArrayList();

    public static class AccountViewHolder extends ViewHolder {
        private TextView mAccount;
        private TextView mAddMoney;
        private LinearLayout mLayout;

        AccountViewHolder(View v) {
            super(v);
            this.mAccount = (TextView) v.findViewById(R.id.account);
            this.mAddMoney = (TextView) v.findViewById(R.id.packages_add_money);
            this.mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }
    }

    public static class CostViewHolder extends ViewHolder {
        private LinearLayout mLayout;
        TextView mFull;
        TextView mValue;

        CostViewHolder(View v) {
            super(v);
            this.mFull = (TextView) v.findViewById(R.id.full);
            this.mValue = (TextView) v.findViewById(R.id.value);
            this.mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }
    }

    public static class NameViewHolder extends ViewHolder {
        private LinearLayout mLayout;
        private TextView mName;

        NameViewHolder(View v) {
            super(v);
            this.mName = (TextView) v.findViewById(R.id.name);
            this.mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }
    }

    public static class ServicesViewHolder extends ViewHolder {
        private LinearLayout mLayout;
        private TextView mName;
        private TextView mOptions;

        ServicesViewHolder(View v) {
            super(v);
            this.mName = (TextView) v.findViewById(R.id.name);
            this.mOptions = (TextView) v.findViewById(R.id.options);
            this.mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }
    }

    public static class SubmitViewHolder extends ViewHolder {
        LinearLayout mLayout;
        Button mSubmit;

        SubmitViewHolder(View v) {
            super(v);
            this.mSubmit = (Button) v.findViewById(R.id.write_off);
            this.mLayout = (LinearLayout) v.findViewById(R.id.layout);
        }
    }

    /**
     * Shared base so that onCreateViewHolder can return any of the row holders under one type.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View v) {
            super(v);
        }
    }

    public PaymentAdapter(PaymentActivity activity, Double account) {
        this.mActivity = activity;
        this.account = account;
    }

    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (viewType == TYPE_ACCOUNT) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.packages_account_item, parent, false);
            return new AccountViewHolder(v);
        } else if (viewType == TYPE_NAME) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.package_name, parent, false);
            return new NameViewHolder(v);
        } else if (viewType == TYPE_SERVICES) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.package_services, parent, false);
            return new ServicesViewHolder(v);
        } else if (viewType == TYPE_COST) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.package_form, parent, false);
            return new CostViewHolder(v);
        } else if (viewType != TYPE_SUBMIT) {
            return null;
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.service_submit, parent, false);
            return new SubmitViewHolder(v);
        }
    }

    public void onBindViewHolder(final ViewHolder holder, int position) {
        Map<String, Object> currency;
        if (isAccount(position)) {
            AccountViewHolder accountViewHolder = (AccountViewHolder) holder;
            currency = (Map) Settings.getInstance().getProperties().get("currency");
            String accountText = "...";
            if (this.account != null) {
                // Currency sign followed by the balance without trailing ".0"
                accountText = Utils.toString(currency.get("abbr")) + Utils.toString(this.account).replaceAll("\\.0*$", "");
            }
            accountViewHolder.mAccount.setText(accountText);
            // Every row fills the width and wraps its height.
            accountViewHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else if (isName(position)) {
            NameViewHolder nameViewHolder = (NameViewHolder) holder;
            nameViewHolder.mName.setText(this.mPackage.getName());
            nameViewHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else if (isServices(position)) {
            ServicesViewHolder servicesViewHolder = (ServicesViewHolder) holder;
            // Service rows start at position 2, so position 2 maps to the first service in
            // mServices.
            Service service = this.mServices.get(position - 2);
            servicesViewHolder.mName.setText(service.getName());
            TemplateParameter[] adminData = service.getTemplate().getAdminData();
            ArrayList<String> options = new ArrayList();
            // With no admin data the options line is hidden; otherwise it is shown with "name: value"
            // pairs joined by commas.
            if (adminData.length > 0) {
                for (TemplateParameter p : adminData) {
                    options.add(p.getName() + ": " + Utils.toString(p.getValue()));
                }
                servicesViewHolder.mOptions.setText(TextUtils.join(", ", options));
                servicesViewHolder.mOptions.setVisibility(View.VISIBLE);
            } else {
                servicesViewHolder.mOptions.setVisibility(View.GONE);
            }
            servicesViewHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else if (isCost(position)) {
            CostViewHolder costViewHolder = (CostViewHolder) holder;
            currency = (Map) Settings.getInstance().getProperties().get("currency");
            String curr = Utils.toString(currency.get("abbr"));
            float fullPrice = 0.0f;
            // The full price is the sum of the service prices, e.g. 5 and 7.5 give 12.5; it is
            // shown next to the package's own price so both can be compared.
            for (Service service_object : this.mPackage.getServices()) {
                fullPrice = (float) (fullPrice + service_object.getPrice());
            }
            costViewHolder.mFull.setText(curr + Utils.toString(Float.valueOf(fullPrice)));
            costViewHolder.mValue.setText(curr + Utils.toString(Float.valueOf(this.mPackage.getPrice())));
            costViewHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else if (isSubmit(position)) {
            SubmitViewHolder submitViewHolder = (SubmitViewHolder) holder;
            // A new listener is set on each bind, so a recycled button always pays for the current
            // package.
            submitViewHolder.mSubmit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    PaymentAdapter.this.mActivity.paymentPackage(PaymentAdapter.this.mPackage.getGid());
                }
            });
            submitViewHolder.mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    public int getItemCount() {
        // Four fixed rows plus one per service once the package is there; no rows before that.
        return this.mPackage == null ? 0 : this.mServices.size() + 4;
    }

    public int getItemViewType(int position) {
        if (isAccount(position)) {
            return TYPE_ACCOUNT;
        }
        if (isName(position)) {
            return TYPE_NAME;
        }
        if (isServices(position)) {
            return TYPE_SERVICES;
        }
        if (isCost(position)) {
            return TYPE_COST;
        }
        if (isSubmit(position)) {
            return TYPE_SUBMIT;
        }
        // Positions outside every range fall back to the account type instead of failing.
        return TYPE_ACCOUNT;
    }

    public boolean isAccount(int position) {
        return position == 0;
    }

    public boolean isName(int position) {
        return position == 1;
    }

    public boolean isServices(int position) {
        // Covers positions 2 to size+1; with no services this range is empty, so the cost row
        // moves up to position 2.
        return position > 1 && position < this.mServices.size() + 2;
    }

    public boolean isCost(int position) {
        // The cost and submit positions shift with the service count, so they can only be found
        // after setPackage has filled mServices.
        return position == this.mServices.size() + 2;
    }

    public boolean isSubmit(int position) {
        return position == this.mServices.size() + 3;
    }

    public void setAccount(Double account) {
        this.account = account;
        notifyDataSetChanged();
    }

    /**
     * Services are appended to the existing list rather than replacing it; clearData is what
     * empties it.
     */
    public void setPackage(Package pkg) {
        this.mPackage = pkg;
        for (Service service : pkg.getServices()) {
            this.mServices.add(service);
        }
        // The full refresh makes the rows appear, because getItemCount was 0 while mPackage was
        // null.
        notifyDataSetChanged();
    }

    public void clearData() {
        // No refresh is posted here, so the rows already on screen remain until the next layout
        // pass; this is called as the activity is destroyed.
        this.mPackage = null;
        this.mServices.clear();
    }
}
