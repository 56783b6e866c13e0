// Part of the stand-in for the dating site's backend (see BackendServer): services, packages and
// memberships (user groups) bought from the account balance that each user map keeps, the user's
// own services and packages, activation of a service, and the search for users online now, which
// the seed's memberships make a members-only feature. Seed data: seed/services.json.
package com.tordefen.stubs.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.tordefen.stubs.server.BackendServer.errors;
import static com.tordefen.stubs.server.BackendServer.map;
import static com.tordefen.stubs.server.BackendServer.reply;
import static com.tordefen.stubs.server.BackendServer.success;
import static com.tordefen.stubs.server.CoreRoutes.text;

@SuppressWarnings("unchecked")
class ServicesRoutes {

    static void register(BackendServer server) {
        Data data = server.data;
        Map<String, Object> seed = Data.seed("services.json");
        List<Map<String, Object>> services = (List<Map<String, Object>>) seed.get("services");
        List<Map<String, Object>> packages = (List<Map<String, Object>>) seed.get("packages");
        List<Map<String, Object>> memberships = (List<Map<String, Object>>) seed.get("memberships");
        // user id -> gid of the membership bought; without one the default group applies
        Map<String, Object> userMemberships = (Map<String, Object>) seed.get("user_memberships");
        List<Map<String, Object>> userPackages = (List<Map<String, Object>>) seed.get("user_packages");
        List<Map<String, Object>> userServices = (List<Map<String, Object>>) seed.get("user_services");

        for (Map<String, Object> currency : (List<Map<String, Object>>) seed.get("currencies")) {
            if (Boolean.TRUE.equals(currency.get("is_default"))) {
                data.properties.put("currency", currency);
            }
        }
        ((Map<String, Map<String, Object>>) seed.get("translations")).forEach((language, texts) -> data.translations.get(language).putAll(texts));

        server.route("services/buy_list", request -> {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> service : services) {
                list.add(serviceView(service, userServices, request.userId()));
            }
            return reply(list);
        });

        server.route("services/get", request -> {
            Map<String, Object> service = find(services, request.param("gid"));
            return service == null ? errors(text(data, request, "error_no_service", "No such service"))
                    : reply(serviceView(service, userServices, request.userId()));
        });

        server.route("services/form", request -> {
            Map<String, Object> user = request.user();
            Map<String, Object> service = find(services, request.param("service_gid"));
            if (service == null) {
                return errors(text(data, request, "error_no_service", "No such service"));
            }
            double price = Data.number(service.get("price"));
            if (!pay(user, price)) {
                return errors(text(data, request, "error_no_money", "Not enough money on your account"));
            }
            Map<String, Object> owned = map("id", data.nextId("user_service", userServices.size() + 1), "user_id", request.userId(),
                    "service_gid", service.get("gid"), "package_id", 0, "is_active", false, "date_created", now(0));
            userServices.add(owned);
            if ("true".equals(request.param("activate_immediately"))) {
                activate(owned, service);
            }
            Map<String, Object> reply = reply(map("price", price));
            reply.put("messages", Arrays.asList(text(data, request, "success_service_bought", "The service is bought")));
            return reply;
        });

        server.route("services/my", request -> reply(ownedServices(userServices, services, request.user(), 0)));

        server.route("services/user_service_activate", request -> {
            Map<String, Object> user = request.user();
            for (Map<String, Object> owned : userServices) {
                if (Data.number(owned.get("id")) == request.intParam("id_user_service", -1) && isOwner(owned, user)
                        && owned.get("service_gid").equals(request.param("get"))) {
                    if (Boolean.TRUE.equals(owned.get("is_active"))) {
                        return errors(text(data, request, "error_service_active", "The service is already active"));
                    }
                    activate(owned, find(services, (String) owned.get("service_gid")));
                    return map("messages", text(data, request, "success_service_activated", "The service is activated"));
                }
            }
            return errors(text(data, request, "error_no_service", "No such service"));
        });

        server.route("packages/my", request -> {
            Map<String, Object> user = request.user();
            Map<String, Object> mine = new LinkedHashMap<>();
            for (Map<String, Object> owned : userPackages) {
                if (isOwner(owned, user)) {
                    int id = (int) Data.number(owned.get("id"));
                    Map<String, Object> pack = find(packages, (String) owned.get("package_gid"));
                    mine.put(String.valueOf(id), map("id", id, "till_date", owned.get("till_date"),
                            "is_active", now(0).compareTo((String) owned.get("till_date")) < 0,
                            "package_info", map("gid", pack.get("gid"), "name", pack.get("name"), "price", pack.get("price")),
                            "user_services", ownedServices(userServices, services, user, id)));
                }
            }
            return reply(mine);
        });

