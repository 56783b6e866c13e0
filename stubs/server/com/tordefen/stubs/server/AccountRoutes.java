// Part of the stand-in for the dating site's backend (see BackendServer): sign-up (confirmed by a
// code sent by e-mail when the site's setting user_confirm asks for it), sign-out, e-mail and
// password changes, and forgetting a device's push token.
package com.tordefen.stubs.server;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static com.tordefen.stubs.server.BackendServer.errors;
import static com.tordefen.stubs.server.BackendServer.map;
import static com.tordefen.stubs.server.BackendServer.reply;
import static com.tordefen.stubs.server.CoreRoutes.text;

@SuppressWarnings("unchecked")
class AccountRoutes {

    static void register(BackendServer server) {
        Data data = server.data;
        // Sign-ups waiting for their code: code -> the new user, who can log in once confirmed.
        Map<String, Map<String, Object>> pending = new HashMap<>();

        server.route("users/registration", request -> {
            String email = request.param("email");
            List<String> problems = signUpProblems(data, request, email, pending, "user_type", "looking_user_type");
            addIfAny(problems, passwordProblem(data, request));
            addIfAny(problems, birthDateProblem(data, request));
            if (!problems.isEmpty()) {
                return errors(problems.toArray(new String[0]));
            }

            Map<String, Object> user = newUser(data, request, email);

            if (Boolean.TRUE.equals(data.site.get("user_confirm")) && "true".equals(request.param("confirmation"))) {
                String code = String.valueOf(100000 + new Random().nextInt(900000));
                pending.put(code, user);
                data.mails.add(map("to", email, "subject", "Confirm your registration", "text", code));
                return map("code", "confirm",
                        "messages", Arrays.asList(text(data, request, "info_code_sent", "We sent a confirmation code to " + email)));
            }
            data.users.add(user);
            return map("code", "", "messages", Arrays.asList(text(data, request, "info_registered", "Welcome!")));
        });

        server.route("users/confirm", request -> {
            Map<String, Object> user = pending.remove(request.param("code"));
            if (user == null) {
                return errors(text(data, request, "error_confirm_code", "Wrong confirmation code"));
            }
            data.users.add(user);
            return map("messages", Arrays.asList(text(data, request, "info_confirmed", "Your account is confirmed, please sign in")));
        });

        server.route("users/logout", request -> {
            data.sessions.remove(request.session.token);
            return reply(map());
        });

        server.route("users/settings", request -> {
            Map<String, Object> user = request.user();
            String field = "true".equals(request.param("contact_save")) ? "email"
                    : "true".equals(request.param("password_save")) ? "password" : null;
            if (field == null) {
                return errors(text(data, request, "error_nothing_to_save", "Nothing to save"));
            }
            String problem = field.equals("email") ? emailProblem(data, request, request.param("email"), user, pending)
                    : passwordProblem(data, request);
            if (problem != null) {
                return errors(problem);
            }
            user.put(field, request.param(field));
            return map("messages", Arrays.asList(text(data, request, "info_" + field + "_changed", "Your " + field + " is changed")));
        });

        // No path here registers a device's push token; the user's entry is dropped all the same.
        server.route("mobile/deleteFcmRegistrationToken", request -> {
            Map<String, Object> user = data.user(request.intParam("user_id", 0));
            if (user != null) {
                user.remove("fcm_registration_token");
            }
            return reply(map());
        });
    }

    /** What is wrong with a sign-up's user types (the fields named), nickname and e-mail. */
    static List<String> signUpProblems(Data data, Request request, String email, Map<String, Map<String, Object>> pending,
                                       String... userTypeFields) {
        List<String> problems = new ArrayList<>();
        Map<String, Object> userTypes = (Map<String, Object>) ((Map<String, Object>) data.properties.get("userTypes")).get("option");
        for (String field : userTypeFields) {
            if (!userTypes.containsKey(request.param(field))) {
                problems.add(text(data, request, "error_user_type", "Choose a user type"));
                break;
            }
        }
        if (request.param("nickname").trim().isEmpty()) {
            problems.add(text(data, request, "error_nickname", "Enter a nickname"));
        }
        addIfAny(problems, emailProblem(data, request, email, null, pending));
        return problems;
    }

