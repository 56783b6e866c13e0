/*
 * Posts payment requests to the app's API through ApiClient and turns the replies into
 * PaymentsResponseHandler callbacks. Both requests follow the same shape. An error list in a
 * successful reply becomes onFailure with the error texts, and a reply missing the expected data
 * becomes onFailure with Base.getApiError(); otherwise the data is converted and passed to
 * onSuccess. The base ApiResponseHandler method is called after the handler in every branch, and
 * one shared instance is created lazily.
 */
package com.tordefen.datingpro.modules.payments.api;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;
import com.tordefen.api.ApiClient;
import com.tordefen.api.handlers.ApiResponseHandler;
import com.tordefen.api.models.ApiMessage;
import com.tordefen.application.Base;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.modules.payments.handlers.PaymentsResponseHandler;
import com.tordefen.datingpro.modules.payments.models.Currency;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PaymentsApiClient {
    private static PaymentsApiClient instance;

    /** Errors. */
    private static final String ERROR_API_GID = "PAYMENTS_API";

    /** Methods. */
    private static final String getCurrenciesMethod = "payments/get_currencies";
    private static final String payMethod = "payments/send";

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized PaymentsApiClient getInstance() {
        if (instance == null) {
            instance = new PaymentsApiClient();
        }
        return instance;
    }

    /**
     * Sends one payment: systemGid and paymentTypeGid pick how the server processes it, and
     * paymentData carries extra fields such as a token id. The reply reaches handler
     * asynchronously.
     */
    public void pay(String systemGid,
                    String paymentTypeGid,
                    float money,
                    String currencyGid,
                    HashMap<String,String> paymentData,
                    final PaymentsResponseHandler handler) {
        RequestParams params = new RequestParams();

        params.put("system_gid", systemGid);
        params.put("payment_type_gid", paymentTypeGid);
        params.put("amount", money);
        params.put("currency_gid", currencyGid);
        params.put("payment_data", paymentData);

        ApiClient.getInstance().post(payMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                // Server-side errors take precedence even though the HTTP call itself succeeded.
                if (!errors.isEmpty()) {
                    ArrayList<String> result = new ArrayList<String>();
                    for (ApiMessage message : errors) {
                        result.add(message.getText());
                    }
                    handler.onFailure(result.toArray(new String[result.size()]));
                    result.clear();
                } else if (data.containsKey("payment") && data.get("payment") instanceof LinkedTreeMap) {
                    Map payment = (Map) data.get("payment");
                    if (payment.containsKey("payment_data") && payment.get("payment_data") instanceof LinkedTreeMap){
                        Map paymentData = (Map)payment.get("payment_data");
                        // id_payment is optional; when it is absent the id passed on is null.
                        Integer idPayment = null;
                        if (paymentData.containsKey("id_payment")){
                            idPayment = Utils.toInt(paymentData.get("id_payment"));
                        }
                        ArrayList<String> result = new ArrayList<String>();
                        for (ApiMessage message : messages) {
                            result.add(message.getText());
                        }
                        // Both success overloads receive the same message texts, so a handler may
                        // override either one while the base class makes the other a no-op.
                        handler.onSuccess(idPayment, result.toArray(new String[result.size()]));
                        handler.onSuccess(result.toArray(new String[result.size()]));
                        result.clear();
                    }else {
                        handler.onFailure(Base.getApiError());
                    }

                } else {
                    handler.onFailure(Base.getApiError());
                }

                super.onSuccess(data, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                ArrayList<String> result = new ArrayList<String>();
                for (ApiMessage message : errors)
                    result.add(message.getText());

                handler.onFailure(result.toArray(new String[0]));
                super.onFailure(data, errors, messages);
            }
        });

    }

    /**
     * Fetches the configured currencies; the request carries no parameters.
     */
    public void getCurrencies(final PaymentsResponseHandler handler) {
        RequestParams params = new RequestParams();

        ApiClient.getInstance().post(getCurrenciesMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (!errors.isEmpty()) {
                    ArrayList<String> result = new ArrayList<String>();
                    for (ApiMessage message : errors) {
                        result.add(message.getText());
                    }
                    handler.onFailure(result.toArray(new String[result.size()]));
                    result.clear();
                } else if (!data.containsKey("currencies")) {
                    handler.onFailure(Base.getApiError());
                } else {
                    // A currencies value that is not an ArrayList makes the cast throw; the
                    // exception is reported and the list is treated as empty, as is a null value.
                    // The handler then gets onSuccess with an empty array rather than onFailure.
                    ArrayList<Map<String, Object>> listData = null;
                    try {
                        listData = (ArrayList<Map<String, Object>>) data.get("currencies");
                    } catch (Exception e) {
                        Base.reportCrash(e);
                    }

                    if (listData == null) {
                        listData = new ArrayList<Map<String, Object>>();
                    }

                    ArrayList<Currency> list = new ArrayList<Currency>();
                    // Each entry is loaded on its own, so an entry whose load throws is reported
                    // and skipped without dropping the rest.
                    for (Map<String, Object> item : listData) {
                        try {
                            list.add(new Currency().load(item));
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                    }

                    listData.clear();

                    handler.onSuccess(list.toArray(new Currency[list.size()]));
                    list.clear();
                }

                super.onSuccess(data, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                ArrayList<String> result = new ArrayList<String>();
                for (ApiMessage message : errors) {
                    result.add(message.getText());
                }

                handler.onFailure(result.toArray(new String[0]));
                super.onFailure(data, errors, messages);
            }
        });
    }

}
