// Part of the stand-in for the dating site's backend (see BackendServer): signing in and up with a
// Facebook or Google identity. The site keeps which user each identity (the service's gid and its
// user id) is bound to, starting from seed/users_connections.json; signing in or up makes the
// request's session the user's, so the token the app holds stays the one it uses.
package com.tordefen.stubs.server;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.tordefen.stubs.server.BackendServer.errors;
import static com.tordefen.stubs.server.BackendServer.map;
import static com.tordefen.stubs.server.BackendServer.reply;
import static com.tordefen.stubs.server.CoreRoutes.text;

@SuppressWarnings("unchecked")
class UsersConnectionsRoutes {

    static void register(BackendServer server) {
        Data data = server.data;
        List<Map<String, Object>> connections = (List<Map<String, Object>>) Data.seed("users_connections.json").get("connections");

        server.route("users_connections/oauth_login", request -> {
            for (Map<String, Object> connection : connections) {
                if (request.param("service_gid").equals(connection.get("service_gid"))
                        && request.param("service_user_id").equals(connection.get("service_user_id"))) {
                    request.session.userId = (int) Data.number(connection.get("user_id"));
                    return reply(map("token", request.session.token));
                }
            }
            return errors("connection_not_found");
        });

        server.route("users_connections/oauth_register", request -> {
            String email = request.param("service_user_email");
            List<String> problems = AccountRoutes.signUpProblems(data, request, email, new HashMap<>(), "user_type");
            AccountRoutes.addIfAny(problems, AccountRoutes.birthDateProblem(data, request));
            if (!problems.isEmpty()) {
                return errors(problems.toArray(new String[0]));
            }
            Map<String, Object> user = AccountRoutes.newUser(data, request, email);
            user.put("fname", request.param("service_user_fname"));
            user.put("sname", request.param("service_user_sname"));
            AccountRoutes.place(user, request, "country_code", "region_id", "city_id");
            data.users.add(user);
            connections.add(map("service_gid", request.param("service_gid"), "service_user_id", request.param("service_user_id"),
                    "user_id", user.get("id")));
            request.session.userId = (int) user.get("id");
            Map<String, Object> reply = reply(map("token", request.session.token));
            reply.put("messages", Arrays.asList(text(data, request, "info_registered", "Welcome!")));
            return reply;
        });
    }
}