    /** A new user of the sign-up's fields with that e-mail, with the next free id; not yet added. */
    static Map<String, Object> newUser(Data data, Request request, String email) {
        int id = 1;
        for (Map<String, Object> user : data.users) {
            id = Math.max(id, (int) Data.number(user.get("id")) + 1);
        }
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", data.nextId("user", id));
        user.put("email", email);
        for (String field : new String[]{"password", "nickname", "birth_date", "user_type", "looking_user_type"}) {
            user.put(field, request.param(field));
        }
        for (String field : new String[]{"age_min", "age_max"}) {
            user.put(field, request.intParam(field, 0));
        }
        place(user, request, "id_country", "id_region", "id_city");
        user.put("fname", "");
        user.put("sname", "");
        user.put("online", false);
        user.put("highlight", false);
        user.put("activity", "1");
        user.put("account", 0.0);
        user.put("logo", "");
        user.put("photos", new ArrayList<>());
        return user;
    }

    /**
     * Stores the place sent in the request's country, region and city parameters (named as the
     * path names them) and its text as the site writes it, "city, country" (seed/countries.json).
     */
    static void place(Map<String, Object> user, Request request, String country, String region, String city) {
        user.put("id_country", request.param(country));
        user.put("id_region", request.intParam(region, 0));
        user.put("id_city", request.intParam(city, 0));
        Map<String, Object> places = Data.seed("countries.json");
        List<String> names = new ArrayList<>();
        for (String[] kind : new String[][]{{"cities", "id", "id_city"}, {"countries", "code", "id_country"}}) {
            for (Map<String, Object> place : CountriesRoutes.having((List<Map<String, Object>>) places.get(kind[0]), kind[1],
                    String.valueOf(user.get(kind[2])))) {
                names.add((String) place.get("name"));
            }
        }
        user.put("location", String.join(", ", names));
    }

    static void addIfAny(List<String> problems, String problem) {
        if (problem != null) {
            problems.add(problem);
        }
    }

    /** What is wrong with an e-mail for the user (null: a new one), or null. */
    private static String emailProblem(Data data, Request request, String email, Map<String, Object> user,
                                       Map<String, Map<String, Object>> pending) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return text(data, request, "error_email", "Enter a valid e-mail");
        }
        Map<String, Object> owner = data.userByEmail(email);
        boolean waiting = false;
        for (Map<String, Object> signUp : pending.values()) {
            waiting |= email.equalsIgnoreCase(String.valueOf(signUp.get("email")));
        }
        if ((owner != null && owner != user) || waiting) {
            return text(data, request, "error_email_taken", "This e-mail is already in use");
        }
        return null;
    }

    /** What is wrong with the request's password and its repetition, or null. */
    private static String passwordProblem(Data data, Request request) {
        if (request.param("password").length() < 5) {
            return text(data, request, "error_password_length", "The password needs at least 5 characters");
        }
        if (!request.param("password").equals(request.param("repassword"))) {
            return text(data, request, "error_password_repeat", "The passwords differ");
        }
        return null;
    }

    /** What is wrong with the request's birth date (yyyy-MM-dd, an age within the site's limits), or null. */
    static String birthDateProblem(Data data, Request request) {
        Map<String, Object> age = (Map<String, Object>) data.properties.get("age");
        int min = (int) Data.number(age.get("min"));
        int max = (int) Data.number(age.get("max"));
        try {
            int years = Period.between(LocalDate.parse(request.param("birth_date")), LocalDate.now()).getYears();
            if (years >= min && years <= max) {
                return null;
            }
        } catch (DateTimeParseException e) {
            return text(data, request, "error_birth_date", "Enter a valid birthday");
        }
        return text(data, request, "error_age", "You must be " + min + " to " + max + " years old");
    }
}
