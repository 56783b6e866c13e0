// Part of the stand-in for the dating site's backend (see BackendServer): video chats. A chat goes
// from invited (ajax_invite_form) to approve (the invited side posts its peer id to
// ajaxChangeStatus), to started (command start) and to completed (command stop); its duration runs
// from start to stop. Paths chats/ajax_invite_form/<user> (an offline user is not called),
// chats/getChatsList (the open chats I take part in), chats/getHistory (the completed ones),
// chats/getChat/<id>, chats/ajaxChangeStatus/<id> (polled by both sides with their peer id, named
// inviter_peer_id or invited_peer_id by the side) and chats/sendCommand/<id>; the new_chats
// indicator (calls to me not yet joined). Chats start from seed/videochat.json.
package com.tordefen.stubs.server;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.tordefen.stubs.server.BackendServer.errors;
import static com.tordefen.stubs.server.BackendServer.map;
import static com.tordefen.stubs.server.BackendServer.reply;
import static com.tordefen.stubs.server.CoreRoutes.text;

@SuppressWarnings("unchecked")
class VideochatRoutes {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** One chat between the inviter and the invited user. */
    private static class Chat {
        int id;
        int inviter;
        int invited;
        String status = "invited";
        String inviterPeerId = "";
        String invitedPeerId = "";
        String created;
        String started;
        String ended;

        /** The chat as the status poll and the commands tell it. */
        Map<String, Object> state() {
            return map("id", String.valueOf(id), "status", status,
                    "inviter_peer_id", inviterPeerId, "invited_peer_id", invitedPeerId);
        }
    }

    static void register(BackendServer server) {
        Data data = server.data;
        // Oldest first
        List<Chat> chats = new ArrayList<>();
        for (Map<String, Object> seed : (List<Map<String, Object>>) Data.seed("videochat.json").get("chats")) {
            Chat chat = new Chat();
            chat.id = data.nextId("videochat", 1);
            chat.inviter = (int) Data.number(seed.get("inviter"));
            chat.invited = (int) Data.number(seed.get("invited"));
            chat.status = "completed";
            chat.created = (String) seed.get("date_created");
            chat.started = (String) seed.get("date_started");
            chat.ended = (String) seed.get("date_ended");
            chats.add(chat);
        }

        server.routePrefix("chats/ajax_invite_form", request -> {
            int me = (int) Data.number(request.user().get("id"));
            Map<String, Object> user = data.user((int) Data.number(request.rest.get(0)));
            if (user == null || Data.number(user.get("id")) == me) {
                return errors(text(data, request, "error_videochat_user", "This user can't be called"));
            }
            if (!Boolean.TRUE.equals(user.get("online"))) {
                return map("error_online", text(data, request, "error_videochat_offline", "This user is offline"));
            }
            Chat chat = new Chat();
            chat.id = data.nextId("videochat", 1);
            chat.inviter = me;
            chat.invited = (int) Data.number(user.get("id"));
            chat.created = Data.now();
            chats.add(chat);
            return map("chat_id", String.valueOf(chat.id));
        });

        server.route("chats/getChatsList", request -> list(data, request, chats, false));

        server.route("chats/getHistory", request -> list(data, request, chats, true));

        server.routePrefix("chats/getChat", request -> {
            Chat chat = mine(chats, request);
            Map<String, Object> view = chat.state();
            view.put("invite_user_id", String.valueOf(chat.inviter));
            view.put("invited_user_id", String.valueOf(chat.invited));
            return reply(map("chat", view));
        });

        server.routePrefix("chats/ajaxChangeStatus", request -> {
            Chat chat = mine(chats, request);
            if (!request.param("inviter_peer_id").isEmpty()) {
                chat.inviterPeerId = request.param("inviter_peer_id");
            }
            if (!request.param("invited_peer_id").isEmpty()) {
                chat.invitedPeerId = request.param("invited_peer_id");
                if (chat.status.equals("invited")) {
                    chat.status = "approve";
                }
            }
            return map("chat", chat.state());
        });

        server.routePrefix("chats/sendCommand", request -> {
            Chat chat = mine(chats, request);
            String command = request.param("command");
            if (command.equals("start") && chat.status.equals("approve")) {
                chat.status = "started";
                chat.started = Data.now();
            } else if (command.equals("stop")) {
                if (!chat.status.equals("completed")) {
                    chat.status = "completed";
                    chat.ended = Data.now();
                }
            } else {
                return errors(text(data, request, "error_videochat_command", "The chat can't do that now"));
            }
            return map("chat", chat.state());
        });

        server.indicator("new_chats", user -> (int) chats.stream()
                .filter(chat -> chat.invited == Data.number(user.get("id")) && chat.status.equals("invited")).count());
    }

    /** The chat of the path's id; HTTP 404 unless I take part in it. */
    private static Chat mine(List<Chat> chats, Request request) {
        int me = (int) Data.number(request.user().get("id"));
        for (Chat chat : chats) {
            if (String.valueOf(chat.id).equals(request.rest.get(0)) && (chat.inviter == me || chat.invited == me)) {
                return chat;
            }
        }
        throw new BackendServer.HttpError(404);
    }

    /** My open or my completed chats, newest first, each with the other side and the duration. */
    private static Map<String, Object> list(Data data, Request request, List<Chat> chats, boolean completed) {
        int me = (int) Data.number(request.user().get("id"));
        List<Object> list = new ArrayList<>();
        for (Chat chat : chats) {
            if ((chat.inviter == me || chat.invited == me) && chat.status.equals("completed") == completed) {
                long seconds = chat.started == null || chat.ended == null ? 0
                        : Duration.between(LocalDateTime.parse(chat.started, DATE), LocalDateTime.parse(chat.ended, DATE)).getSeconds();
                list.add(0, map("id", String.valueOf(chat.id), "is_inviter", chat.inviter == me,
                        "invite", data.publicUser(data.user(chat.inviter)), "invited", data.publicUser(data.user(chat.invited)),
                        "invite_user_id", String.valueOf(chat.inviter), "invited_user_id", String.valueOf(chat.invited),
                        "inviter_peer_id", chat.inviterPeerId, "date_created", chat.created,
                        "duration_lang", text(data, request, "text_duration", "Duration") + ": "
                                + String.format("%02d:%02d", seconds / 60, seconds % 60)));
            }
        }
        return reply(map("chats", list));
    }
}
