/*
 * Wraps three instant-messaging calls of the shared ApiClient: the contact list, a contact's
 * message history, and posting a message. Each public method builds RequestParams, posts to a
 * fixed method path, and turns the raw response map into Contact or ChatMessage arrays plus an
 * ImStatus for the given ImResponseHandler. Parsing falls back instead of throwing: failed casts
 * and loads go to Base.reportCrash and are replaced by empty maps or lists. Each anonymous
 * ApiResponseHandler notifies the caller's handler first and then calls its own super method, and
 * the parsed maps inside the response are cleared on the way.
 */
package com.tordefen.datingpro.modules.im.api;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;
import com.tordefen.api.ApiClient;
import com.tordefen.api.handlers.ApiResponseHandler;
import com.tordefen.api.models.ApiMessage;
import com.tordefen.application.Base;
import com.tordefen.application.models.Notifications;
import com.tordefen.application.models.Settings;
import com.tordefen.application.util.Utils;
import com.tordefen.datingpro.modules.im.handlers.ImResponseHandler;
import com.tordefen.datingpro.modules.im.models.ChatMessage;
import com.tordefen.datingpro.modules.im.models.Contact;
import com.tordefen.datingpro.modules.im.models.ImStatus;
import com.tordefen.datingpro.modules.users.models.User;

import java.util.ArrayList;
import java.util.Map;

/**
 * API Client
 *
 */
public class ImApiClient {

  /**
   * Method paths handed to ApiClient.post; each public request method below uses exactly one of
   * them.
   */
  private static final String getContactsMethod = "im/get_contact_list";
  private static final String getMessagesMethod = "im/get_messages";
  private static final String postMessageMethod = "im/post_message";


  /**
   * Lazily created shared instance; the constructor is public, so other instances can still be
   * made directly.
   */
  private static ImApiClient instance;

  public ImApiClient() {}

  /**
   * Synchronized so that two threads racing on the first call cannot create two instances.
   */
  public static synchronized ImApiClient getInstance() {
    if (instance == null) {
      instance = new ImApiClient();
    }

    return instance;
  }

