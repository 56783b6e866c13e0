// Stand-in for the Stripe Android SDK's client, a billing service that can't be had here: it would
// turn a card into a token on Stripe's servers. As shipped it answers unpaid: no token is issued
// and every request reports an error. Only test code may set it to paid, through the
// package-private hook below (see the README).
package com.stripe.android;

import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.function.Supplier;

public class Stripe {

    /** The ids of the tokens issued once a test has set it to paid; null as shipped. */
    static Supplier<String> tokens;

    /** Answers later on the main thread, as the SDK does after its request. */
    public void createToken(final Card card, String publishableKey, final TokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (tokens == null) {
                    callback.onError(new Exception("Card payments are not paid for in this build: no token was issued"));
                } else {
                    callback.onSuccess(new Token(tokens.get()));
                }
            }
        });
    }
}