        server.route("memberships/buy_list", request -> {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> membership : memberships) {
                list.add(membershipView(membership, userMemberships.get(String.valueOf(request.userId()))));
            }
            return reply(list);
        });

        server.route("memberships/get", request -> {
            Map<String, Object> membership = find(memberships, request.param("group_gid"));
            return membership == null ? errors(text(data, request, "error_no_membership", "No such membership"))
                    : reply(membershipView(membership, userMemberships.get(String.valueOf(request.userId()))));
        });

        server.route("memberships/buy", request -> {
            Map<String, Object> user = request.user();
            Map<String, Object> membership = find(memberships, request.param("group_gid"));
            if (membership == null || "1".equals(membership.get("is_default"))) {
                return errors(text(data, request, "error_no_membership", "No such membership"));
            }
            double price = Data.number(membership.get("price"));
            if (!pay(user, price)) {
                return errors(text(data, request, "error_no_money", "Not enough money on your account"));
            }
            userMemberships.put(String.valueOf(request.userId()), membership.get("gid"));
            return success(map("price", price), text(data, request, "success_membership_bought", "Your membership is now")
                    + " " + membership.get("name_" + request.session.languageId));
        });

        // Searching for the users who are online now is for memberships with that feature.
        BackendServer.Route search = server.routeOf("users/search");
        server.route("users/search", request -> {
            if ("1".equals(request.param("online_status"))) {
                Object gid = userMemberships.get(String.valueOf(request.userId()));
                Map<String, Object> membership = find(memberships, gid == null ? "" : (String) gid);
                if (membership == null || !((List<Object>) membership.get("features")).contains("search_online")) {
                    return map("info", map("access_denied", text(data, request, "access_denied", "Members only")));
                }
            }
            return search.handle(request);
        });
    }

    private static Map<String, Object> find(List<Map<String, Object>> items, String gid) {
        for (Map<String, Object> item : items) {
            if (item.get("gid").equals(gid)) {
                return item;
            }
        }
        return null;
    }

    private static boolean isOwner(Map<String, Object> owned, Map<String, Object> user) {
        return Data.number(owned.get("user_id")) == Data.number(user.get("id"));
    }

    /** Debits the user's balance; false, and nothing debited, when it is short. */
    private static boolean pay(Map<String, Object> user, double price) {
        double account = Data.number(user.get("account"));
        if (account < price) {
            return false;
        }
        user.put("account", account - price);
        return true;
    }

    /** Starts an owned service for the days its period option names. */
    private static void activate(Map<String, Object> owned, Map<String, Object> service) {
        int days = (int) Data.number(((Map<String, Object>) service.get("data_admin")).get("period"));
        owned.put("is_active", true);
        owned.put("date_modified", now(0));
        owned.put("date_expires", now(days));
    }

    private static String now(int plusDays) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + plusDays * 86400000L));
    }

    private static Map<String, Object> serviceView(Map<String, Object> service, List<Map<String, Object>> userServices, int userId) {
        Map<String, Object> view = new LinkedHashMap<>(service);
        boolean purchased = false;
        for (Map<String, Object> owned : userServices) {
            purchased |= Data.number(owned.get("user_id")) == userId && owned.get("service_gid").equals(service.get("gid"));
        }
        view.put("is_purchased", purchased);
        return view;
    }

    /** The user's services in the package with that id (0: those bought alone), keyed by id. */
    private static Map<String, Object> ownedServices(List<Map<String, Object>> userServices, List<Map<String, Object>> services,
                                                     Map<String, Object> user, int packageId) {
        Map<String, Object> mine = new LinkedHashMap<>();
        for (Map<String, Object> owned : userServices) {
            if (isOwner(owned, user) && Data.number(owned.get("package_id")) == packageId) {
                Map<String, Object> service = find(services, (String) owned.get("service_gid"));
                int id = (int) Data.number(owned.get("id"));
                mine.put(String.valueOf(id), map("id", id, "service_gid", owned.get("service_gid"), "name", service.get("name"),
                        "description", service.get("description"), "is_active", owned.get("is_active"),
                        "date_created", owned.get("date_created"), "date_modified", owned.get("date_modified"),
                        "date_expires", owned.get("date_expires")));
            }
        }
        return mine;
    }

    /** A membership as the app reads it: flags as the strings it compares. */
    private static Map<String, Object> membershipView(Map<String, Object> membership, Object currentGid) {
        Map<String, Object> view = new LinkedHashMap<>(membership);
        view.remove("features");
        view.put("is_purchased", String.valueOf(membership.get("gid").equals(currentGid)));
        return view;
    }
}
