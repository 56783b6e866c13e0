// Part of the stand-in for the dating site's backend (see BackendServer): countries, their regions
// and the regions' cities (in pages), from seed/countries.json.
package com.tordefen.stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.tordefen.stubs.server.BackendServer.map;
import static com.tordefen.stubs.server.BackendServer.reply;

@SuppressWarnings("unchecked")
class CountriesRoutes {

    static void register(BackendServer server) {
        Map<String, Object> seed = Data.seed("countries.json");
        List<Map<String, Object>> countries = (List<Map<String, Object>>) seed.get("countries");
        List<Map<String, Object>> regions = (List<Map<String, Object>>) seed.get("regions");
        List<Map<String, Object>> cities = (List<Map<String, Object>>) seed.get("cities");
        int perPage = (int) Data.number(seed.get("cities_per_page"));

        server.route("countries/get_countries", request ->
                reply(map("countries", map("count", countries.size(), "items", countries))));

        server.route("countries/get_regions", request -> {
            List<Map<String, Object>> items = having(regions, "country_code", request.param("country_code"));
            return reply(map("regions", map("count", items.size(), "items", items)));
        });

        server.route("countries/get_cities", request -> {
            List<Map<String, Object>> items = having(cities, "id_region", request.param("region_id"));
            return reply(map("count", items.size(),
                    "cities", map("items", Data.page(items, request.intParam("page", 1), perPage))));
        });
    }

    /** The records whose field has the value (numbers compared without a trailing .0). */
    static List<Map<String, Object>> having(List<Map<String, Object>> records, String field, String value) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> record : records) {
            if (String.valueOf(record.get(field)).replaceAll("\\.0$", "").equals(value)) {
                found.add(record);
            }
        }
        return found;
    }
}
