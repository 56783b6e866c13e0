/*
 * Describes the background "check new messages" request: getData gives the module, model and
 * method to call. handler reads the reply and pushes one notification, naming the sender of the
 * contact with the latest update. handler does nothing unless the reply has a nonzero new-message
 * count and a non-empty contact list.
 */
package com.tordefen.datingpro.modules.im.models;

import com.tordefen.application.models.LanguagePages;
import com.tordefen.application.models.Notifications;
import com.tordefen.backend.models.ARequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ImBackendRequest extends ARequest {
    @Override
    public Map<String, Object> getData() {
        // An anonymous HashMap subclass whose initializer block fills in the three request
        // parameters.
        return new HashMap<String, Object>() {
            {
                put("module", "im");
                put("model", "im_contact_list_model");
                put("method", "check_new_messages");
            }
        };
    }

    @Override
    public void handler(Map<String, Object> data) {
        if (!data.containsKey("count_new")) {
            return;
        }

        // count_new must be a Double object here; the value is rounded, so 0.4 counts as no new
        // messages and 0.6 counts as one.
        if (0 == Math.round((double) data.get("count_new"))) {
            return;
        }

        if (!data.containsKey("contacts")) {
            return;
        }
        ArrayList<Map<String, Object>> contacts = (ArrayList<Map<String, Object>>) data.get("contacts");
        if (contacts.size() == 0) {
            return;
        }
        // getLastContact gives null when no contact has an update time after the epoch, and then
        // no notification is sent.
        ImContact lastContact = ImContact.getLastContact(contacts);
        if (lastContact == null) {
            return;
        }

        // The localized text has "[sender]" replaced by the contact's output name. The
        // notification is tagged with this request's name and the contact id, which holds the
        // update time in seconds.
        Notifications.getInstance().push(
                LanguagePages.getInstance().get("im_new_message")
                        .replace("[sender]", lastContact.getContactUser().getOutputName()),
                getName(),
                lastContact.id
        );
    }

    @Override
    public String getName() {
        // The same string as the "method" parameter sent in getData.
        return "check_new_messages";
    }
}
