package com.stripe.android;

import java.util.function.Supplier;

/**
 * Test-side switch of the Stripe stand-in (stubs/sdk): sets it to paid, issuing the tokens that
 * the source makes, or back to unpaid with null. Main code has no way to it.
 */
public class StripeSwitch {
    public static void issueTokens(Supplier<String> tokens) {
        Stripe.tokens = tokens;
    }
}
