/*
 * Wraps the media endpoints for a user's gallery: listing one page of it, uploading or updating an
 * image, and deleting one. Each public method builds RequestParams, posts them through the shared
 * ApiClient singleton, and converts the reply into calls on a MediaResponseHandler supplied by the
 * caller. Replies that succeed at the transport level but carry error messages become onFailure
 * with those message texts. Missing or malformed payload fields are reported through
 * Base.reportCrash and then fall back either to empty results or to Base.getApiError(), depending
 * on the method. The getUserGallery overloads all funnel into the userId-and-page variant.
 */
package com.tordefen.datingpro.modules.media.api;

import android.graphics.Bitmap;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;
import com.tordefen.api.ApiClient;
import com.tordefen.api.handlers.ApiResponseHandler;
import com.tordefen.api.models.ApiMessage;
import com.tordefen.application.Base;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.modules.media.R;
import com.tordefen.datingpro.modules.media.handlers.MediaResponseHandler;
import com.tordefen.datingpro.modules.media.models.GalleryImage;
import com.tordefen.datingpro.modules.media.models.Media;
import com.tordefen.datingpro.modules.users.models.User;

import java.util.ArrayList;
import java.util.Map;

public class MediaApiClient {

    private static final String ERROR_API_GID = "MEDIA_API";

    /**
     * Page requested when a caller does not pass one.
     */
    private static final int pageDefault = 1;

    private static final String getListMethod = "media/get_list";
    private static final String saveImageMethod = "media/save_image";
    private static final String deleteImageMethod = "media/delete_media";
    private static MediaApiClient instance;

    /**
     * Creates the shared client on first call; synchronized so two threads calling at once get the
     * same instance.
     */
    public static synchronized MediaApiClient getInstance() {
        if (instance == null) {
            instance = new MediaApiClient();
        }

        return instance;
    }

    /**
     * Convenience overloads: a User is reduced to its id and a missing page becomes pageDefault,
     * so getUserGallery(user, h) ends up as getUserGallery(user.getId(), 1, h).
     */
    public void getUserGallery(User user, final MediaResponseHandler handler) {
        getUserGallery(user, pageDefault, handler);
    }

    public void getUserGallery(User user, int page, final MediaResponseHandler handler) {
        getUserGallery(user.getId(), page, handler);
    }

    public void getUserGallery(int userId, final MediaResponseHandler handler) {
        getUserGallery(userId, pageDefault, handler);
    }

