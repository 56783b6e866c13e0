// Part of the stand-in for the dating site's backend (see BackendServer): the like me paths,
// which the app names itself (like_me/get_users, like_me/like, like_me/matches). Likes start from
// seed/like_me.json; a like in both directions is a match.
package com.tordefen.stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.tordefen.stubs.server.BackendServer.errors;
import static com.tordefen.stubs.server.BackendServer.map;
import static com.tordefen.stubs.server.BackendServer.reply;

@SuppressWarnings("unchecked")
class LikeMeRoutes {

    private static final int MATCHES_PER_PAGE = 10;

    static void register(BackendServer server) {
        Data data = server.data;
        // Pairs "user>liked"
        Set<String> likes = new LinkedHashSet<>();
        for (Map<String, Object> like : (List<Map<String, Object>>) Data.seed("like_me.json").get("likes")) {
            likes.add((int) Data.number(like.get("user")) + ">" + (int) Data.number(like.get("liked")));
        }

        // Active users other than me that I have not liked yet. Skipping is the app's own affair,
        // so a refresh (the app's Reload) finds the same users as the first call.
        server.route("like_me/get_users", request -> {
            int me = (int) Data.number(request.user().get("id"));
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> user : data.users) {
                int id = (int) Data.number(user.get("id"));
                if (id != me && "1".equals(String.valueOf(user.get("activity"))) && !likes.contains(me + ">" + id)) {
                    found.add(user);
                }
            }
            return reply(map("users", data.publicUsers(found)));
        });

        server.route("like_me/like", request -> {
            int me = (int) Data.number(request.user().get("id"));
            int id = request.intParam("user_id", 0);
            if (id == me || data.user(id) == null) {
                return errors(CoreRoutes.text(data, request, "error_like_me_user", "This user can't be liked"));
            }
            likes.add(me + ">" + id);
            return reply(map("match", likes.contains(id + ">" + me)));
        });

        server.route("like_me/matches", request -> {
            int me = (int) Data.number(request.user().get("id"));
            int page = request.intParam("page", 1);
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> user : data.users) {
                int id = (int) Data.number(user.get("id"));
                if (likes.contains(me + ">" + id) && likes.contains(id + ">" + me)) {
                    found.add(user);
                }
            }
            List<Map<String, Object>> users = data.publicUsers(Data.page(found, page, MATCHES_PER_PAGE));
            return reply(map("users", users, "page_data", map("total_rows", found.size())));
        });
    }
}