  /**
   * Requests a page (1-based) of the contact list with each contact's last message. On success the
   * handler gets Contact[] plus ImStatus. Server errors are forwarded as their texts, and a missing "data" or
   * "im_status" gives Base.getApiError().
   */
  public void getContacts(int page, final ImResponseHandler handler) {
    // The parsing below reads an "im_messages" map keyed by contact user id alongside the contact
    // "list".
    RequestParams params = new RequestParams();
    params.put("with_messages", true);
    params.put("page", page);

    ApiClient.getInstance().post(getContactsMethod, params, new ApiResponseHandler() {
      @Override
      public void onSuccess(Map<String, Object> dataMap, ArrayList<ApiMessage> errorList, ArrayList<ApiMessage> noticeList) {
        // Errors reported inside an otherwise successful response take precedence over any data;
        // only their texts reach the handler.
        if (!errorList.isEmpty()) {
          ArrayList<String> responseErrors = new ArrayList<String>();
          for (ApiMessage error : errorList) {
            responseErrors.add(error.getText());
          }
          handler.onFailure(responseErrors.toArray(new String[responseErrors.size()]));
          responseErrors.clear();
        } else if (!dataMap.containsKey("data")) {
          handler.onFailure(Base.getApiError());
        } else {
          // A "data" value that is null or not a map ends up as an empty map, so the im_status
          // check below fails and the handler gets Base.getApiError().
          Map data = null;
          try {
            data = (Map)dataMap.get("data");
          } catch (Exception e) {
            Base.reportCrash(e);
          }
          if (data == null) { data = new LinkedTreeMap(); }

          // im_status is required: without it the whole call fails, even when a contact list is
          // present.
          if (data.containsKey("im_status") && data.get("im_status") instanceof LinkedTreeMap) {
            //Load ImStatus
            Map imStatusObject = new LinkedTreeMap();
            try {
              imStatusObject = (Map)data.get("im_status");
            } catch (Exception e) {
              Base.reportCrash(e);
            }

            //Load Messages Dictionary
            Map messagesDictionary = new LinkedTreeMap();
            // im_messages is optional; when it is absent the dictionary stays empty and contacts
            // simply get no last message.
            if (data.containsKey("im_messages") && data.get("im_messages") instanceof LinkedTreeMap) {
              try {
                messagesDictionary = (Map) data.get("im_messages");
              } catch (Exception e) {
                Base.reportCrash(e);
              }
            }

            ImStatus status = new ImStatus();
            try {
              status.load(imStatusObject);
            } catch (Exception e) {
              Base.reportCrash(e);
            }
            // Clearing empties the map that still sits inside dataMap, so it must come after
            // status.load has read it.
            imStatusObject.clear();

            //Load Contacts
            ArrayList contactsObjects = new ArrayList();
            // A missing or non-list "list" leaves an empty list, so the handler succeeds with zero
            // contacts.
            if (data.containsKey("list") && data.get("list") instanceof ArrayList) {
              try {
                contactsObjects = (ArrayList) data.get("list");
              } catch (Exception e) {
                Base.reportCrash(e);
              }
            }

            ArrayList<Contact> contacts = new ArrayList<Contact>();
            for (Object contactObject : contactsObjects) {
              Contact contact = new Contact();
              try {
                // A contact whose load throws is still added below, filled only as far as load
                // got.
                contact.load((Map)contactObject);
              } catch (Exception e) {
                Base.reportCrash(e);
              }

              User contactUser = contact.getUser();
              if (contactUser != null) {
                // The messages dictionary is keyed by strings, so a user id of 42 is looked up as
                // the key "42".
                String contactUserId = Utils.toString(contactUser.getId());
                if (messagesDictionary.containsKey(contactUserId) && messagesDictionary.get(contactUserId) instanceof LinkedTreeMap) {
                  Map lastMessageObject = (Map)messagesDictionary.get(contactUserId);
                  if (lastMessageObject.containsKey("text")) {
                    contact.setLastMessage(Utils.toString(lastMessageObject.get("text")));
                  }

                  //Message Direction
                  if (lastMessageObject.containsKey("dir")) {
                    // Only the direction "o" sets the icon to the user's own logo bitmap; other
                    // values leave the icon untouched.
                    contact.messageDirection = Utils.toString(lastMessageObject.get("dir"));
                    if (contact.messageDirection.equals("o")) {
                      contact.lastMessageIcon = Settings.mUserLogoBitmap;
                    }
                  }
                }
              }

              contacts.add(contact);
            }
            contactsObjects.clear();

            // Contacts reach the handler in the same order as the server's list.
            handler.onSuccess(contacts.toArray(new Contact[contacts.size()]), status);
            contacts.clear();
          } else {
            handler.onFailure(Base.getApiError());
          }

          // This empties the "data" map held by dataMap, so super.onSuccess below sees an empty
          // "data" section.
          data.clear();
        }

        super.onSuccess(dataMap, errorList, noticeList);
      }

      @Override
      public void onFailure(Map<String, Object> dataMap, ArrayList<ApiMessage> errorList, ArrayList<ApiMessage> noticeList) {
        // Called when the request itself failed; an empty errorList gives the handler an empty
        // String array.
        ArrayList<String> responseErrors = new ArrayList<String>();
        for (ApiMessage error : errorList) {
          responseErrors.add(error.getText());
        }
        handler.onFailure(responseErrors.toArray(new String[responseErrors.size()]));

        super.onFailure(dataMap, errorList, noticeList);
      }
    });
  }

  /**
   * A maxId or count of 0 means that parameter is left out of the request.
   */
  public void getMessages(final int contactId, final ImResponseHandler handler) {
    returnMessages(contactId, 0, 0, handler);
  }

  public void getMessages(final int contactId, final int maxId, final ImResponseHandler handler) {
    returnMessages(contactId, maxId, 0, handler);
  }

  public void getMessages(final int contactId, final int maxId, final int count, final ImResponseHandler handler) {
    returnMessages(contactId, maxId, count, handler);
  }

