/*
 * Sends the social-login and social-registration requests to the server's users_connections
 * methods and turns each reply into a call on a UsersConnectionsResponseHandler. Both login and
 * register build RequestParams from a Service and post them through the shared ApiClient. When a
 * reply holds data.token, they store that token on ApiClient before calling onSuccess. Error
 * messages in the reply become a String array for onFailure. Only login treats a first error of
 * connection_not_found, or a reply with no token, as a cue to call onRegister.
 */
package com.tordefen.datingpro.modules.users_connections.api;

import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;
import com.tordefen.api.ApiClient;
import com.tordefen.api.handlers.ApiResponseHandler;
import com.tordefen.api.models.ApiMessage;
import com.tordefen.application.Base;
import com.tordefen.application.models.Messages;
import com.tordefen.datingpro.modules.users_connections.handlers.UsersConnectionsResponseHandler;
import com.tordefen.datingpro.modules.users_connections.models.Service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UsersConnectionsApiClient {

    /**
     * Created lazily by getInstance; the synchronized getter keeps concurrent first calls from
     * building two clients.
     */
    private static UsersConnectionsApiClient instance;
    private final String ERROR_API_GID = "USERS_CONNECTIONS_API";
    /**
     * Method paths passed to ApiClient.post; login uses the first, register the second.
     */
    private final String oauthLoginMethod = "users_connections/oauth_login";
    private final String oauthRegisterMethod = "users_connections/oauth_register";

    public synchronized static UsersConnectionsApiClient getInstance() {
        if (instance == null)
            instance = new UsersConnectionsApiClient();

        return instance;
    }

    /**
     * Looks up an existing link between the service account and a local user using only the
     * service GID and the service-side user id; no access token is sent here.
     */
    public void login(final Service service, final UsersConnectionsResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("service_gid", service.getGID());
        params.put("service_user_id", service.getUserId());

        ApiClient.getInstance().post(oauthLoginMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errorMessages, ArrayList<ApiMessage> systemMessages) {
                // Error messages that arrive with a successful reply are checked first, so data is
                // never read when the server reported an error.
                if (!errorMessages.isEmpty()) {
                    // Only the first message is compared: with errors [connection_not_found, x],
                    // onRegister runs and x is dropped; otherwise every message text goes to
                    // onFailure.
                    if (errorMessages.get(0).getText().equals("connection_not_found")) {
                        handler.onRegister();
                    } else {
                        ArrayList<String> errors = new ArrayList<>();
                        for (ApiMessage message : errorMessages) {
                            errors.add(message.getText());
                        }
                        handler.onFailure(errors.toArray(new String[errors.size()]));
                        errors.clear();
                    }
                } else if (!data.containsKey("data")) {
                    // A reply with no data key gets the app's generic API error instead of any
                    // server text.
                    handler.onFailure(Base.getApiError());
                } else {
                    Map<String, Object> connectionData = null;
                    try {
                        // If data.data is not a Map the cast throws; the crash is reported and the
                        // code falls through to an empty map, which then leads to onRegister.
                        connectionData = (Map<String, Object>) data.get("data");
                    } catch (Exception e) {
                        Base.reportCrash(e);
                    }
                    if (connectionData == null) {
                        connectionData = new LinkedTreeMap<>();
                    }

                    // The token is stored on the shared ApiClient before onSuccess, so the handler
                    // finds it already set.
                    if (connectionData.containsKey("token")) {
                        ApiClient.getInstance().setToken(connectionData.get("token").toString());
                        handler.onSuccess();
                    } else {
                        handler.onRegister();
                    }
                    // Empties the nested map inside the reply itself, since the cast does not copy
                    // it.
                    connectionData.clear();
                }

                // The base handler runs after the module handler in every branch.
                super.onSuccess(data, errorMessages, systemMessages);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errorMessages, ArrayList<ApiMessage> systemMessages) {
                // Failure path of the request: all message texts go to onFailure, and an empty
                // message list yields an empty array.
                ArrayList<String> errors = new ArrayList<>();
                for (ApiMessage message : errorMessages) {
                    errors.add(message.getText());
                }
                handler.onFailure(errors.toArray(new String[0]));

                super.onFailure(data, errorMessages, systemMessages);
            }
        });
    }

    /**
     * Creates the link and an account from the OAuth credentials in service plus the profile
     * values in fields; fname, sname, email, user_type, looking_user_type, birth_date and nickname
     * are always passed to params.put, even when missing from the map.
     */
    public void register(final Service service, final HashMap<String, String> fields, final UsersConnectionsResponseHandler handler) {
        RequestParams params = new RequestParams();
        SimpleDateFormat formatYmdHis = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        params.put("service_gid", service.getGID());
        params.put("access_token", service.getToken());
        params.put("access_token_secret", service.getTokenSecret());
        params.put("date_end", "0000-00-00 00:00:00");
        params.put("service_user_id", service.getUserId());
        params.put("service_user_fname", fields.get("fname"));
        params.put("service_user_sname", fields.get("sname"));
        params.put("service_user_email", fields.get("email"));
        params.put("user_type", fields.get("user_type"));
        params.put("looking_user_type", fields.get("looking_user_type"));
        params.put("birth_date", fields.get("birth_date"));
        params.put("nickname", fields.get("nickname"));
        // Password and location keys are sent only when present, and the location keys are
        // renamed: id_country becomes country_code, id_region becomes region_id and id_city
        // becomes city_id.
        if (fields.containsKey("password"))
            params.put("password", fields.get("password"));
        if (fields.containsKey("id_country"))
            params.put("country_code", fields.get("id_country"));
        if (fields.containsKey("id_region"))
            params.put("region_id", fields.get("id_region"));
        if (fields.containsKey("id_city"))
            params.put("city_id", fields.get("id_city"));

        ApiClient.getInstance().post(oauthRegisterMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errorMessages, ArrayList<ApiMessage> systemMessages) {
                Log.d("Oauth register", "Oauth register = " + data);
                if (!errorMessages.isEmpty()) {
                    ArrayList<String> errors = new ArrayList<>();
                    for (ApiMessage message : errorMessages) {
                        errors.add(message.getText());
                    }
                    handler.onFailure(errors.toArray(new String[errors.size()]));
                    errors.clear();
                } else {
                    // Any server text under messages is queued in the shared Messages store before
                    // the data check, so it is kept even when the request then fails.
                    if (data.containsKey("messages")) {
                        if (data.get("messages") instanceof ArrayList) {
                            for (String messageText : (ArrayList<String>) data.get("messages")) {
                                Messages.getInstance().add(messageText);
                            }
                        }
                    }

                    if (!data.containsKey("data")) {
                        handler.onFailure(Base.getApiError());
                    } else {
                        Map<String, Object> connectionData = new LinkedTreeMap<>();
                        try {
                            connectionData = (Map<String, Object>) data.get("data");
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }
                        if (connectionData == null) {
                            connectionData = new LinkedTreeMap<>();
                        }

                        // Unlike login, a reply without a token counts as a failure with the
                        // single message No token rather than a hand-off to onRegister.
                        if (connectionData.containsKey("token")) {
                            ApiClient.getInstance().setToken(connectionData.get("token").toString());
                            handler.onSuccess();
                        } else {
                            handler.onFailure(new String[]{"No token"});
                        }
                        connectionData.clear();
                    }
                }

                super.onSuccess(data, errorMessages, systemMessages);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errorMessages, ArrayList<ApiMessage> systemMessages) {
                ArrayList<String> errors = new ArrayList<>();
                for (ApiMessage message : errorMessages) {
                    errors.add(message.getText());
                }
                handler.onFailure(errors.toArray(new String[0]));
                super.onFailure(data, errorMessages, systemMessages);
            }
        });
    }

}
