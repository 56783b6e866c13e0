// Part of the stand-in for the dating site's backend (see BackendServer): messages. Each message
// is stored once for its pair of users (from, to) with the receiver's read and notified marks,
// starting from seed/im.json. Paths im/get_contact_list, im/get_messages and im/post_message; the
// polling parts getNewMessages (an open chat: new messages after from_id) and check_new_messages
// (unread messages not yet notified); the new_messages indicator (unread messages).
package com.tordefen.stubs.server;

import org.apache.commons.lang3.StringEscapeUtils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.tordefen.stubs.server.BackendServer.errors;
import static com.tordefen.stubs.server.BackendServer.map;
import static com.tordefen.stubs.server.BackendServer.reply;
import static com.tordefen.stubs.server.CoreRoutes.text;

@SuppressWarnings("unchecked")
class ImRoutes {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** One stored message. */
    private static class Message {
        int id;
        int from;
        int to;
        String text;
        String date;
        boolean read;
        boolean notified;

        /** The message as the given user sees it, with its direction for that user. */
        Map<String, Object> view(int me) {
            LocalDateTime time = LocalDateTime.parse(date, DATE);
            String format = time.toLocalDate().equals(LocalDate.now()) ? "HH:mm:ss" : "dd MMM yyyy, HH:mm";
            return map("id", id, "dir", from == me ? "o" : "i", "text", text, "date_add", date,
                    "date_add_format", time.format(DateTimeFormatter.ofPattern(format, Locale.US)),
                    "is_notified", notified ? "1" : "0", "is_read", read ? "1" : "0");
        }
    }

    static void register(BackendServer server) {
        Data data = server.data;
        List<Message> messages = new ArrayList<>();
        for (Map<String, Object> seed : (List<Map<String, Object>>) Data.seed("im.json").get("messages")) {
            Message message = add(data, messages, (int) Data.number(seed.get("from")), (int) Data.number(seed.get("to")),
                    (String) seed.get("text"), (String) seed.get("date"));
            message.read = message.notified = Boolean.TRUE.equals(seed.get("read"));
        }
        Map<String, Object> status = map("im_on", data.modules.containsKey("im"), "im_service_access", true);

        server.route("im/get_contact_list", request -> {
            int me = me(request);
            // The last message and the unread count of each user I share messages with, latest first.
            Map<Integer, Message> last = new LinkedHashMap<>();
            Map<Integer, Integer> unread = new LinkedHashMap<>();
            for (Message message : messages) {
                if (message.from == me || message.to == me) {
                    int other = message.from == me ? message.to : message.from;
                    last.remove(other);
                    last.put(other, message);
                    unread.merge(other, message.to == me && !message.read ? 1 : 0, Integer::sum);
                }
            }
            List<Object> list = new ArrayList<>();
            Map<String, Object> lastMessages = new LinkedHashMap<>();
            for (Map.Entry<Integer, Message> entry : last.entrySet()) {
                Map<String, Object> user = data.user(entry.getKey());
                list.add(0, map("site_status", online(user), "count_new", unread.get(entry.getKey()),
                        "date_update", entry.getValue().date, "contact_user", data.publicUser(user)));
                lastMessages.put(String.valueOf(entry.getKey()), map("text", entry.getValue().text, "dir", entry.getValue().from == me ? "o" : "i"));
            }
            return reply(map("im_status", status, "im_messages", lastMessages, "list", list));
        });

        // The whole history with the contact, newest first; what was sent to me is read now.
        server.route("im/get_messages", request ->
                reply(map("im_status", status, "msg", newMessages(messages, request, request.intParam("id_contact", 0), 0))));

        server.route("im/post_message", request -> {
            int me = me(request);
            int contact = request.intParam("id_contact", 0);
            String text = StringEscapeUtils.unescapeJava(request.param("text")).trim();
            if (contact == me || data.user(contact) == null) {
                return errors(text(data, request, "error_im_contact", "This user can't get messages"));
            }
            if (text.isEmpty()) {
                return errors(text(data, request, "error_field_required", "This field is required"));
            }
            add(data, messages, me, contact, text, Data.now());
            return reply(map("im_status", status,
                    "messages", map("msg", newMessages(messages, request, contact, request.intParam("max_id", 0)))));
        });

        server.backendMethod("getNewMessages", (request, input) -> map("im_status", status,
                "messages", newMessages(messages, request, (int) Data.number(input.get("contact_id")), (int) Data.number(input.get("from_id")))));

        // Who wrote to me since the last check, one entry per sender with the date of the latest.
        server.backendMethod("check_new_messages", (request, input) -> {
            int me = me(request);
            Map<Integer, Message> latest = new LinkedHashMap<>();
            Map<Integer, Integer> counts = new LinkedHashMap<>();
            for (Message message : messages) {
                if (message.to == me && !message.read && !message.notified) {
                    message.notified = true;
                    latest.put(message.from, message);
                    counts.merge(message.from, 1, Integer::sum);
                }
            }
            List<Object> contacts = new ArrayList<>();
            for (Map.Entry<Integer, Message> entry : latest.entrySet()) {
                Map<String, Object> user = data.user(entry.getKey());
                contacts.add(map("site_status", online(user), "id_user", String.valueOf(me),
                        "id_contact", String.valueOf(entry.getKey()), "count_new", String.valueOf(counts.get(entry.getKey())),
                        "date_update", entry.getValue().date, "contact_user", data.publicUser(user)));
            }
            return map("count_new", counts.values().stream().mapToInt(Integer::intValue).sum(), "contacts", contacts);
        });

        server.indicator("new_messages", user ->
                (int) messages.stream().filter(message -> message.to == Data.number(user.get("id")) && !message.read).count());
    }

    /** The logged-in user's id; a guest gets HTTP 403. */
    private static int me(Request request) {
        return (int) Data.number(request.user().get("id"));
    }

    private static String online(Map<String, Object> user) {
        return Boolean.TRUE.equals(user.get("online")) ? "1" : "0";
    }

    private static Message add(Data data, List<Message> messages, int from, int to, String text, String date) {
        Message message = new Message();
        message.id = data.nextId("message", 1);
        message.from = from;
        message.to = to;
        message.text = text;
        message.date = date;
        messages.add(message);
        return message;
    }

    /** The messages between me and the contact after the id, newest first; those to me are read now. */
    private static List<Object> newMessages(List<Message> messages, Request request, int contact, int fromId) {
        int me = me(request);
        List<Object> found = new ArrayList<>();
        for (Message message : messages) {
            if (message.id > fromId && (message.from == me && message.to == contact || message.from == contact && message.to == me)) {
                if (message.to == me) {
                    message.read = true;
                }
                found.add(message.view(me));
            }
        }
        Collections.reverse(found);
        return found;
    }
}
