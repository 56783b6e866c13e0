package com.tordefen.datingpro.modules.payments.models.system;

/**
 * The card payments of StripePaymentActivity, which sends GUID as the system's gid.
 */
public class Stripe implements iSystem {
    public static final String GUID = "stripe";
}
