/*
 * Shows the user's account balance above a two-tab pager of services and memberships, and keeps
 * that balance current by observing the logged-in user. onCreate checks login, wires the pager to
 * its tab strip, registers the activity as an observer of AuthUser, renders the starting balance
 * and picks the opening tab from the intent. Each notification reaches update, which re-reads
 * Account and reformats the text through setAccount. onDestroy removes the observer, so
 * registration and removal bracket the activity's life.
 */
package com.tordefen.datingpro.modules.users_payments;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.models.Settings;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.modules.users.models.AuthUser;
import com.tordefen.datingpro.modules.users_payments.models.Account;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class ServicesActivity extends BaseActivity implements Observer {

    ViewPager pager;
    PagerAdapter pagerAdapter;
    /**
     * Pager positions that match the order in ServicesFragmentPagerAdapter.getItem: 0 is the
     * services list and 1 is the memberships list.
     */
    public int SERVICES_TAB = 0;
    public int GROUP_TAB = 1;

    private TextView mAccount;
    private Double account;
    private RelativeLayout mAddMoney;

    public ServicesActivity() {
        super();
        // A missing balance becomes 0, so onCreate shows an amount such as the currency
        // abbreviation plus 0 instead of the "..." placeholder.
        this.account = Account.getValue() != null ? Account.getValue() : 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the login check fails, onCreate returns before any view is bound or the observer is
        // added, so update is never called on an activity whose mAccount is unset.
        if(!checkUserLogin(true)) return;

        pager = (ViewPager) findViewById(R.id.services_pager);
        pagerAdapter = new ServicesFragmentPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        final PagerSlidingTabStrip tabsStrip = (PagerSlidingTabStrip) findViewById(R.id.services_tabs);
        tabsStrip.setViewPager(pager);

        // After this, update() is called on every notification and reformats the balance, until
        // onDestroy removes the observer.
        AuthUser.getInstance().load().addObserver(this);

        mAccount = (TextView) findViewById(R.id.account);
        mAddMoney = (RelativeLayout) findViewById(R.id.account_block);

        Map currency = (Map) Settings.getInstance().getProperties().get("currency");
        // The regex strips a trailing dot and zeros from the amount text, so 25.0 becomes 25 while
        // 12.5 stays 12.5; the abbreviation is prepended with no space.
        mAccount.setText(account != null ? Utils.toString(currency.get("abbr")) + Utils.toString(account).replaceAll("\\.0*$", "") : "...");

        mAddMoney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Base.getInstance().startModuleActivity("payments", "StripePaymentActivity");
            }
        });

        // Callers pass select_group=true to open directly on the memberships tab; without the
        // extra the services tab is shown.
        Boolean select_group = getIntent().getBooleanExtra("select_group", false);
        if (select_group){
            pager.setCurrentItem(GROUP_TAB);
        }else {
            pager.setCurrentItem(SERVICES_TAB);
        }
    }

    @Override
    public int getActivityLayout() {
        // Devices on API 21 or higher get the standard layout; older devices get the kitkat
        // variant, which must define the same view ids.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return R.layout.content_services;
        } else {
            return R.layout.content_services_kitkat;
        }
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_services;
    }

    @Override
    public void update(Observable observable, Object data) {
        // The notification payload is ignored; the balance is always re-read from Account.
        setAccount(Account.getValue());
    }

    /**
     * Also callable directly; passing null shows "..." instead of an amount.
     */
    public void setAccount(Double value) {
        account = value;
        Map currency = (Map) Settings.getInstance().getProperties().get("currency");
        mAccount.setText(account != null ? Utils.toString(currency.get("abbr")) + Utils.toString(account).replaceAll("\\.0*$", "") : "...");
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages langs = super.setLangs();
        getSupportActionBar().setTitle(langs.get("page_services", getTitle().toString()));
        ((TextView) findViewById(R.id.account_title)).setText(langs.get("services_your_account", getString(R.string.text_account)));
        ((TextView) findViewById(R.id.services_add_money)).setText(langs.get("services_add_money", getString(R.string.text_add_money)));
        return langs;
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy so later AuthUser notifications no longer reach this
        // activity or its views.
        AuthUser.getInstance().deleteObserver(this);
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public boolean isBackNavigation() {
        return false;
    }

    private class ServicesFragmentPagerAdapter extends FragmentPagerAdapter {
        public ServicesFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            LanguagePages langs = LanguagePages.getInstance();
            // Any position other than 1 gets the services title, matching the fallback in getItem.
            switch (position) {
                case 0: return langs.get("page_services", getString(R.string.title_activity_services));
                case 1: return langs.get("page_memberships", getString(R.string.title_activity_memberships));
                default: return langs.get("page_services", getString(R.string.title_activity_services));
            }
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: return new ServicesFragment();
                case 1: return new MembershipsFragment();
                default: return new ServicesFragment();
            }
        }

        @Override
        public int getCount() {
            // Fixed at two tabs, so only positions 0 and 1 ever reach getItem and getPageTitle.
            return 2;
        }
    }
}
