package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's REST backend, which can't be had here: a small HTTP server (the JDK's
 * com.sun.net.httpserver) on localhost, at the port of the grocer.api.url setting, serving every
 * endpoint that Constants names. Its state lives in memory, seeded from seed.json beside it
 * (users with their carts and addresses, cities and their areas); what one call changes, the next
 * sees. Token auth as the app sends it (Authorization: Token t), errors in the Django REST style.
 */
public class StandInServer {
    private static final List<String> SUBSTITUTIONS = Arrays.asList("yes_call_yes_substitute", "no_call_yes_substitute",
            "no_call_no_substitute", "yes_email_yes_substitute", "yes_whatsapp_yes_substitute");
    private static final List<String> TITLES = Arrays.asList("Mr", "Miss", "Mrs", "Ms", "Dr");
    private static final List<String> PROFILE_FIELDS = Arrays.asList("pk", "email", "first_name", "last_name", "title",
            "phone_number", "gender", "halal_only", "date_of_birth", "nationality", "sms_notification", "email_notification");

    private final HttpServer server;
    private final JSONArray users;
    private final JSONArray cities;
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private int lastAddressPk;

    private StandInServer(JSONObject seed, int port) throws IOException, JSONException {
        users = seed.getJSONArray("users");
        cities = seed.getJSONArray("cities");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            tokens.put(user.getString("token"), user);
            JSONArray addresses = user.getJSONArray("addresses");
            for (int j = 0; j < addresses.length(); j++) {
                lastAddressPk = Math.max(lastAddressPk, addresses.getJSONObject(j).getInt("pk"));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server with the seeded state on the port of the grocer.api.url setting. */
    public static StandInServer start() throws IOException, JSONException {
        String seed = new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8);
        int port = URI.create(System.getProperty("grocer.api.url")).getPort();
        return new StandInServer(new JSONObject(seed), port);
    }

    public void stop() {
        server.stop(0);
    }

    private static final class Reply {
        final int code;
        final Object body;

        Reply(int code, Object body) {
            this.code = code;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String text = read(exchange.getRequestBody());
            JSONObject body = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), body,
                    exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (JSONException e) {
            reply = new Reply(400, "{\"detail\": " + JSONObject.quote("JSON parse error - " + e.getMessage()) + "}");
        }
        byte[] out = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.code, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private Reply route(String method, String path, JSONObject body, String authorization) throws JSONException {
        String call = method + " " + path;
        switch (call) {
        case "POST /api/auth/login/":
            return login(body);
        case "POST /api/auth/google/":
            return socialLogin(body, "google_token");
        case "POST /api/auth/facebook/":
            return socialLogin(body, "facebook_token");
        }
        JSONObject user = authorization != null && authorization.startsWith("Token ")
                ? tokens.get(authorization.substring("Token ".length())) : null;
        // A request with no Authorization header also gets 401 "Invalid token." here. Django REST
        // Framework's token authentication answers that case with "Authentication credentials were
        // not provided."
        if (user == null) {
            return error(401, "detail", "Invalid token.");
        }
        if (call.matches("GET /api/areas/[^/]+/")) {
            return areas(path.split("/")[3]);
        }
        switch (call) {
        case "GET /api/basket/":
            return cart(user);
        case "GET /api/addresses/":
            return new Reply(200, user.getJSONArray("addresses"));
        case "POST /api/addresses/":
            return addAddress(user, body);
        case "GET /api/cities/":
            JSONArray list = new JSONArray();
            for (int i = 0; i < cities.length(); i++) {
                JSONObject city = cities.getJSONObject(i);
                list.put(new JSONObject().put("pk", city.get("pk")).put("name", city.get("name")));
            }
            return new Reply(200, list);
        case "GET /api/user/":
            return new Reply(200, profile(user));
        case "PATCH /api/user/":
            return updateProfile(user, body);
        case "PUT /api/user/password/":
            return changePassword(user, body);
        case "PUT /api/user/delete/":
            return deleteAccount(user, body);
        case "POST /api/user/preferences/":
            String substitution = body.optString("substitution");
            if (!SUBSTITUTIONS.contains(substitution)) {
                return error(400, "substitution", "\"" + substitution + "\" is not a valid choice.");
            }
            user.put("substitution", substitution);
            return new Reply(200, new JSONObject().put("substitution", substitution));
        default:
            return error(404, "detail", "Not found.");
        }
    }

    private Reply login(JSONObject body) throws JSONException {
        JSONObject user = findUser("email", body.optString("username"));
        if (user == null || !user.getString("password").equals(body.optString("password"))) {
            return error(400, "non_field_errors", "Unable to log in with provided credentials.");
        }
        if (user.getBoolean("two_factor_enabled")) {
            return new Reply(200, new JSONObject().put("two_factor_enabled", true)
                    .put("email", user.get("email")).put("phone_number", user.get("phone_number")));
        }
        return new Reply(200, new JSONObject().put("token", newToken(user)).put("two_factor_enabled", false));
    }

    /** The access token that Google or Facebook gave the app stands for the user it was issued to. */
    private Reply socialLogin(JSONObject body, String provider) throws JSONException {
        String accessToken = body.optString("access_token");
        if (accessToken.isEmpty()) {
            return error(400, "access_token", "This field may not be blank.");
        }
        JSONObject user = findUser(provider, accessToken);
        if (user == null) {
            return error(400, "non_field_errors", "Incorrect value");
        }
        return new Reply(200, new JSONObject().put("key", newToken(user)));
    }

    private Reply cart(JSONObject user) throws JSONException {
        JSONArray lines = new JSONArray();
        double subtotal = 0;
        JSONArray cart = user.getJSONArray("cart");
        for (int i = 0; i < cart.length(); i++) {
            JSONObject line = cart.getJSONObject(i);
            JSONObject product = line.getJSONObject("product");
            subtotal += line.getInt("quantity") * Double.parseDouble(product.getString("price"));
            lines.put(new JSONObject().put("quantity", line.get("quantity"))
                    .put("product", new JSONObject().put("pk", product.get("pk"))).put("unit", line.get("unit")));
        }
        return new Reply(200, new JSONObject().put("lines", lines)
                .put("normal_subtotal_excl_packaging", String.format(Locale.US, "%.2f", subtotal)));
    }

    private Reply areas(String cityPk) throws JSONException {
        for (int i = 0; i < cities.length(); i++) {
            if (cities.getJSONObject(i).getString("pk").equals(cityPk)) {
                return new Reply(200, cities.getJSONObject(i).getJSONArray("areas"));
            }
        }
        return error(404, "detail", "Not found.");
    }

    private Reply addAddress(JSONObject user, JSONObject body) throws JSONException {
        JSONObject errors = new JSONObject();
        for (String field : new String[]{"first_name", "last_name", "phone_number", "line1", "city", "country"}) {
            if (body.optString(field).trim().isEmpty()) {
                errors.put(field, new JSONArray().put("This field is required."));
            }
        }
        if (findArea(body.optString("area")) == null) {
            errors.put("area", new JSONArray().put("Invalid pk \"" + body.optString("area") + "\" - object does not exist."));
        }
        if (errors.length() > 0) {
            return new Reply(400, errors);
        }
        JSONObject address = new JSONObject(body.toString()).put("pk", ++lastAddressPk);
        user.getJSONArray("addresses").put(address);
        return new Reply(201, new JSONObject(address.toString()).put("errors", new JSONArray()));
    }

    private JSONObject findArea(String pk) throws JSONException {
        for (int i = 0; i < cities.length(); i++) {
            JSONArray areas = cities.getJSONObject(i).getJSONArray("areas");
            for (int j = 0; j < areas.length(); j++) {
                if (areas.getJSONObject(j).getString("pk").equals(pk)) {
                    return areas.getJSONObject(j);
                }
            }
        }
        return null;
    }

    private static JSONObject profile(JSONObject user) throws JSONException {
        JSONObject profile = new JSONObject();
        for (String field : PROFILE_FIELDS) {
            profile.put(field, user.get(field));
        }
        return profile;
    }

    /** Checks every sent field first; only when all are valid are they stored. */
    private Reply updateProfile(JSONObject user, JSONObject body) throws JSONException {
        JSONObject errors = new JSONObject();
        JSONObject changes = new JSONObject();
        for (String field : PROFILE_FIELDS) {
            if (!body.has(field) || field.equals("pk")) {
                continue;
            }
            String value = body.getString(field);
            String problem = null;
            Object stored = value.isEmpty() ? JSONObject.NULL : value;
            switch (field) {
            case "title":
                problem = TITLES.contains(value) ? null : "\"" + value + "\" is not a valid choice.";
                break;
            case "gender":
                problem = Arrays.asList("M", "F", "O").contains(value) ? null : "\"" + value + "\" is not a valid choice.";
                break;
            case "first_name":
            case "last_name":
                problem = value.trim().isEmpty() ? "This field may not be blank." : null;
                break;
            case "email":
                JSONObject owner = findUser("email", value);
                problem = !value.contains("@") ? "Enter a valid email address."
                        : owner != null && owner != user ? "A user with that email already exists." : null;
                break;
            case "halal_only":
            case "sms_notification":
            case "email_notification":
                problem = value.equals("true") || value.equals("false") ? null : "Must be a valid boolean.";
                stored = value.equals("true");
                break;
            case "date_of_birth":
                try {
                    if (!value.isEmpty()) {
                        LocalDate.parse(value);
                    }
                } catch (DateTimeParseException e) {
                    problem = "Date has wrong format. Use one of these formats instead: YYYY-MM-DD.";
                }
                break;
            case "nationality":
                problem = value.isEmpty() || Arrays.asList(Locale.getISOCountries()).contains(value)
                        ? null : "\"" + value + "\" is not a valid choice.";
                break;
            }
            if (problem != null) {
                errors.put(field, new JSONArray().put(problem));
            }
            changes.put(field, stored);
        }
        if (errors.length() > 0) {
            return new Reply(400, errors);
        }
        for (String field : PROFILE_FIELDS) {
            if (changes.has(field)) {
                user.put(field, changes.get(field));
            }
        }
        return new Reply(200, profile(user));
    }

    private Reply changePassword(JSONObject user, JSONObject body) throws JSONException {
        String newPassword = body.optString("new_password");
        if (!user.getString("password").equals(body.optString("old_password"))) {
            return error(400, "old_password", "Your old password was entered incorrectly. Please enter it again.");
        }
        if (newPassword.isEmpty()) {
            return error(400, "new_password", "This field may not be blank.");
        }
        if (!newPassword.equals(body.optString("new_password_repeat"))) {
            return error(400, "new_password_repeat", "The two password fields didn't match.");
        }
        user.put("password", newPassword);
        return new Reply(200, new JSONObject().put("detail", "New password has been saved."));
    }

    /** The account goes, and every token of it stops working. */
    private Reply deleteAccount(JSONObject user, JSONObject body) throws JSONException {
        if (!user.getString("password").equals(body.optString("password"))) {
            return error(400, "password", "Wrong password.");
        }
        tokens.values().removeIf(owner -> owner == user);
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i) == user) {
                users.remove(i);
            }
        }
        return new Reply(200, new JSONObject().put("detail", "Account deleted."));
    }

    private JSONObject findUser(String field, String value) throws JSONException {
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (!value.isEmpty() && user.optString(field).equalsIgnoreCase(value)) {
                return user;
            }
        }
        return null;
    }

    private String newToken(JSONObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        return token;
    }

    private static Reply error(int code, String field, String message) throws JSONException {
        Object detail = field.equals("detail") ? message : new JSONArray().put(message);
        return new Reply(code, new JSONObject().put(field, detail));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
