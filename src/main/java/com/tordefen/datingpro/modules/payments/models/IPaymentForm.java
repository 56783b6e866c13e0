/*
 * Supplies the raw card fields that saveCreditCard hands to Stripe's Card.
 */
package com.tordefen.datingpro.modules.payments.models;

public interface IPaymentForm {

    String getCardNumber();
    Integer getExpMonth();
    Integer getExpYear();
    String getCvc();
}
