/*
 * Package-private no-op callbacks for delivering one currency, several currencies, or an error
 * message.
 */
package com.tordefen.datingpro.modules.payments.models;

abstract class CurrencyHandler {
    void onSuccess(Currency currency){}
    void onSuccess(Currency[] currencies){}
    void onFailure(String errorMessage){}
}
