/*
 * Wraps the three kiss endpoints of the shared ApiClient behind a lazily created singleton:
 * fetching the kisses that can be sent to a user, sending one, and paging through a kiss list.
 * Each method posts through ApiClient and translates its raw callback, a response map plus error
 * and info message lists, into the narrower KissesResponseHandler calls. A response that carries
 * errors is turned into onFailure with the error texts even when it arrives through onSuccess. A
 * response missing the expected structure is reported as an empty list or a generic API error, and
 * the base ApiResponseHandler method runs after the handler is notified.
 */
package com.tordefen.datingpro.modules.kisses.api;

import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;
import com.tordefen.api.ApiClient;
import com.tordefen.api.handlers.ApiResponseHandler;
import com.tordefen.api.models.ApiMessage;
import com.tordefen.application.Base;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.modules.kisses.handlers.KissesResponseHandler;

import java.util.ArrayList;
import java.util.Map;

public class KissesApiClient {
    /**
     * Log tag for malformed responses.
     */
    private final static String ERROR_API_GID = "KISSES_API";
    private static KissesApiClient instance;
    /**
     * Endpoint paths; getKisses and getKissesList append path segments to them, while setKisses
     * sends its values as form parameters.
     */
    private static final String getKissesListMethod = "kisses/index/";
    private static final String getKissesMethod = "kisses/getKisses/";
    private static final String setKissesMethod = "kisses/setKisses/";

    /**
     * synchronized stops two threads from each creating an instance on first use.
     */
    public static synchronized KissesApiClient getInstance() {
        if (instance == null) {
            instance = new KissesApiClient();
        }
        return instance;
    }

    /**
     * Get available kisses to send
     */
    public void getKisses(int id, final KissesResponseHandler handler) {

        // No body parameters: the target user id travels in the path, so id 15 posts to
        // kisses/getKisses/15.
        RequestParams params = new RequestParams();

        ApiClient.getInstance().post(getKissesMethod + id, params,
                new ApiResponseHandler() {
                    @Override
                    public void onSuccess(Map<String, Object> data,
                                          ArrayList<ApiMessage> errors,
                                          ArrayList<ApiMessage> infoMessages) {

                        // Errors take priority over any data in the same response; each ApiMessage
                        // contributes its text, in order.
                        if (!errors.isEmpty()) {
                            ArrayList<String> arrErrors = new ArrayList<String>();

                            for (ApiMessage error : errors) {
                                arrErrors.add(error.getText());
                            }

                            handler.onFailure(arrErrors.toArray(new String[arrErrors.size()]));
                            arrErrors.clear();
                        } else if (data.containsKey("data") && data.get("data") instanceof LinkedTreeMap) {
                            // Gson parses JSON objects into LinkedTreeMap, so only an object under
                            // "data" is accepted, and the kisses must then be a JSON array under
                            // "kisses".
                            Map treeMap = (Map) data.get("data");

                            if (treeMap.containsKey("kisses") && treeMap.get("kisses") instanceof ArrayList) {
                                final ArrayList<Map<String, Object>> arrKisses = (ArrayList<Map<String, Object>>) treeMap.get("kisses");
                                handler.onSuccess(arrKisses);
                            } else {
                                // A missing or non-list kisses entry is not a failure: the caller
                                // gets an empty list and decides what that means.
                                Log.e(ERROR_API_GID, "Empty kisses");
                                handler.onSuccess(new ArrayList<Map<String, Object>>());
                            }

                        } else {
                            Log.e(ERROR_API_GID, "Empty data");
                            handler.onSuccess(new ArrayList<Map<String, Object>>());
                        }

                        super.onSuccess(data, errors, infoMessages);
                    }

                    @Override
                    public void onFailure(Map<String, Object> data,
                                          ArrayList<ApiMessage> errors,
                                          ArrayList<ApiMessage> infoMessages) {
                        // Only the message texts reach the handler; an empty errors list yields an
                        // empty array.
                        ArrayList<String> arrErrors = new ArrayList<String>();

                        for (ApiMessage error : errors) {
                            arrErrors.add(error.getText());
                        }

                        handler.onFailure(arrErrors.toArray(new String[arrErrors.size()]));

                        super.onFailure(data, errors, infoMessages);
                    }

                });
    }

