/*
 * No-op callbacks for PaymentsApiClient; callers override only the overloads their request
 * triggers, and a pay success triggers two of them.
 */
package com.tordefen.datingpro.modules.payments.handlers;

import com.tordefen.datingpro.modules.payments.models.Currency;

public class PaymentsResponseHandler {
    public void onSuccess(Currency[] currencies){};
    public void onSuccess(String[] result){};
    public void onSuccess(Integer idPayment, String[] result){};
    public void onSuccess(){};
    public void onFailure(String[] result){};
}
