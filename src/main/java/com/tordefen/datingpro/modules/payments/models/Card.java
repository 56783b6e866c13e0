/*
 * Plain holder for card fields; StripePaymentActivity uses Stripe's own Card class instead.
 */
package com.tordefen.datingpro.modules.payments.models;

public class Card {
    public String number;
    public int expMonth;
    public int expYear;
    public String cvc;
}
