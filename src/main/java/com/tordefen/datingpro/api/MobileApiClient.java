/*
 * Posts the two "mobile/..." methods through the shared ApiClient and turns the replies into calls
 * on the caller's MobileResponseHandler. Each request uses an anonymous subclass of the nested
 * ResponseHandler. Its onSuccess decides success or failure, while the base class forwards
 * failures and the request's end to the caller, turning an empty error list into the generic API
 * error. init stores the start-up data in Settings and, for a logged-in user, loads AuthUser
 * before reporting. changeLanguage switches the active language only once the server has accepted
 * the change.
 */
package com.tordefen.datingpro.api;

import com.loopj.android.http.RequestParams;
import com.tordefen.api.ApiClient;
import com.tordefen.api.handlers.ApiResponseHandler;
import com.tordefen.api.models.ApiMessage;
import com.tordefen.application.Base;
import com.tordefen.application.handlers.MobileResponseHandler;
import com.tordefen.application.models.Languages;
import com.tordefen.application.models.Settings;
import com.tordefen.datingpro.modules.users.models.AuthUser;

import java.util.ArrayList;
import java.util.Map;

/**
 * The application's start-up data: translations, languages, the user, properties and modules.
 */
public class MobileApiClient {
    private static final String INIT_METHOD = "mobile/init";
    private static final String CHANGE_LANGUAGE_METHOD = "mobile/changeLanguage";

    /**
     * Saves the reply in Settings before the handler's onSuccess(Map), so the handler sees the
     * new login state.
     */
    public void init(final MobileResponseHandler handler) {
        ApiClient.getInstance().post(INIT_METHOD, new RequestParams(), new ResponseHandler(handler) {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> success) {
                // A reply counts as failed when it has errors or when its "data" is not a map; a
                // missing "data" gives null, which instanceof rejects.
                if (!errors.isEmpty() || !(response.get("data") instanceof Map)) {
                    fail(errors);
                } else {
                    Map<String, Object> data = (Map<String, Object>) response.get("data");
                    // The save comes before the login check, the AuthUser load and the caller's
                    // onSuccess.
                    Settings.getInstance().save(data);
                    if (Settings.isUserLogin()) {
                        AuthUser.getInstance().load();
                        // Copies the loaded user's name into Settings before handler.onSuccess
                        // runs.
                        Settings.getInstance().setUserName(AuthUser.getInstance().getName());
                    }
                    handler.onSuccess(data);
                }
                // Called on both branches, after the caller's callback has run.
                super.onSuccess(response, errors, success);
            }
        });
    }

    public void changeLanguage(final int languageId, final MobileResponseHandler handler) {
        RequestParams params = new RequestParams();
        // Sent as lang_id; the same id becomes the active language on success.
        params.put("lang_id", languageId);

        ApiClient.getInstance().post(CHANGE_LANGUAGE_METHOD, params, new ResponseHandler(handler) {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> success) {
                if (!errors.isEmpty()) {
                    fail(errors);
                } else {
                    // Runs only after an error-free reply, so a failed request leaves the previous
                    // language active.
                    Languages.getInstance().setActiveLanguage(languageId);
                    handler.onSuccess();
                }
                super.onSuccess(response, errors, success);
            }
        });
    }

    /**
     * Passes failures and the end of a request on to the caller's handler.
     */
    private static class ResponseHandler extends ApiResponseHandler {
        private final MobileResponseHandler handler;

        ResponseHandler(MobileResponseHandler handler) {
            this.handler = handler;
        }

        void fail(ArrayList<ApiMessage> errors) {
            String[] texts = ApiMessage.texts(errors);
            // An error list without texts still reaches the caller as one generic message, so fail
            // never passes an empty array.
            handler.onFailure(texts.length > 0 ? texts : Base.getApiError());
        }

        @Override
        public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> success) {
            // Failures of the request itself go through the same fallback as error replies seen in
            // onSuccess.
            fail(errors);
            super.onFailure(response, errors, success);
        }

        @Override
        public void onFinish() {
            // Forwards the end of each request, whether it succeeded or failed, so the caller can
            // hide progress in one place.
            handler.onFinish();
        }
    }
}
