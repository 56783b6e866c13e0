/*
 * Shows a payment screen for one package, whose gid comes from the launching intent. onCreate
 * first checks for a logged-in user, then fetches the package through the packages API and passes
 * it to the adapter, which builds the list rows. The adapter's submit button calls back into
 * paymentPackage, which asks the API to pay and opens the main activity on success. The balance
 * shown is read by getAccount and read again whenever the authenticated user notifies this
 * observer, until onDestroy unregisters it.
 */
package com.tordefen.datingpro.modules.packages;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.models.LanguagePages;
import com.tordefen.datingpro.modules.packages.adapters.PaymentAdapter;
import com.tordefen.datingpro.modules.packages.api.PackagesApiClient;
import com.tordefen.datingpro.modules.packages.handlers.PackagesResponseHandler;
import com.tordefen.datingpro.modules.packages.models.Package;
import com.tordefen.datingpro.modules.users.models.AuthUser;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

public class PaymentActivity extends BaseActivity implements Observer {
    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRATE = 1;
    private PaymentAdapter adapter;
    private RecyclerView mPaymentForm;

    public PaymentActivity() {
        // The adapter is built with the balance read at construction, so it already exists when
        // onCreate attaches it; later balance changes arrive through update.
        this.adapter = new PaymentAdapter(this, getAccount());
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (checkUserLogin(true)) {
            // Registering on the loaded user makes update run on each of its notifications;
            // onDestroy must remove this registration again.
            AuthUser.getInstance().load().addObserver(this);
            this.mPaymentForm = (RecyclerView) findViewById(R.id.payment_form);
            this.mPaymentForm.setHasFixedSize(true);
            this.mPaymentForm.setAdapter(this.adapter);
            setRecyclerViewLayout();
            String package_gid = getIntent().getStringExtra("package_gid");
            // Without a gid there is nothing to show or pay for, so the main activity is opened
            // and no request is sent.
            if (package_gid == null || package_gid.isEmpty()) {
                Base.getInstance().startApplicationActivity("MainActivity");
            } else {
                populateData(package_gid);
            }
        }
    }

    public int getActivityLayout() {
        return R.layout.content_payment;
    }

    private void setRecyclerViewLayout() {
        int orientation = getResources().getConfiguration().orientation;
        final GridLayoutManager manager = new GridLayoutManager(this, this.COLUMN_OF_PORTRATE, GridLayoutManager.VERTICAL, false);
        this.mPaymentForm.setLayoutManager(manager);
        // Account, name and submit rows span the whole width, other rows one column; with the span
        // count of 1 used here both cases give 1, so every row is full width.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            public int getSpanSize(int position) {
                PaymentAdapter adapter = (PaymentAdapter) PaymentActivity.this.mPaymentForm.getAdapter();
                return (adapter.isAccount(position) || adapter.isName(position) || adapter.isSubmit(position)) ? manager.getSpanCount() : 1;
            }
        });
    }

    private void populateData(String gid) {
        // Progress stays visible until one of the two callbacks hides it.
        showProgress(true);
        PackagesApiClient.getInstance().getPackage(gid, new PackagesResponseHandler() {

            public void onSuccess(Package pkg) {
                showProgress(false);
                // Before setPackage the adapter reports zero items, so the list stays empty while
                // the request runs.
                PaymentActivity.this.adapter.setPackage(pkg);
            }

            public void onFailure(String[] messages) {
                showProgress(false);
                showMessages(messages);
            }
        });
    }

    /**
     * Called by the adapter's submit button with the shown package's gid. On success the server
     * messages are shown and the main activity is opened; on failure only the messages are shown
     * and the screen stays.
     */
    public void paymentPackage(String gid) {
        showProgress(true);
        PackagesApiClient.getInstance().payment(gid, new PackagesResponseHandler() {

            public void onSuccess(String[] messages) {
                showProgress(false);
                showMessages(messages);
                Base.getInstance().startApplicationActivity("MainActivity");
            }

            public void onFailure(String[] messages) {
                showProgress(false);
                showMessages(messages);
            }
        });
    }

    public Double getAccount() {
        // A null balance is what the adapter renders as "...", both when the module is inactive
        // and when the lookup below fails.
        if (!Arrays.asList(Base.getActiveModules()).contains("users_payments")) {
            return null;
        }
        // The balance lives in the optional users_payments module, so it is read via reflection
        try {
            // invoke(null) calls getValue as a static method; each reflection failure is reported
            // and turned into null, the same result as an inactive module.
            return (Double) Class.forName("com.tordefen.datingpro.modules.users_payments.models.Account").getDeclaredMethod("getValue").invoke(null);
        } catch (ClassNotFoundException e) {
            Base.reportCrash(e);
            return null;
        } catch (NoSuchMethodException e) {
            Base.reportCrash(e);
            return null;
        } catch (IllegalAccessException e) {
            Base.reportCrash(e);
            return null;
        } catch (InvocationTargetException e) {
            Base.reportCrash(e);
            return null;
        }
    }

    public void update(Observable observable, Object o) {
        // setAccount also calls notifyDataSetChanged, so the account row is rebound with the new
        // value.
        this.adapter.setAccount(getAccount());
    }

    protected LanguagePages setLangs() {
        LanguagePages langs = super.setLangs();
        // The "page_payment" language entry becomes the title, with the current title as the
        // fallback.
        getSupportActionBar().setTitle(langs.get("page_payment", getTitle().toString()));
        return langs;
    }

    protected void onDestroy() {
        AuthUser.getInstance().deleteObserver(this);
        // Emptying the adapter drops the package and its services along with the screen.
        this.adapter.clearData();
        super.onDestroy();
        getDelegate().onDestroy();
    }

    public boolean isBackNavigation() {
        return true;
    }
}
