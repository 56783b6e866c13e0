// Part of the stand-in for the dating site's backend (see BackendServer): the kisses paths
// kisses/index/<inbox|outbox>/<page>, kisses/getKisses/<user> and kisses/setKisses, and the
// new_kisses indicator. Kisses start from seed/kisses.json. A kiss is new (mark 0) until the
// receiver's inbox has shown it: the app sends nothing else that could mark it seen.
package com.tordefen.stubs.server;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.tordefen.stubs.server.BackendServer.errors;
import static com.tordefen.stubs.server.BackendServer.map;
import static com.tordefen.stubs.server.BackendServer.reply;

/**
 * Kisses live in one in-memory list built once in register and shared by the three routes and the
 * new_kisses indicator, so sent kisses and marks last only as long as this server object. Seed
 * kisses get their ids from data.nextId in seed order before any kiss can be sent, and setKisses
 * appends at the end, so the list stays oldest first and the index path walks it backwards to list
 * the newest first. Reading an inbox page sets mark to 1 only on the kisses of that page, which
 * lowers the indicator's count by that many.
 */
@SuppressWarnings("unchecked")
class KissesRoutes {

    private static final int KISSES_PER_PAGE = 5;
    /** Where the site keeps the kiss images, before the image's name. */
    private static final String IMAGES = "uploads/kisses-file/kisses-";

    static void register(BackendServer server) {
        Data data = server.data;
        Map<String, Object> seed = Data.seed("kisses.json");
        List<Map<String, Object>> images = (List<Map<String, Object>>) seed.get("images");
        // Oldest first
        List<Map<String, Object>> kisses = (List<Map<String, Object>>) seed.get("kisses");
        for (Map<String, Object> kiss : kisses) {
            kiss.put("id", data.nextId("kiss", 1));
        }

        server.routePrefix("kisses/index", request -> {
            int me = (int) Data.number(request.user().get("id"));
            boolean inbox = request.rest.get(0).equals("inbox");
            if (!inbox && !request.rest.get(0).equals("outbox")) {
                throw new BackendServer.HttpError(404);
            }
            String mine = inbox ? "to" : "from";
            String other = inbox ? "from" : "to";
            List<Map<String, Object>> found = new ArrayList<>();
            for (int i = kisses.size() - 1; i >= 0; i--) {
                if (Data.number(kisses.get(i).get(mine)) == me) {
                    found.add(kisses.get(i));
                }
            }
            int page = request.rest.size() > 1 ? (int) Data.number(request.rest.get(1)) : 1;
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> kiss : Data.page(found, page, KISSES_PER_PAGE)) {
                Map<String, Object> user = data.user((int) Data.number(kiss.get(other)));
                String logo = String.valueOf(user.get("logo"));
                String image = image(images, kiss.get("kiss"));
                list.add(map("id", String.valueOf(kiss.get("id")), "image", image,
                        "mark", String.valueOf((int) Data.number(kiss.get("mark"))), "name", user.get("nickname"),
                        "user_" + other, String.valueOf(user.get("id")),
                        // The site shows its default logo for a user without a photo.
                        "user_logo", map("small", data.fileUrl(logo.isEmpty() ? "logo_default.png" : logo)),
                        "date_created", kiss.get("date_created"), "message", kiss.get("message"),
                        "images", map("file_url", data.fileUrl(IMAGES + image))));
                if (inbox) {
                    kiss.put("mark", 1);
                }
            }
            // The app reads the count only as a string.
            return reply(map("count", String.valueOf(found.size()), "list", list));
        });

        server.routePrefix("kisses/getKisses", request -> {
            request.user();
            return reply(map("kisses", images));
        });

        server.route("kisses/setKisses", request -> {
            int me = (int) Data.number(request.user().get("id"));
            int to = request.intParam("object_id", 0);
            String kiss = request.param("kiss");
            if (to == me || data.user(to) == null || image(images, kiss) == null) {
                return errors(CoreRoutes.text(data, request, "error_kiss_send", "The kiss could not be sent"));
            }
            kisses.add(map("id", data.nextId("kiss", 1), "from", me, "to", to, "kiss", kiss,
                    "message", request.param("message"),
                    "date_created", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                    "mark", 0));
            return map("message", CoreRoutes.text(data, request, "success_kiss_send", "Your kiss has been sent"));
        });

        server.indicator("new_kisses", user -> {
            int count = 0;
            for (Map<String, Object> kiss : kisses) {
                if (Data.number(kiss.get("to")) == Data.number(user.get("id")) && Data.number(kiss.get("mark")) == 0) {
                    count++;
                }
            }
            return count;
        });
    }

    /** The file name of the kiss image with that id, or null. */
    private static String image(List<Map<String, Object>> images, Object id) {
        for (Map<String, Object> image : images) {
            if (Data.number(image.get("id")) == Data.number(id)) {
                return (String) image.get("image");
            }
        }
        return null;
    }
}
