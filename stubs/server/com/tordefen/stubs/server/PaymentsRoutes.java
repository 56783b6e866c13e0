// Part of the stand-in for the dating site's backend (see BackendServer): topping up the account
// by card. payments/get_currencies lists the currencies of seed/services.json. payments/send
// charges a card token as the site would through Stripe: a token that the card service issued
// (Data.cardTokens, filled by tests that set the Stripe stand-in to paid) is accepted once, and
// the amount, turned into the site's currency by its currency's factor, is credited to the user's
// account; any other token is refused.
package com.tordefen.stubs.server;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.tordefen.stubs.server.BackendServer.errors;
import static com.tordefen.stubs.server.BackendServer.map;
import static com.tordefen.stubs.server.CoreRoutes.text;

@SuppressWarnings("unchecked")
class PaymentsRoutes {

    static void register(BackendServer server) {
        Data data = server.data;
        List<Map<String, Object>> currencies = (List<Map<String, Object>>) Data.seed("services.json").get("currencies");

        server.route("payments/get_currencies", request -> map("currencies", currencies));

        server.route("payments/send", request -> {
            Map<String, Object> user = request.user();
            Map<String, Object> currency = null;
            for (Map<String, Object> item : currencies) {
                if (String.valueOf(item.get("gid")).equalsIgnoreCase(request.param("currency_gid"))) {
                    currency = item;
                }
            }
            double amount = Data.number(request.param("amount"));
            Object paymentData = request.nested("payment_data");
            Object token = paymentData instanceof Map ? ((Map<String, Object>) paymentData).get("token") : null;
            if (!"stripe".equals(request.param("system_gid")) || currency == null || amount <= 0
                    || !data.cardTokens.remove(token)) {
                return errors(text(data, request, "payments_error_card", "The card payment was refused"));
            }
            user.put("account", Data.number(user.get("account")) + amount * Data.number(currency.get("factor")));
            return map("payment", map("payment_data", map("id_payment", data.nextId("payment", 1))),
                    "success", Arrays.asList(text(data, request, "payments_success_payment", "The money is on your account")));
        });
    }
}
