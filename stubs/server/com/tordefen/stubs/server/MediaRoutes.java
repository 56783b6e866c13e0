// Part of the stand-in for the dating site's backend (see BackendServer): the users' photo
// galleries. They start with the seed users' photos and the likes in seed/media.json; a photo
// uploaded by the app joins its user's gallery, its owner may delete it, and each user may like it
// once.
package com.tordefen.stubs.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.tordefen.stubs.server.BackendServer.errors;
import static com.tordefen.stubs.server.BackendServer.map;
import static com.tordefen.stubs.server.BackendServer.reply;
import static com.tordefen.stubs.server.BackendServer.success;
import static com.tordefen.stubs.server.CoreRoutes.text;

/**
 * Photos and their likes are held in two in-memory structures built once in register: the media
 * list, seeded from each user's photos with permissions 4 and an empty description, and a map from
 * "media<id>" to the set of user ids that like that photo. Uploading and deleting update both
 * structures together, so likes/like finds a set for each listed photo and none for a deleted one.
 * media/get_list reverses the insertion order unless direction is asc, and every thumbnail size
 * points at the same full file.
 */
@SuppressWarnings("unchecked")
class MediaRoutes {
    private static final int PER_PAGE = 20;
    private static final String[] SIZES = {"small", "middle", "big", "great", "hgreat", "vgreat", "grand"};

    static void register(BackendServer server) {
        Data data = server.data;
        // Every photo: id, user_id, file, date_add, permissions, description; ids grow with time.
        List<Map<String, Object>> media = new ArrayList<>();
        for (Map<String, Object> user : data.users) {
            for (Object file : (List<Object>) user.getOrDefault("photos", new ArrayList<>())) {
                media.add(photo(data, (int) Data.number(user.get("id")), String.valueOf(file), 4, ""));
            }
        }
        // The users who like a photo, by the photo's like id ("media<id>").
        Map<String, Set<Integer>> likes = new HashMap<>();
        Map<String, Object> seedLikes = (Map<String, Object>) Data.seed("media.json").get("likes");
        for (Map<String, Object> item : media) {
            Set<Integer> users = new LinkedHashSet<>();
            for (Object user : (List<Object>) seedLikes.getOrDefault(item.get("file"), new ArrayList<>())) {
                users.add((int) Data.number(user));
            }
            likes.put("media" + item.get("id"), users);
        }

        server.route("media/get_list", request -> {
            request.user();
            int userId = request.intParam("user_id", request.userId());
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> item : media) {
                if (Data.number(item.get("user_id")) == userId) {
                    found.add(item);
                }
            }
            if (!request.param("direction").equalsIgnoreCase("asc")) {
                Collections.reverse(found);
            }
            List<Map<String, Object>> items = new ArrayList<>();
            for (Map<String, Object> item : Data.page(found, request.intParam("page", 1), PER_PAGE)) {
                Map<String, Object> thumbs = map();
                for (String size : SIZES) {
                    thumbs.put(size, data.fileUrl((String) item.get("file")));
                }
                Map<String, Object> view = map("upload_gid", "gallery_image", "fname", item.get("file"),
                        "media", map("mediafile", map("file_url", data.fileUrl((String) item.get("file")), "thumbs", thumbs)));
                view.putAll(item);
                Set<Integer> users = likes.getOrDefault("media" + item.get("id"), Collections.emptySet());
                view.put("likes", map("id", "media" + item.get("id"), "count", users.size(), "has_mine", users.contains(request.userId())));
                items.add(view);
            }
            return reply(map("media_count", found.size(), "media", items));
        });

        server.route("media/save_image", request -> {
            int userId = (int) Data.number(request.user().get("id"));
            if (!request.files.containsKey("multiUpload")) {
                return errors(text(data, request, "error_no_image", "Choose a picture to upload"));
            }
            Map<String, Object> item = photo(data, userId, data.store(request.files.get("multiUpload")),
                    request.intParam("permissions", 4), request.param("description"));
            media.add(item);
            likes.put("media" + item.get("id"), new LinkedHashSet<>());
            return success(map("id", item.get("id")), text(data, request, "image_saved", "The image is saved"));
        });

        server.route("likes/like", request -> {
            request.user();
            Set<Integer> users = likes.get(request.param("like_id"));
            if (users == null) {
                return errors(text(data, request, "error_like_not_found", "There is nothing to like"));
            }
            if (request.param("action").equals("unlike")) {
                users.remove(request.userId());
            } else {
                users.add(request.userId());
            }
            return reply(map("count", users.size()));
        });

        // Only the owner deletes a photo.
        server.route("media/delete_media", request -> {
            request.user();
            for (Map<String, Object> item : media) {
                if (Data.number(item.get("id")) == request.intParam("id", 0) && Data.number(item.get("user_id")) == request.userId()) {
                    media.remove(item);
                    likes.remove("media" + item.get("id"));
                    return success(map("status", 1), text(data, request, "success_delete_photo", "The photo is deleted"));
                }
            }
            return errors(text(data, request, "error_delete_media", "This photo can't be deleted"));
        });
    }

    private static Map<String, Object> photo(Data data, int userId, String file, int permissions, String description) {
        return map("id", data.nextId("media", 1), "user_id", userId, "file", file,
                "date_add", Data.now(),
                "permissions", permissions, "description", description);
    }
}
