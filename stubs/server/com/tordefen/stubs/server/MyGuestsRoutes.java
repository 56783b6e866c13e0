// Part of the stand-in for the dating site's backend (see BackendServer): my guests, the users
// whose views of my profile users/view records (ProfileRoutes, as {user_id, date} in the viewed
// user's "guests"), newest first with their view dates. Viewing the list marks every guest seen,
// which resets the new_guests indicator.
package com.tordefen.stubs.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.tordefen.stubs.server.BackendServer.map;
import static com.tordefen.stubs.server.BackendServer.reply;

@SuppressWarnings("unchecked")
class MyGuestsRoutes {

    private static final int GUESTS_PER_PAGE = 10;

    static void register(BackendServer server) {
        Data data = server.data;

        server.route("users/my_guests", request -> {
            List<Map<String, Object>> guests = guests(request.user());
            List<Map<String, Object>> newest = new ArrayList<>(guests);
            Collections.reverse(newest);
            List<Map<String, Object>> users = new ArrayList<>();
            Map<String, Object> viewDates = new LinkedHashMap<>();
            for (Map<String, Object> guest : Data.page(newest, request.intParam("page", 1), GUESTS_PER_PAGE)) {
                Map<String, Object> user = data.user((int) Data.number(guest.get("user_id")));
                users.add(data.publicUser(user));
                viewDates.put(String.valueOf(user.get("id")), guest.get("date"));
            }
            for (Map<String, Object> guest : guests) {
                guest.put("seen", true);
            }
            return reply(map("users", users, "view_dates", viewDates, "page_data", map("total_rows", guests.size())));
        });

        server.indicator("new_guests", user -> (int) guests(user).stream().filter(guest -> !guest.containsKey("seen")).count());
    }

    private static List<Map<String, Object>> guests(Map<String, Object> user) {
        return (List<Map<String, Object>>) user.computeIfAbsent("guests", key -> new ArrayList<>());
    }
}
