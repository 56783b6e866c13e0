// Part of the stand-in for the dating site's backend (see BackendServer): the blacklist, whose
// paths the app names itself (blacklist/get_list, blacklist/add, blacklist/remove). Each user's
// blocked ids are kept in the user's "blacklist". users/view (ProfileRoutes) also tells whether
// the viewer blocked the user (is_blocked) and whether the user blocked the viewer
// (you_in_blacklist).
package com.tordefen.stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.tordefen.stubs.server.BackendServer.errors;
import static com.tordefen.stubs.server.BackendServer.map;
import static com.tordefen.stubs.server.BackendServer.reply;

@SuppressWarnings("unchecked")
class BlacklistRoutes {

    private static final int USERS_PER_PAGE = 10;

    static void register(BackendServer server) {
        Data data = server.data;

        server.route("blacklist/get_list", request -> {
            List<Integer> blocked = blocked(request.user());
            List<Map<String, Object>> users = new ArrayList<>();
            for (int id : Data.page(blocked, request.intParam("page", 1), USERS_PER_PAGE)) {
                users.add(data.publicUser(data.user(id)));
            }
            return reply(map("users", users, "page_data", map("total_rows", blocked.size())));
        });

        server.route("blacklist/add", request -> {
            List<Integer> blocked = blocked(request.user());
            int id = request.intParam("id", 0);
            if (id == request.userId() || data.user(id) == null) {
                return errors(CoreRoutes.text(data, request, "error_blacklist_user", "This user can't be blocked"));
            }
            if (!blocked.contains(id)) {
                blocked.add(id);
            }
            return reply(map("ids", blocked));
        });

        server.route("blacklist/remove", request -> {
            List<Integer> blocked = blocked(request.user());
            for (String id : request.list("ids")) {
                blocked.remove(Integer.valueOf((int) Data.number(id)));
            }
            return reply(map("ids", blocked));
        });

        BackendServer.Route view = server.routeOf("users/view");
        server.route("users/view", request -> {
            Map<String, Object> reply = (Map<String, Object>) view.handle(request);
            if (reply.get("data") instanceof Map) {
                Map<String, Object> shown = (Map<String, Object>) ((Map<String, Object>) reply.get("data")).get("user");
                int id = (int) Data.number(shown.get("id"));
                shown.put("is_blocked", blocked(request.user()).contains(id));
                shown.put("you_in_blacklist", blocked(data.user(id)).contains(request.userId()));
            }
            return reply;
        });
    }

    private static List<Integer> blocked(Map<String, Object> user) {
        return (List<Integer>) user.computeIfAbsent("blacklist", key -> new ArrayList<Integer>());
    }
}
