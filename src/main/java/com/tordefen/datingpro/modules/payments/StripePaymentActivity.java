/*
 * Takes an amount, a currency and card details, turns the card into a Stripe token and sends a
 * payment to the server. onCreate starts an asynchronous currency fetch through PaymentsApiClient.
 * Its result fills the spinner and the lowercase gid array, which saveCreditCard later indexes by
 * spinner position. saveCreditCard checks the amount, validates the card locally, asks Stripe for
 * a token, then posts the token id with the amount and currency. On success the app state is
 * reloaded through Base.init before returning to the previous screen.
 */
package com.tordefen.datingpro.modules.payments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.tordefen.application.Base;
import com.tordefen.application.BaseActivity;
import com.tordefen.application.dialog.ProgressDialogFragment;
import com.tordefen.application.handlers.MobileResponseHandler;
import com.tordefen.application.models.History;
import com.tordefen.datingpro.modules.payments.api.PaymentsApiClient;
import com.tordefen.datingpro.modules.payments.handlers.PaymentsResponseHandler;
import com.tordefen.datingpro.modules.payments.models.Currency;
import com.tordefen.datingpro.modules.payments.models.IPaymentForm;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.ArrayList;
import java.util.HashMap;

public class StripePaymentActivity extends BaseActivity {

    /**
     * Read from string resources when the class loads, so Base.getInstance() must already be
     * usable at that point.
     */
    public static final String PUBLISHABLE_KEY = Base.getInstance().getString(R.string.stripe_publishable_key);
    private final boolean backNavigationEnabled = true;

    private EditText mAmountView;
    private Spinner mCurrencyView;

    /**
     * Lowercased currency gids in spinner order; stays empty until the currency request succeeds,
     * and saveCreditCard treats an empty array as an empty field.
     */
    private String[] mCurrencies = new String[0];
    private ProgressDialogFragment progressFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the login check fails, the views are never looked up and no currencies are
        // requested.
        if (!checkUserLogin(true)) {
            return;
        }
        mAmountView = (EditText) findViewById(R.id.amount);
        mCurrencyView = (Spinner) findViewById(R.id.currency);
        progressFragment = ProgressDialogFragment.newInstance(R.string.progressMessage);

        populateData();
    }

    public int getActivityLayout() {
        return R.layout.stripe;
    }

    private void populateData() {
        PaymentsApiClient.getInstance().getCurrencies(new PaymentsResponseHandler() {
            @Override
            public void onSuccess(Currency[] currencies) {
                setCurrencies(currencies);
            }

            @Override
            public void onFailure(String[] messages) {
                showMessages(messages);
            }
        });
    }

    /**
     * Builds two parallel lists in one loop, so spinner row i shows the gid as received while
     * mCurrencies[i] holds it lowercased, e.g. "USD" on screen and "usd" sent. An empty array
     * leaves the spinner with no rows and mCurrencies empty.
     */
    private void setCurrencies(Currency[] currencies){

        ArrayList<String> guids = new ArrayList<String>();
        ArrayList<String> list = new ArrayList<String>();

        for(Currency currency : currencies){
            guids.add(currency.getGUID().toLowerCase());
            list.add(currency.getGUID());
        }
        mCurrencies = guids.toArray(new String[0]);
        guids.clear();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCurrencyView.setAdapter(adapter);
    }

    /**
     * Called with the card fields from a form; the amount and currency come from this screen's
     * views. Checks run in order: currencies loaded and amount present, amount parseable, then the
     * Stripe card checks. The first failure shows one message and stops.
     */
    public void saveCreditCard(IPaymentForm form) {
        String amountStr = mAmountView.getText().toString();
        if (mCurrencies.length == 0 || amountStr.isEmpty()) {
            showMessage(getString(R.string.error_field_empty));
            return;
        }
        // Text that Float.parseFloat refuses, such as a lone sign or point, gets the same message
        // as an empty field.
        final float amount;
        try {
            amount = Float.parseFloat(amountStr);
        } catch (NumberFormatException e) {
            showMessage(getString(R.string.error_field_empty));
            return;
        }
        // Valid because the spinner rows and mCurrencies were filled in the same order.
        final String currency = mCurrencies[mCurrencyView.getSelectedItemPosition()];

        Card card = new Card(
                form.getCardNumber(),
                form.getExpMonth(),
                form.getExpYear(),
                form.getCvc());
        card.setCurrency(currency);
        // validateCard covers the whole card. When it fails, the chain below tests number, expiry
        // and CVC in that order and reports only the first bad part, e.g. a valid number with a
        // past expiry gives the expiration message.
        boolean validation = card.validateCard();
        if (validation) {
            startProgress();
            new Stripe().createToken(
                    card,
                    PUBLISHABLE_KEY,
                    new TokenCallback() {
                        public void onSuccess(Token token) {
                            HashMap<String, String> data = new HashMap<String, String>();
                            data.put("token", token.getId());

                            PaymentsApiClient.getInstance().pay("stripe", "direct", amount,  currency, data, new PaymentsResponseHandler() {
                                @Override
                                public void onSuccess(final String[] messages) {
                                    // Reloads application state before leaving. Both outcomes show
                                    // the payment messages rather than the init failures and go
                                    // back, so a failed reload still ends on the previous screen.
                                    Base.getInstance().init(new MobileResponseHandler() {
                                        @Override
                                        public void onSuccess() {
                                            showMessages(messages);
                                            History.getInstance().back();
                                        }

                                        @Override
                                        public void onFailure(String[] failures) {
                                            showMessages(messages);
                                            History.getInstance().back();
                                        }

                                    });
                                }

                                @Override
                                public void onFailure(String[] messages) {
                                    showMessages(messages);
                                }
                            });

                            // Dismisses the dialog once the pay request has been issued, so the
                            // pay callbacks above run after it has closed.
                            finishProgress();
                        }

                        public void onError(java.lang.Exception error) {
                            handleError(error.getLocalizedMessage());
                            finishProgress();
                        }
                    });
        } else if (!card.validateNumber()) {
            handleError("The card number that you entered is invalid");
        } else if (!card.validateExpiryDate()) {
            handleError("The expiration date that you entered is invalid");
        } else if (!card.validateCVC()) {
            handleError("The CVC code that you entered is invalid");
        } else {
            handleError("The card details that you entered are invalid");
        }
    }

    private void startProgress() {
        progressFragment.show(getSupportFragmentManager(), "progress");
    }

    private void finishProgress() {
        progressFragment.dismiss();

    }

    private void handleError(String error) {

        showMessage(error);
    }

    /**
     * Hides every item before the base class runs, so no menu options appear on this screen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        int menuSize = menu.size();

        for (int index = 0; index < menuSize; index++) {
            MenuItem item = menu.getItem(index);
            item.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public boolean isBackNavigation() {
        return backNavigationEnabled;
    }
}
