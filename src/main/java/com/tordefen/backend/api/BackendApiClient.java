/*
 * Lazily created singleton that posts a map as the "data" parameter to the start/backend endpoint
 * through ApiClient and maps the ApiResponseHandler callbacks onto a BackendResponseHandler. A
 * non-empty data map goes to onSuccess(data), a response without a data key to onSuccess(), and an
 * empty or non-map value to onFailure with Base.getApiError().
 */
package com.tordefen.backend.api;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;
import com.tordefen.api.ApiClient;
import com.tordefen.api.handlers.ApiResponseHandler;
import com.tordefen.api.models.ApiMessage;
import com.tordefen.application.Base;
import com.tordefen.backend.handlers.BackendResponseHandler;

import java.util.ArrayList;
import java.util.Map;

public class BackendApiClient {
    private static final String backendMethod = "start/backend";
    private static BackendApiClient instance;

    /**
     * Synchronized so two threads calling first at the same time share one instance.
     */
    public static synchronized BackendApiClient getInstance()
    {
        if (instance == null)
            instance = new BackendApiClient();

        return instance;
    }

    public void backend(final Map<String, Object> input, final BackendResponseHandler handler){
        RequestParams params = new RequestParams();
        params.put("data", input);

        ApiClient.getInstance().post(backendMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                if(result.containsKey("data")){
                    Map<String, Object> data = null;
                    try {
                        // A value that is not a Map throws ClassCastException, which is reported
                        // and leaves data null; it then becomes an empty map and takes the failure
                        // branch.
                        data = (Map<String, Object>) result.get("data");
                    } catch (Exception e) {Base.reportCrash(e);}

                    if(data == null){
                        data = new LinkedTreeMap<>();
                    }

                    if(!data.isEmpty()) {
                        handler.onSuccess(data);
                    }else {
                        handler.onFailure(Base.getApiError());
                    }

                }else {
                    handler.onSuccess();
                }

                super.onSuccess(result);
            }

            @Override
            public void onFailure(Map<String, Object> result, ArrayList<ApiMessage> apiErrors, ArrayList<ApiMessage> apiWarnings) {
                ArrayList<String> errors = new ArrayList<>();

                // Only error texts are forwarded, one string per message; warnings reach just the
                // superclass.
                for (ApiMessage message : apiErrors) {
                    errors.add(message.getText());
                }
                handler.onFailure(errors.toArray(new String[errors.size()]));
                errors.clear();

                super.onFailure(result, apiErrors, apiWarnings);
            }

            @Override
            public void onFinish() {
                // The backend handler is told the request finished before the superclass handles
                // onFinish.
                handler.onFinish();
                super.onFinish();
            }
        });
    }
}