    /**
     * Requests one page of the user's media, ordered by date_add descending, with album_id 0 and
     * likes included. Results reach the handler through both onSuccess(Media[]) and
     * onSuccess(Media[], int), so a subclass may override whichever form it needs. The int is the
     * server's media_count, not the length of the array.
     */
    public void getUserGallery(int userId, int page, final MediaResponseHandler handler) {
        RequestParams reqParams = new RequestParams();
        reqParams.put("user_id", userId);
        reqParams.put("page", page);
        reqParams.put("param", "all");
        reqParams.put("order", "date_add");
        reqParams.put("direction", "desc");
        reqParams.put("gallery_name", "mediagallery");
        reqParams.put("album_id", 0);
        reqParams.put("place", "user_gallery");
        reqParams.put("get_likes", true);

        ApiClient.getInstance().post(getListMethod, reqParams, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errorMessages, ArrayList<ApiMessage> successMessages) {
                // Errors inside a successful reply are reported as a failure rather than as an
                // empty gallery.
                if (!errorMessages.isEmpty()) {
                    ArrayList<String> errorStrings = new ArrayList<>();
                    for (ApiMessage errorMsg : errorMessages) {
                        errorStrings.add(errorMsg.getText());
                    }

                    handler.onFailure(errorStrings.toArray(new String[errorStrings.size()]));
                    errorStrings.clear();
                } else if (!data.containsKey("data")) {
                    // A reply with no data key is treated as an empty gallery, not an error. Both
                    // success forms are called with an empty array and a count of 0.
                    handler.onSuccess(new Media[0]);
                    handler.onSuccess(new Media[0], 0);
                } else {
                    Map<String, Object> responseMap = null;
                    // A data value that is not a map is caught and reported. The null check below
                    // then replaces it with an empty map, which leads to the missing media_count
                    // failure.
                    try {
                        responseMap = (Map<String, Object>) data.get("data");
                    } catch (Exception e) {
                        Base.reportCrash(e);
                    }

                    if (responseMap == null) {
                        responseMap = new LinkedTreeMap<>();
                    }

                    // Unlike a missing data key, a data map without media_count is treated as a
                    // malformed reply and reported with the generic API error.
                    if (!responseMap.containsKey("media_count")) {
                        handler.onFailure(Base.getApiError());
                    } else {
                        int count = 0;
                        // If media_count cannot be converted, the failure is reported and count
                        // stays 0, so the reply is handled as an empty gallery.
                        try {
                            count = Utils.toInt(responseMap.get("media_count"));
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }

                        // A zero count skips parsing, so any media list in the reply is ignored.
                        if (count == 0) {
                            handler.onSuccess(new Media[0]);
                            handler.onSuccess(new Media[0], 0);
                        } else {
                            ArrayList<Object> mediasList = null;

                            // A missing or non-list media entry becomes an empty list, so a
                            // positive count can still arrive with an empty array.
                            if (responseMap.containsKey("media")) {
                                try {
                                    mediasList = (ArrayList<Object>) responseMap.get("media");
                                } catch (Exception e) {
                                    Base.reportCrash(e);
                                }
                            }

                            if (mediasList == null) {
                                mediasList = new ArrayList<>();
                            }

                            ArrayList<Media> medias = new ArrayList<>();
                            for (Object mediaObj : mediasList) {
                                Map<String, Object> mediaMap = (Map) mediaObj;
                                // Each item is parsed on its own; one that fails to load is
                                // reported and skipped. For example, three entries with one bad
                                // item give a two-element array, while count still carries
                                // media_count.
                                try {
                                    medias.add(new Media().load(mediaMap));
                                } catch (Exception e) {
                                    Base.reportCrash(e);
                                }
                            }

                            mediasList.clear();

                            // toArray is called twice, so each callback receives its own array.
                            handler.onSuccess(medias.toArray(new Media[medias.size()]));
                            handler.onSuccess(medias.toArray(new Media[medias.size()]), count);

                            medias.clear();
                        }
                    }
                }

                super.onSuccess(data, errorMessages, successMessages);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errorMessages, ArrayList<ApiMessage> successMessages) {
                // Transport or server failure: error texts are forwarded as they are, and the list
                // may be empty.
                ArrayList<String> errorStrings = new ArrayList<>();
                for (ApiMessage errorMsg : errorMessages) {
                    errorStrings.add(errorMsg.getText());
                }

                handler.onFailure(errorStrings.toArray(new String[errorStrings.size()]));
                super.onFailure(data, errorMessages, successMessages);
            }
        });
    }

    /**
     * Uploads the image's bitmap as a PNG file part, together with its permissions and
     * description. Replies go to onSuccess(String[]) with the server's success texts, or to
     * onFailure(String[]) with its error texts.
     */
    public void saveImage(GalleryImage image, final MediaResponseHandler handler) {
        RequestParams reqParams = new RequestParams();
        reqParams.put("permissions", image.getPermissions());
        reqParams.put("description", image.getDescription());
        reqParams.put("multiUpload", Media.asByteArray(image.getBitmap(), Bitmap.CompressFormat.PNG), "multiUpload.png", "image/png");

        String method = saveImageMethod;
        // A positive id targets an existing image by appending it to the path: id 42 posts to
        // media/save_image/42, while an id of 0 or below posts to the bare path.
        if (image.getId() > 0) {
            method = saveImageMethod + "/" + image.getId();
        }

        ApiClient.getInstance().post(method, reqParams, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errorMessages, ArrayList<ApiMessage> successMessages) {
                if (!errorMessages.isEmpty()) {
                    // A lone "form_error" with value 0 is treated as success
                    if (errorMessages.size() == 1 && errorMessages.get(0).getName().equals("form_error") && Utils.toInt(errorMessages.get(0).getText()) == 0) {
                        // Success is signalled with an empty message array, because the single
                        // message present was the form_error entry itself.
                        handler.onSuccess(new String[0]);
                    } else {
                        ArrayList<String> errorStrings = new ArrayList<>();
                        for (ApiMessage error : errorMessages) {
                            errorStrings.add(error.getText());
                        }

                        handler.onFailure(errorStrings.toArray(new String[errorStrings.size()]));
                        errorStrings.clear();
                    }
                } else {
                    // Without errors, the server's success texts are passed on; if there are none,
                    // the handler receives an empty array.
                    ArrayList<String> successStrings = new ArrayList<>();
                    for (ApiMessage success : successMessages) {
                        successStrings.add(success.getText());
                    }

                    handler.onSuccess(successStrings.toArray(new String[successStrings.size()]));
                    successStrings.clear();
                }

                super.onSuccess(data, errorMessages, successMessages);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errorMessages, ArrayList<ApiMessage> successMessages) {
                ArrayList<String> errorStrings = new ArrayList<>();
                for (ApiMessage error : errorMessages) {
                    errorStrings.add(error.getText());
                }

                handler.onFailure(errorStrings.toArray(new String[errorStrings.size()]));
                super.onFailure(data, errorMessages, successMessages);
            }
        });
    }

    /**
     * Deletes one media item by its id. Success requires a data map whose status converts to
     * exactly 1. A missing data key, a missing status or any other status value is reported as the
     * generic API error.
     */
    public void deleteImage(Media image, final MediaResponseHandler handler) {
        RequestParams reqParams = new RequestParams();
        reqParams.put("id", image.getId());

        ApiClient.getInstance().post(deleteImageMethod, reqParams, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errorMessages, ArrayList<ApiMessage> successMessages) {
                if (!errorMessages.isEmpty()) {
                    ArrayList<String> errorStrings = new ArrayList<>();
                    for (ApiMessage error : errorMessages) {
                        errorStrings.add(error.getText());
                    }

                    handler.onFailure(errorStrings.toArray(new String[errorStrings.size()]));
                    errorStrings.clear();
                } else if (!data.containsKey("data")) {
                    // Unlike the gallery listing, a reply without data is a failure here, because
                    // the outcome can only be read from status.
                    handler.onFailure(Base.getApiError());
                } else {
                    Map<String, Object> responseMap = null;
                    try {
                        responseMap = (Map<String, Object>) data.get("data");
                    } catch (Exception e) {
                        Base.reportCrash(e);
                    }

                    if (responseMap == null) {
                        responseMap = new LinkedTreeMap<>();
                    }

                    if (!responseMap.containsKey("status")) {
                        handler.onFailure(Base.getApiError());
                    } else {
                        int status = 0;
                        // A status that cannot be converted is reported and left at 0, which falls
                        // through to the failure branch.
                        try {
                            status = Utils.toInt(responseMap.get("status"));
                        } catch (Exception e) {
                            Base.reportCrash(e);
                        }

                        if (status == 1) {
                            ArrayList<String> messages = new ArrayList<>();
                            // Server success texts take priority. If none were sent, a localized
                            // default delete message is used, so the handler always receives at
                            // least one message on success.
                            if (successMessages.size() > 0) {
                                for (ApiMessage succ : successMessages) {
                                    messages.add(succ.getText());
                                }
                            } else {
                                messages.add(Base.getInstance().getString(R.string.success_delete_photo));
                            }

                            handler.onSuccess(messages.toArray(new String[messages.size()]));
                            messages.clear();
                        } else {
                            handler.onFailure(Base.getApiError());
                        }
                    }
                }

                super.onSuccess(data, errorMessages, successMessages);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errorMessages, ArrayList<ApiMessage> successMessages) {
                ArrayList<String> errorStrings = new ArrayList<>();
                for (ApiMessage errorMsg : errorMessages) {
                    errorStrings.add(errorMsg.getText());
                }

                handler.onFailure(errorStrings.toArray(new String[errorStrings.size()]));
                super.onFailure(data, errorMessages, successMessages);
            }
        });
    }
}