  /**
   * maxId and count are sent only when positive, e.g. (7, 120, 0) sends id_contact=7 and
   * from_id=120 but no count.
   */
  private void returnMessages(final int contactId, final int maxId, final int count, final ImResponseHandler handler) {
    RequestParams params = new RequestParams();
    params.put("id_contact", contactId);
    if (maxId > 0) { params.put("from_id", maxId); }
    if (count > 0) { params.put("count", count); }

    ApiClient.getInstance().post(getMessagesMethod, params, new ApiResponseHandler() {
      @Override
      public void onSuccess(Map<String, Object> dataMap, ArrayList<ApiMessage> errorList, ArrayList<ApiMessage> noticeList) {
        if (!errorList.isEmpty()) {
          ArrayList<String> responseErrors = new ArrayList<String>();
          for (ApiMessage error : errorList) {
            responseErrors.add(error.getText());
          }
          handler.onFailure(responseErrors.toArray(new String[responseErrors.size()]));
          responseErrors.clear();
        } else if (dataMap.containsKey("data") && dataMap.get("data") instanceof LinkedTreeMap) {
          Map dataObject = null;
          try {
            dataObject = (Map)dataMap.get("data");
          } catch (Exception e) {
            Base.reportCrash(e);
          }
          if (dataObject == null) {
            dataObject = new LinkedTreeMap();
          }

          // The status is required: a response without it fails even when messages are present.
          if (dataObject.containsKey("im_status") && dataObject.get("im_status") instanceof LinkedTreeMap) {
            Map statusObject = null;
            try {
              statusObject = (Map)dataObject.get("im_status");
            } catch (Exception e) {
              Base.reportCrash(e);
            }
            if (statusObject == null) {
              statusObject = new LinkedTreeMap();
            }

            ImStatus status = new ImStatus();
            try {
              status.load(statusObject);
            } catch (Exception e) {
              Base.reportCrash(e);
            }

            statusObject.clear();

            // A missing or non-list "msg" yields an empty list, so the handler gets zero messages
            // together with the status.
            ArrayList messagesList = null;
            if (dataObject.containsKey("msg") && dataObject.get("msg") instanceof ArrayList) {
              try {
                messagesList = (ArrayList) dataObject.get("msg");
              } catch (Exception e) {
                Base.reportCrash(e);
              }
            }
            if (messagesList == null) {
              messagesList = new ArrayList();
            }

            ArrayList<ChatMessage> finalList = new ArrayList<ChatMessage>();
            for (Object messageObject : messagesList) {
              try {
                // Inserting at index 0 reverses the server's order: [m1, m2, m3] arrives as [m3,
                // m2, m1]. An entry whose load throws is skipped, because the add runs only after
                // load returns.
                finalList.add(0, new ChatMessage().load((Map) messageObject));
              } catch (Exception e) {
                Base.reportCrash(e);
              }
            }

            messagesList.clear();
            handler.onSuccess(finalList.toArray(new ChatMessage[finalList.size()]), status);
            finalList.clear();
          } else {
            handler.onFailure(Base.getApiError());
          }

          // Clears the "data" map inside dataMap before the base handler runs.
          dataObject.clear();
        } else {
          handler.onFailure(Base.getApiError());
        }

        super.onSuccess(dataMap, errorList, noticeList);
      }

      @Override
      public void onFailure(Map<String, Object> dataMap, ArrayList<ApiMessage> errorList, ArrayList<ApiMessage> noticeList) {
        ArrayList<String> responseErrors = new ArrayList<String>();
        for (ApiMessage error : errorList) {
          responseErrors.add(error.getText());
        }
        handler.onFailure(responseErrors.toArray(new String[responseErrors.size()]));

        super.onFailure(dataMap, errorList, noticeList);
      }
    });
  }