    /**
     * Send a kiss
     */
    public void setKisses(int userId, int kissId, String comment, final KissesResponseHandler handler) {

        // Sends the kiss id, target user and comment as form parameters to a fixed path.
        RequestParams params = new RequestParams();
        params.put("kiss", kissId);
        params.put("object_id", userId);
        // The caller sends the comment Java-escaped already; the list unescapes it once.
        params.put("message", comment);


        ApiClient.getInstance().post(setKissesMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> infoMessages) {
                if (!errors.isEmpty()) {
                    ArrayList<String> arrErrors = new ArrayList<String>();

                    for (ApiMessage error : errors) {
                        arrErrors.add(error.getText());
                    }

                    handler.onFailure(arrErrors.toArray(new String[arrErrors.size()]));
                    arrErrors.clear();
                } else if (data.containsKey("message") && data.get("message") instanceof String) {
                    // A success without errors must carry a string "message" to count as sent;
                    // otherwise the generic API error from Base is reported as a failure.
                    final String message = (String) data.get("message");
                    handler.onSuccess(message);
                } else {
                    handler.onFailure(Base.getApiError());
                }

                super.onSuccess(data, errors, infoMessages);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> infoMessages) {
                // On failure a string "message" in the response is reported alone, ahead of the
                // error list.
                if (!data.containsKey("message") || !(data.get("message") instanceof String)) {
                    ArrayList<String> arrErrors = new ArrayList<String>();

                    for (ApiMessage error : errors) {
                        arrErrors.add(error.getText());
                    }

                    handler.onFailure(arrErrors.toArray(new String[0]));
                } else {
                    handler.onFailure(new String[]{(String) data.get("message")});
                }

                super.onFailure(data, errors, infoMessages);
            }
        });

    }

    /**
     * Get kisses list
     */
    public void getKissesList(String type, int page, final KissesResponseHandler handler) {
        final RequestParams params = new RequestParams();


        // The list type and page number become path segments, so page 2 of a type posts to
        // kisses/index/<type>/2.
        ApiClient.getInstance().post(getKissesListMethod + type + "/" + page, params,
                new ApiResponseHandler() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onSuccess(Map<String, Object> result,
                                          ArrayList<ApiMessage> errors,
                                          ArrayList<ApiMessage> infoMessages) {

                        if (!errors.isEmpty()) {
                            ArrayList<String> arrErrors = new ArrayList<String>();

                            for (ApiMessage error : errors) {
                                arrErrors.add(error.getText());
                            }

                            handler.onFailure(arrErrors.toArray(new String[arrErrors.size()]));
                            arrErrors.clear();
                        } else if (result.containsKey("info") && result.get("info") instanceof ArrayList && !((ArrayList) result.get("info")).isEmpty()) {
                            // A non-empty "info" list is treated as a failure, its entries passed
                            // on as the messages.
                            handler.onFailure(((ArrayList<String>) result.get("info")).toArray(new String[0]));
                        } else {
                            if (result.containsKey("data") && result.get("data") instanceof LinkedTreeMap) {
                                Map data = (Map<?, ?>) result.get("data");

                                // count must arrive as a JSON string and is converted with
                                // Utils.toInt; without it the result is an empty list and 0.
                                if (data.containsKey("count") && data.get("count") instanceof String) {
                                    int count = Utils.toInt(data.get("count"));

                                    // A count without a "list" array still reports 0 rather than
                                    // the parsed count.
                                    if (data.containsKey("list") && data.get("list") instanceof ArrayList) {
                                        handler.onSuccess((ArrayList<Map<String, Object>>) data.get("list"), count);
                                    } else {
                                        handler.onSuccess(new ArrayList<Map<String, Object>>(), 0);
                                    }
                                } else {
                                    handler.onSuccess(new ArrayList<Map<String, Object>>(), 0);
                                }
                            } else {
                                handler.onSuccess(new ArrayList<Map<String, Object>>(), 0);
                            }
                        }
                        super.onSuccess(result, errors, infoMessages);
                    }

                    @Override
                    public void onFailure(Map<String, Object> result) {
                        // This single-map failure overload reports only the generic API error,
                        // without any server messages.
                        handler.onFailure(Base.getApiError());
                    }

                });

    }
}
