/*
 * Turns a decoded API response map into a list of error messages and a list of success messages,
 * then passes them to success or failure callbacks. onSuccess(Map) and onFailure(Map) call
 * parseResponseMessages, which gathers the "error" and "errors" keys into one list and "success"
 * into another through readMessages. Both lists then go to the three-argument overloads.
 * readMessages empties each container it reads, so the response map keeps its keys but loses their
 * contents. The overloads that take HTTP headers, and onFinish, have empty bodies.
 */
package com.tordefen.api.handlers;

import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;
import com.tordefen.api.models.ApiMessage;
import com.tordefen.application.util.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class ApiResponseHandler {
    /**
     * Log tag for every Log.e call in readMessages.
     */
    private static final String ERROR_API_GID = "APIRESONSE";

    // Collects the messages stored under the key in any of the shapes the API sends, then clears the source.
    @SuppressWarnings("unchecked")
    private ArrayList<ApiMessage> readMessages(Map<String, Object> responseMap, String key) {
        ArrayList<ApiMessage> result = new ArrayList<>();

        if (responseMap.containsKey(key)) {
            // The exact runtime class picks the branch, since each test compares classes for
            // equality rather than using instanceof; a subclass of LinkedTreeMap, HashMap or
            // ArrayList matches no branch and falls through to the final log.
            Class<?> responseMapMessageType = responseMap.get(key).getClass();

            // The map is cleared after this branch whether or not its values were read.
            if (LinkedTreeMap.class == responseMapMessageType) {
                Iterator<Map.Entry<String, Object>> entries = ((LinkedTreeMap<String, Object>) responseMap.get(key)).entrySet().iterator();

                if (entries.hasNext()) {
                    Map.Entry<String, Object> entry = entries.next();

                    // Only the first entry's value type is checked; when it is a Double, every
                    // entry becomes a message named by its key, e.g. {"email": 3.0} gives name
                    // "email" with 3.0 passed through Utils.toString.
                    if (entry.getValue().getClass().equals(Double.class)) {
                        for (Map.Entry<String, Object> message : ((LinkedTreeMap<String, Object>) responseMap.get(key)).entrySet()) {
                            result.add(new ApiMessage(message.getKey(), Utils.toString(message.getValue())));
                        }
                    } else {
                        Log.e(ERROR_API_GID, "Unhandled result type (" + entry.getValue().getClass().getName() + ")");
                    }
                }
                ((LinkedTreeMap<String, Object>) responseMap.get(key)).clear();
            } else if (responseMap.get(key).getClass() == HashMap.class) {
                HashMap<String, Object> messages = (HashMap<String, Object>) responseMap.get(key);

                if (messages.size() > 0) {
                    Iterator<Map.Entry<String, Object>> it = messages.entrySet().iterator();

                    while (it.hasNext()) {
                        Map.Entry<String, Object> pair = it.next();

                        // Each value is cast to a LinkedTreeMap and read for its "name" and "text"
                        // entries; the name goes through Utils.toString while the text is cast
                        // straight to String.
                        ApiMessage message = new ApiMessage(Utils.toString(((LinkedTreeMap<String, Object>) pair.getValue()).get("name")), (String) ((LinkedTreeMap<String, Object>) pair.getValue()).get("text"));
                        result.add(message);
                    }

                    messages.clear();
                }
            } else if (responseMap.get(key).getClass() == ArrayList.class) {
                ArrayList<Object> messages = (ArrayList<Object>) responseMap.get(key);

                if (messages.size() > 0) {
                    // i names messages that carry no key of their own and grows only when such a
                    // message is added, so the numbers stay consecutive even when entries of
                    // different kinds are mixed.
                    int i = 0;

                    // The first element decides how the whole list is cast; a first element of any
                    // other type adds nothing and leaves the list uncleared.
                    if (messages.get(0).getClass().equals(LinkedTreeMap.class)) {
                        ArrayList<LinkedTreeMap<String, String>> messagesList = (ArrayList<LinkedTreeMap<String, String>>) responseMap.get(key);

                        for (LinkedTreeMap<String, String> message : messagesList) {
                            // Entries with "text" are numbered, the others add one message per
                            // key, e.g. [{"text":"a"},{"f":"b"},{"text":"c"}] gives ("0","a"),
                            // ("f","b"), ("1","c").
                            if (message.containsKey("text")) {
                                result.add(new ApiMessage(Utils.toString(i), message.get("text")));

                                i++;
                            } else {
                                for (Map.Entry<String, String> entry : message.entrySet()) {
                                    result.add(new ApiMessage(entry.getKey(), entry.getValue()));
                                }
                            }
                        }

                        messagesList.clear();
                    } else if (messages.get(0).getClass().equals(ArrayList.class)) {
                        ArrayList<ArrayList<String>> messagesList = (ArrayList<ArrayList<String>>) responseMap.get(key);

                        // The counter carries on across inner lists, so [["a","b"],["c"]] yields
                        // names 0, 1 and 2.
                        for (ArrayList<String> list : messagesList) {
                            for (String message : list) {
                                result.add(new ApiMessage(Utils.toString(i), Utils.toString(message)));

                                i++;
                            }
                        }

                        messagesList.clear();
                    } else if (messages.get(0).getClass().equals(String.class)) {
                        ArrayList<String> messagesList = (ArrayList<String>) responseMap.get(key);

                        for (String message : messagesList) {
                            result.add(new ApiMessage(Utils.toString(i), message));

                            i++;
                        }

                        messagesList.clear();
                    }
                }
            } else if (responseMap.get(key).getClass() == String.class) {
                // A plain string adds no messages; a non-empty one logs the whole response map,
                // and an empty one is ignored.
                if (!responseMap.get(key).equals("")) {
                    Log.e(ERROR_API_GID, responseMap.toString());
                }
            } else {
                Log.e(ERROR_API_GID, "Wrong message type (" + responseMap.get(key).getClass() + "): " + responseMap.toString());
            }
        }

        return result;
    }

    protected ArrayList<ArrayList<ApiMessage>> parseResponseMessages(Map<String, Object> responseMap) {
        ArrayList<ArrayList<ApiMessage>> response = new ArrayList<>();

        // Messages under "error" come before those under "errors" in the combined list.
        ArrayList<ApiMessage> error = readMessages(responseMap, "error");
        error.addAll(readMessages(responseMap, "errors"));
        // Index 0 holds the errors and index 1 the successes; onSuccess and onFailure read these
        // positions.
        response.add(0, error);

        response.add(1, readMessages(responseMap, "success"));

        return response;
    }

    /**
     * The header-based callbacks have empty default bodies.
     */
    @SuppressWarnings("unchecked")
    public void onSuccess(int statusCode, Header[] headers, String response) { }

    @SuppressWarnings("unchecked")
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    }

    @SuppressWarnings("unchecked")
    public void onSuccess(Map<String, Object> responseMap) {
        // Parsing runs first, so the map the overload receives already has its message containers
        // emptied.
        ArrayList<ArrayList<ApiMessage>> messages = parseResponseMessages(responseMap);
        onSuccess(responseMap, messages.get(0), messages.get(1));
    }

    public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
        // The default body empties the map and both lists, so anyone still holding them afterwards
        // sees empty collections.
        response.clear();
        success.clear();
        error.clear();
    }

    @SuppressWarnings("unchecked")
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
    }

    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) { }

    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
    }

    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
    }

    @SuppressWarnings("unchecked")
    public void onFailure(Map<String, Object> responseMap) {
        // Same split as in onSuccess, handed to the failure overload.
        ArrayList<ArrayList<ApiMessage>> messages = parseResponseMessages(responseMap);
        onFailure(responseMap, messages.get(0), messages.get(1));
    }

    /**
     * Like the success default, this clears all three collections.
     */
    public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
        response.clear();
        success.clear();
        error.clear();
    }

    /**
     * No-op by default.
     */
    public void onFinish() { }
}
