// Part of the stand-in for the dating site's backend (see BackendServer): messages to the support
// team (tickets/send_messages), kept in the sender's "tickets". A blank message is refused; the
// app reads that reply's "errors" as one string.
package com.tordefen.stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.tordefen.stubs.server.BackendServer.map;
import static com.tordefen.stubs.server.BackendServer.reply;

@SuppressWarnings("unchecked")
class TicketsRoutes {

    static void register(BackendServer server) {
        Data data = server.data;

        server.route("tickets/send_messages", request -> {
            Map<String, Object> user = request.user();
            String message = request.param("message");
            if (message.trim().isEmpty()) {
                return map("errors", CoreRoutes.text(data, request, "error_empty_message", "The message is empty"));
            }
            List<Map<String, Object>> tickets = (List<Map<String, Object>>) user.computeIfAbsent("tickets", key -> new ArrayList<>());
            tickets.add(map("message", message, "date", Data.now()));
            return reply(map("count", tickets.size()));
        });
    }
}
