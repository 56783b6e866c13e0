/*
 * Lists the account balance and the user's package services and own services in a RecyclerView,
 * and lets the adapter call activateService on an entry. onCreate builds the adapter from the
 * current Account value, registers as an Observer on the object that AuthUser's load() returns,
 * and starts populateData. populateData chains two requests, the services request being made
 * inside the packages callback, so the adapter receives both arrays in one call. A successful
 * activation shows the server's messages and fetches both lists again, update pushes a fresh
 * Account value to the adapter, and onDestroy removes the observer.
 */
package com.tordefen.datingpro.modules.users_payments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.datingpro.modules.packages.api.PackagesApiClient;
import com.tordefen.datingpro.modules.packages.handlers.PackagesResponseHandler;
import com.tordefen.datingpro.modules.packages.models.UserPackage;
import com.tordefen.datingpro.modules.services.api.ServicesApiClient;
import com.tordefen.datingpro.modules.services.handlers.ServicesResponseHandler;
import com.tordefen.datingpro.modules.services.models.UserService;
import com.tordefen.datingpro.modules.users.models.AuthUser;
import com.tordefen.datingpro.modules.users_payments.adapters.AccountAdapter;
import com.tordefen.datingpro.modules.users_payments.models.Account;

import java.util.Observable;
import java.util.Observer;

/**
 * My account: the balance, the services of the user's packages and the user's own services, each
 * of which can be activated. It observes the loaded AuthUser so the balance follows changes.
 */
public class AccountActivity extends BaseActivity implements Observer {

    private AccountAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning early leaves adapter null, skips the observer registration and starts no
        // requests.
        if (!checkUserLogin(true)) return;

        adapter = new AccountAdapter(this, Account.getValue());
        RecyclerView list = (RecyclerView) findViewById(R.id.account_services);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        AuthUser.getInstance().load().addObserver(this);

        populateData();
    }

    /**
     * The user's packages first, then the services, as the adapter lists them.
     */
    private void populateData() {
        PackagesApiClient.getInstance().getMyPackages(new PackagesResponseHandler() {
            @Override
            public void onSuccess(final UserPackage[] packages) {
                // The services request is made only after the packages arrive, so a packages
                // failure shows its messages and no services are fetched.
                ServicesApiClient.getInstance().getMyServices(new ServicesResponseHandler() {
                    @Override
                    public void onSuccess(UserService[] services) {
                        // Neither list is shown until both requests have succeeded.
                        adapter.setServices(services, packages);
                    }

                    @Override
                    public void onFailure(String[] messages) {
                        showMessages(messages);
                    }
                });
            }

            @Override
            public void onFailure(String[] messages) {
                showMessages(messages);
            }
        });
    }

    public void activateService(UserService service) {
        ServicesApiClient.getInstance().activateService(service, new ServicesResponseHandler() {
            @Override
            public void onSuccess(String[] messages) {
                showMessages(messages);
                // Reloads both lists so the activated service shows its new state.
                populateData();
            }

            @Override
            public void onFailure(String[] messages) {
                showMessages(messages);
            }
        });
    }

    @Override
    public void update(Observable observable, Object data) {
        // Re-reads Account.getValue() on any notification rather than using the observable or the
        // data passed in.
        adapter.setAccount(Account.getValue());
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_account;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_account;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages langs = super.setLangs();
        getSupportActionBar().setTitle(langs.get("page_account", getString(R.string.title_activity_account)));
        return langs;
    }

    @Override
    protected void onDestroy() {
        // Removes this screen from AuthUser's observers before teardown, so later notifications
        // stop reaching it.
        AuthUser.getInstance().deleteObserver(this);
        super.onDestroy();
    }
}
