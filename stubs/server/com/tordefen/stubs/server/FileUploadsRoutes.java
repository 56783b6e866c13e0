// Part of the stand-in for the dating site's backend (see BackendServer): the files users sent
// each other, file_uploads/getUploads (the files sent to the token's user, or with outgoing=true
// those they sent; newest first, a page at a time, the total in count), and the new_files
// indicator. Files start from seed/file_uploads.json and are served from
// files/uploads/file-uploads/. A file is new until the receiver's list has shown it.
package com.tordefen.stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.tordefen.stubs.server.BackendServer.map;
import static com.tordefen.stubs.server.BackendServer.reply;

@SuppressWarnings("unchecked")
class FileUploadsRoutes {

    private static final int FILES_PER_PAGE = 5;
    /** Where the site keeps the files, before the stored file's name. */
    private static final String FILES = "uploads/file-uploads/";

    static void register(BackendServer server) {
        Data data = server.data;
        // Oldest first
        List<Map<String, Object>> uploads = (List<Map<String, Object>>) Data.seed("file_uploads.json").get("uploads");
        for (Map<String, Object> upload : uploads) {
            upload.put("id", data.nextId("file_upload", 1));
        }

        server.route("file_uploads/getUploads", request -> {
            int me = (int) Data.number(request.user().get("id"));
            boolean outgoing = Boolean.parseBoolean(request.param("outgoing"));
            String mine = outgoing ? "from" : "to";
            String other = outgoing ? "to" : "from";
            List<Map<String, Object>> found = new ArrayList<>();
            for (int i = uploads.size() - 1; i >= 0; i--) {
                if (Data.number(uploads.get(i).get(mine)) == me) {
                    found.add(uploads.get(i));
                }
            }
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> upload : Data.page(found, request.intParam("page", 1), FILES_PER_PAGE)) {
                Map<String, Object> user = data.user((int) Data.number(upload.get(other)));
                String logo = String.valueOf(user.get("logo"));
                list.add(map("id", String.valueOf(upload.get("id")),
                        "user_id", String.valueOf((int) Data.number(upload.get("to"))),
                        "sender_id", String.valueOf((int) Data.number(upload.get("from"))),
                        "name", user.get("nickname"),
                        // The site shows its default logo for a user without a photo.
                        "user_logo", map("thumbs", map("middle", data.fileUrl(logo.isEmpty() ? "logo_default.png" : logo))),
                        "timestamp", upload.get("date"), "file_name", upload.get("file_name"),
                        "file_url", data.fileUrl(FILES + upload.get("file"))));
                if (!outgoing) {
                    upload.put("seen", true);
                }
            }
            Map<String, Object> answer = reply(list);
            answer.put("count", found.size());
            return answer;
        });

        server.indicator("new_files", user -> (int) uploads.stream()
                .filter(upload -> Data.number(upload.get("to")) == Data.number(user.get("id")) && !Boolean.TRUE.equals(upload.get("seen")))
                .count());
    }
}
