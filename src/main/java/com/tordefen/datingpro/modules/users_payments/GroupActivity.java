/*
 * Loads one membership by its group gid with memberships/get, fills the purchase screen with its
 * name, description, period and price, and wires the write-off button to buy, which posts
 * memberships/buy. Both requests use the inner Handler, whose onFailure hides the progress and
 * shows Base's generic API error, while each onSuccess hides the progress and either shows the
 * returned errors or acts on the data. After a purchase, the price returned by the server is
 * written off AuthUser's balance, the server messages are stored in Messages, and ServicesActivity
 * is started with select_group set to true.
 */
package com.tordefen.datingpro.modules.users_payments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.tordefen.api.ApiClient;
import com.tordefen.api.handlers.ApiResponseHandler;
import com.tordefen.api.models.ApiMessage;
import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.models.Messages;
import com.tordefen.application.models.Settings;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.modules.users.models.AuthUser;
import com.tordefen.datingpro.modules.users_payments.models.Membership;

import java.util.ArrayList;
import java.util.Map;

/**
 * Shows the membership named by the "group_gid" extra with its price and period, and buys it from
 * the account balance; then the memberships tab shows it as the current one.
 */
public class GroupActivity extends BaseActivity {

    private static final String getMembershipMethod = "memberships/get";
    private static final String buyMembershipMethod = "memberships/buy";

    /**
     * Read once from the intent extra and sent with both requests, so buy asks for the same group
     * the screen shows.
     */
    private String groupGid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!checkUserLogin(true)) return;

        groupGid = getIntent().getStringExtra("group_gid");
        RequestParams params = new RequestParams();
        params.put("group_gid", groupGid);
        showProgress(true);
        ApiClient.getInstance().post(getMembershipMethod, params, new Handler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                showProgress(false);
                // When the server returns errors the screen stays unfilled, and since only
                // setMembership attaches the buy listener, nothing can be bought.
                if (!errors.isEmpty()) {
                    showMessages(ApiMessage.texts(errors));
                } else {
                    // The membership's fields are read from the map under the response's "data"
                    // key.
                    setMembership(new Membership().load((Map<String, Object>) response.get("data")));
                }
                // super.onSuccess runs on both branches, after this screen's own handling.
                super.onSuccess(response, errors, messages);
            }
        });
    }

    private void setMembership(Membership membership) {
        LanguagePages langs = LanguagePages.getInstance();
        // The currency's "abbr" text goes directly before the price with no space, and a trailing
        // dot with zeros is cut from the price, so "25.0" and "25.00" show as "25" while "25.50"
        // stays as it is.
        Map currency = (Map) Settings.getInstance().getProperties().get("currency");
        ((TextView) findViewById(R.id.name)).setText(membership.getName());
        ((TextView) findViewById(R.id.description)).setText(membership.getDescription());
        ((TextView) findViewById(R.id.details)).setText(langs.get("text_period", getString(R.string.text_period))
                + ": " + membership.getPeriodCount() + " " + membership.getPeriodType());
        ((TextView) findViewById(R.id.price)).setText(langs.get("text_price", getString(R.string.text_price))
                + ": " + Utils.toString(currency.get("abbr")) + Utils.toString(membership.getPrice()).replaceAll("\\.0*$", ""));
        // The buy listener is attached only once a membership has loaded.
        findViewById(R.id.write_off).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buy();
            }
        });
    }

    /**
     * The server debits the balance; the price it answers is written off the local balance too.
     */
    private void buy() {
        RequestParams params = new RequestParams();
        params.put("group_gid", groupGid);
        // The payment type is fixed to "account"; this screen sends no other.
        params.put("payment_type", "account");
        showProgress(true);
        ApiClient.getInstance().post(buyMembershipMethod, params, new Handler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                showProgress(false);
                if (!errors.isEmpty()) {
                    showMessages(ApiMessage.texts(errors));
                } else {
                    // The local debit uses the price from the buy response's data, not the price
                    // shown on screen.
                    AuthUser.getInstance().writeOff(Utils.toDouble(((Map) response.get("data")).get("price")));
                    // The messages go to the shared Messages holder instead of being shown here,
                    // as this screen is left right after.
                    Messages.getInstance().set(ApiMessage.texts(messages));
                    Bundle arguments = new Bundle();
                    arguments.putBoolean("select_group", true);
                    Base.getInstance().startModuleActivity("users_payments", "ServicesActivity", arguments);
                }
                super.onSuccess(response, errors, messages);
            }
        });
    }

    /**
     * A request that fails shows the API error and the screen again.
     */
    private class Handler extends ApiResponseHandler {
        @Override
        public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
            showProgress(false);
            // Base.getApiError() is shown in place of the failure's own error list.
            showMessages(Base.getApiError());
            super.onFailure(response, errors, messages);
        }
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_purchase;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages langs = super.setLangs();
        getSupportActionBar().setTitle(langs.get("page_memberships", getString(R.string.title_activity_memberships)));
        return langs;
    }

    @Override
    public boolean isBackNavigation() {
        // Returns true, unlike TicketsActivity; this screen also overrides no getActiveMenuItemId.
        return true;
    }
}
