// Part of the stand-in for the dating site's backend (see BackendServer): the nearest users path
// the app names itself, nearest_users/searchNearestUsers/<order>/<direction>/<page>/<all>, with the
// users' positions from seed/nearest_users.json. "true" as <all> (the map's) gives every user in
// the circle at once; anything else gives one page of them.
package com.tordefen.stubs.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.tordefen.stubs.server.BackendServer.map;
import static com.tordefen.stubs.server.BackendServer.reply;

@SuppressWarnings("unchecked")
class NearestUsersRoutes {

    private static final int USERS_PER_PAGE = 2;
    private static final double EARTH_RADIUS_M = 6371000;

    static void register(BackendServer server) {
        Data data = server.data;
        Map<String, Map<String, Object>> positions = (Map<String, Map<String, Object>>) Data.seed("nearest_users.json").get("positions");

        // Other active users whose position lies within circle_radius metres of the centre,
        // ordered by when they joined (their ids), as the path's direction says.
        server.routePrefix("nearest_users/searchNearestUsers", request -> {
            double lat = Data.number(request.param("circle_center_lat"));
            double lon = Data.number(request.param("circle_center_lon"));
            double radius = Data.number(request.param("circle_radius"));
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> user : data.users) {
                Map<String, Object> position = positions.get(String.valueOf(user.get("id")));
                if (position != null && Data.number(user.get("id")) != request.userId() && "1".equals(String.valueOf(user.get("activity")))
                        && distance(lat, lon, Data.number(position.get("lat")), Data.number(position.get("lon"))) <= radius) {
                    found.add(user);
                }
            }
            if (request.rest.size() > 1 && request.rest.get(1).equalsIgnoreCase("DESC")) {
                Collections.reverse(found);
            }
            List<Map<String, Object>> shown = found;
            if (!(request.rest.size() > 3 && request.rest.get(3).equals("true"))) {
                int page = request.rest.size() > 2 ? (int) Data.number(request.rest.get(2)) : 1;
                shown = Data.page(found, page, USERS_PER_PAGE);
            }
            List<Map<String, Object>> users = new ArrayList<>();
            for (Map<String, Object> user : shown) {
                Map<String, Object> view = data.publicUser(user);
                Map<String, Object> position = positions.get(String.valueOf(user.get("id")));
                view.put("lat", Data.number(position.get("lat")));
                view.put("lon", Data.number(position.get("lon")));
                view.put("gid", String.valueOf(user.get("id")));
                view.put("info", user.get("nickname"));
                users.add(view);
            }
            return reply(map("count", String.valueOf(found.size()), "users", users));
        });
    }

    /** The great-circle distance in metres. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(a));
    }
}
