/*
 * Drives the card top-up screen, StripePaymentActivity, which opens from the account and services
 * screens. Field checks must name the wrong part of the card, and whether a valid card credits the
 * balance depends on whether StripeSwitch issues tokens. When it does, each issued token is also
 * added to server.data.cardTokens, and the test reads the resulting balance from the server's
 * data.
 */
package com.tordefen.datingpro;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.stripe.android.StripeSwitch;
import com.tordefen.datingpro.modules.payments.StripePaymentActivity;
import com.tordefen.datingpro.modules.users_payments.AccountActivity;
import com.tordefen.datingpro.modules.users_payments.ServicesActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Shadows;

import java.time.Duration;
import java.time.Year;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PaymentsTest extends AppHarness {

    /**
     * A card number that passes the number check; the variant ending in 1 used below fails it.
     */
    private static final String VALID_NUMBER = "4242 4242 4242 4242";
    /**
     * Computed from the current year, so the expiry date stays in the future.
     */
    private static final String NEXT_YEAR = String.valueOf(Year.now().getValue() + 1);

    @After
    public void unpaid() {
        // Turns token issuing off after each test, because the paid test turns it on.
        StripeSwitch.issueTokens(null);
    }

    /** Opens the top-up screen from the screen's "add money" link, once its currencies are there. */
    private static StripePaymentActivity addMoney(Activity from) {
        // The click only starts an intent, and follow then launches the screen it names.
        from.findViewById(R.id.account_block).performClick();
        Activity topUp = follow(from);
        assertTrue(topUp instanceof StripePaymentActivity);
        Spinner currency = (Spinner) topUp.findViewById(R.id.currency);
        // The currencies arrive from the server after launch; waiting for both keeps a test from
        // selecting one before the spinner is filled.
        await(() -> currency.getCount() == 2);
        return (StripePaymentActivity) topUp;
    }

    private static void set(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Fills the amount and the card, pays, and waits for the message shown, letting it go again. */
    private static void pay(Activity topUp, String amount, String number, String month, String year, String cvc, String message) {
        set(topUp, R.id.amount, amount);
        set(topUp, R.id.card_number, number);
        set(topUp, R.id.exp_month, month);
        set(topUp, R.id.exp_year, year);
        set(topUp, R.id.cvc, cvc);
        // Waits for the message anywhere in the window's shown texts.
        topUp.findViewById(R.id.save).performClick();
        await(() -> texts(topUp).contains(message));
        // Moves the clock 5 seconds so the message goes away; otherwise the next pay call could
        // match the old message at once.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private static double balance(int userId) {
        // Going through Number reads both Integer and Double values from the map.
        return ((Number) server.data.user(userId).get("account")).doubleValue();
    }

    @Test
    public void addMoneyLinksOpenTheTopUpScreenWhichNamesTheInvalidPartOfTheCard() {
        login("anna@example.com", "anna-secret");
        AccountActivity account = launch(AccountActivity.class);
        // The link only exists once the account screen has drawn its data, so the test waits for
        // the view.
        await(() -> account.findViewById(R.id.account_block) != null);
        addMoney(account);

        // The same link on the services screen; the field checks run on this top-up screen.
        StripePaymentActivity topUp = addMoney(launch(ServicesActivity.class));
        Spinner currency = (Spinner) topUp.findViewById(R.id.currency);
        assertEquals("USD", currency.getItemAtPosition(0));
        assertEquals("EUR", currency.getItemAtPosition(1));
        // Each call breaks one field of an otherwise valid set: "." as the amount, a number
        // failing the number check, month 13, and a CVC of two digits.
        pay(topUp, ".", VALID_NUMBER, "12", NEXT_YEAR, "123", "Enter the amount");
        pay(topUp, "10", "4242 4242 4242 4241", "12", NEXT_YEAR, "123", "The card number that you entered is invalid");
        pay(topUp, "10", VALID_NUMBER, "13", NEXT_YEAR, "123", "The expiration date that you entered is invalid");
        pay(topUp, "10", VALID_NUMBER, "12", NEXT_YEAR, "12", "The CVC code that you entered is invalid");
    }

    @Test
    public void unpaidCardServiceRefusesAValidCardAndTheBalanceStays() {
        login("anna@example.com", "anna-secret");
        StripePaymentActivity topUp = addMoney(launch(ServicesActivity.class));
        // Token issuing is off, so even a valid card gets the refusal message.
        pay(topUp, "10", VALID_NUMBER, "12", NEXT_YEAR, "123", "Card payments are not paid for in this build: no token was issued");

        // The balance stays at 50, user 1's starting amount, and no screen is started.
        assertEquals(50.0, balance(1), 0);
        assertEquals(null, Shadows.shadowOf(topUp).getNextStartedActivity());
    }

    @Test
    public void paidCardServiceCreditsTheAmountInTheChosenCurrency() {
        // Each token gets a random suffix and is added to the server's cardTokens before it is
        // returned to the payment code.
        StripeSwitch.issueTokens(() -> {
            String token = "tok_" + UUID.randomUUID();
            server.data.cardTokens.add(token);
            return token;
        });
        login("anna@example.com", "anna-secret");
        StripePaymentActivity topUp = addMoney(launch(ServicesActivity.class));
        ((Spinner) topUp.findViewById(R.id.currency)).setSelection(1);
        // Pays 20 in EUR; month 1 is valid where 13 is not.
        pay(topUp, "20", VALID_NUMBER, "1", NEXT_YEAR, "123", "The money is on your account");

        Activity back = follow(topUp);
        assertTrue(back instanceof ServicesActivity);
        // The 20 EUR raise the balance from 50 to 75, so the server credits 1.25 dollars per euro
        // (25 / 20).
        assertEquals(75.0, balance(1), 0);
        // The returned services screen must show the new balance once it has reloaded it, so the
        // test waits for it.
        await(() -> ((TextView) back.findViewById(R.id.account)).getText().toString().equals("$75"));
    }
}