  /**
   * The minId argument is sent under the key "max_id"; the text is sent as given.
   */
  public void postMessage(final int contactId, final String messageText, final int minId, final ImResponseHandler handler) {
    RequestParams params = new RequestParams();
    params.put("id_contact", contactId);
    params.put("text", messageText);
    params.put("max_id", minId);

    ApiClient.getInstance().post(postMessageMethod, params, new ApiResponseHandler() {
      @Override
      public void onSuccess(Map<String, Object> dataMap, ArrayList<ApiMessage> errorList, ArrayList<ApiMessage> noticeList) {
        if (!errorList.isEmpty()) {
          ArrayList<String> responseErrors = new ArrayList<String>();
          for (ApiMessage error : errorList) {
            responseErrors.add(error.getText());
          }
          handler.onFailure(responseErrors.toArray(new String[responseErrors.size()]));
          responseErrors.clear();
        } else if (dataMap.containsKey("data") && dataMap.get("data") instanceof LinkedTreeMap) {
          Map dataObject = null;
          try {
            dataObject = (Map)dataMap.get("data");
          } catch (Exception e) {
            Base.reportCrash(e);
          }
          if (dataObject == null) {
            dataObject = new LinkedTreeMap();
          }

          // Errors that the server places inside "data" are toasted one by one rather than passed
          // to the handler as texts.
          if (dataObject.containsKey("errors") && dataObject.get("errors") instanceof ArrayList) {
            ArrayList errorsList = (ArrayList)dataObject.get("errors");
            for (Object errorObject : errorsList) {
              String error = Utils.toString(errorObject);
              Notifications.getInstance().toast(error);
            }
            // The errors are shown as toasts already, so the handler learns of the failure with
            // no texts of its own.
            if (errorsList.size() > 0) {
              handler.onFailure(new String[0]);
              // This exit still calls the base handler before returning, but unlike the other
              // paths it leaves the "data" map uncleared.
              super.onSuccess(dataMap, errorList, noticeList);
              return;
            }
          }

          // Notices are only toasted; they do not stop the status and messages from being parsed.
          if (dataObject.containsKey("notices") && dataObject.get("notices") instanceof ArrayList) {
            ArrayList noticesList = (ArrayList)dataObject.get("notices");
            for (Object noticeObject : noticesList) {
              String notice = Utils.toString(noticeObject);
              Notifications.getInstance().toast(notice);
            }
          }

          // Both im_status and a "messages" map are required; if either is missing or the wrong
          // type, the handler gets the generic API error.
          if (dataObject.containsKey("im_status") && dataObject.get("im_status") instanceof LinkedTreeMap
                  && dataObject.containsKey("messages") && dataObject.get("messages") instanceof LinkedTreeMap) {
            Map statusObject = null;
            try {
              statusObject = (Map) dataObject.get("im_status");
            } catch (Exception e) {
              Base.reportCrash(e);
            }
            if (statusObject == null) {
              statusObject = new LinkedTreeMap();
            }

            ImStatus status = new ImStatus();
            try {
              status.load(statusObject);
            } catch (Exception e) {
              Base.reportCrash(e);
            }

            statusObject.clear();

            Map messagesObject = null;
            try {
              messagesObject = (Map) dataObject.get("messages");
            } catch (Exception e) {
              Base.reportCrash(e);
            }
            if(messagesObject == null) {
              messagesObject = new LinkedTreeMap();
            }

            ArrayList messagesList = null;
            // The message list sits one level deeper than in returnMessages, under "messages" and
            // then "msg".
            if (messagesObject.containsKey("msg") && messagesObject.get("msg") instanceof ArrayList) {
              try {
                messagesList = (ArrayList)messagesObject.get("msg");
              } catch (Exception e) {
                Base.reportCrash(e);
              }
            }
            if (messagesList == null) {
              messagesList = new ArrayList();
            }

            ArrayList<ChatMessage> finalList = new ArrayList<ChatMessage>();
            for (Object chatMessageObject : messagesList) {
              ChatMessage chatMessage = new ChatMessage();
              try {
                // Same newest-first reversal as in returnMessages; entries whose load throws are
                // left out.
                finalList.add(0, chatMessage.load((Map) chatMessageObject));
              } catch (Exception e) {
                Base.reportCrash(e);
              }
            }

            // Both the nested messages map and its list are emptied inside dataMap after the
            // ChatMessage objects were built from them.
            messagesObject.clear();
            messagesList.clear();

            handler.onSuccess(finalList.toArray(new ChatMessage[finalList.size()]), status);
            finalList.clear();
          } else {
            handler.onFailure(Base.getApiError());
          }

          dataObject.clear();
        } else {
          // Reached when "data" is missing or not a LinkedTreeMap.
          handler.onFailure(Base.getApiError());
        }

        super.onSuccess(dataMap, errorList, noticeList);
      }

      @Override
      public void onFailure(Map<String, Object> dataMap, ArrayList<ApiMessage> errorList, ArrayList<ApiMessage> noticeList) {
        // Same transport-failure path as the other calls: only the error texts are forwarded, and
        // the base handler runs afterwards.
        ArrayList<String> responseErrors = new ArrayList<String>();
        for (ApiMessage error : errorList) {
          responseErrors.add(error.getText());
        }
        handler.onFailure(responseErrors.toArray(new String[responseErrors.size()]));

        super.onFailure(dataMap, errorList, noticeList);
      }
    });
  }
}
