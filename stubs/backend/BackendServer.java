// Stands in for the app's backend server (the JSON API and the web event pages), the weather
// forecast service and the place search: a small working replacement on 127.0.0.1, built on the
// JDK's HttpServer and Gson. State lives in memory (Store), started from seed.json.
package backend;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import backend.Store.Club;
import backend.Store.Comment;
import backend.Store.Event;
import backend.Store.Membership;
import backend.Store.Notification;
import backend.Store.Offer;
import backend.Store.OfferUse;
import backend.Store.Result;
import backend.Store.User;

import static backend.Store.blank;
import static backend.Store.obj;

public class BackendServer {
    static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).disableHtmlEscaping().create();
    static final int PAGE_SIZE = 25;
    private static final String NOT_SIGNED_IN = "You need to sign in or sign up before continuing.";

    private final HttpServer server;
    final Store store;
    private final WebPages pages;
    private final List<Route> routes = new ArrayList<>();

    interface Handler {
        void handle(Request r) throws IOException;
    }

    private record Route(String method, Pattern path, boolean auth, Handler handler) {
    }

    /** One uploaded part: its text, or for a file its bytes, type and name. */
    static class Part {
        String contentType, filename;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** A call: query and body fields, the path's groups and, for calls that need it, the user. */
    class Request {
        final HttpExchange ex;
        final Map<String, List<String>> query;
        final Map<String, Part> parts;
        Matcher path;
        User user;

        Request(HttpExchange ex) throws IOException {
            this.ex = ex;
            query = parseQuery(ex.getRequestURI().getRawQuery());
            parts = parseBody(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
        }

        String q(String name) {
            List<String> values = query.get(name);
            return values == null ? null : values.get(0);
        }

        /** A body field, or the query parameter of that name. */
        String field(String name) {
            Part part = parts.get(name);
            return part != null && part.filename == null ? part.text() : q(name);
        }

        int id(int group) {
            return Integer.parseInt(path.group(group));
        }

        String base() {
            return getUrl();
        }

        void json(int status, Object body) throws IOException {
            send(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
        }

        void error(int status, String message) throws IOException {
            json(status, obj("error", message));
        }

        void noContent() throws IOException {
            ex.sendResponseHeaders(204, -1);
            ex.close();
        }

        void send(int status, String contentType, byte[] body) throws IOException {
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private BackendServer(int port, Store store) throws IOException {
        this.store = store;
        this.pages = new WebPages(this);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::dispatch);
        addRoutes();
        pages.addRoutes();
    }

    /** Starts on 127.0.0.1 (port 0: any free port) with the seed named by -Dbackend.seed. */
    public static BackendServer start(int port) throws IOException {
        String seed = System.getProperty("backend.seed", "stubs/backend/seed.json");
        Store store;
        try (Reader reader = new InputStreamReader(Files.newInputStream(Paths.get(seed)), StandardCharsets.UTF_8)) {
            store = GSON.fromJson(reader, Store.class);
        }
        store.resolveSeedTimes();
        BackendServer backend = new BackendServer(port, store);
        backend.server.start();
        return backend;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Backend replacement listening at " + backend.getUrl());
        System.out.println("-Dfriivii.api.url=" + backend.getUrl());
        System.out.println("-Dfriivii.forecast.url=" + backend.getUrl() + "/weatherapi");
        System.out.println("-Dfriivii.place.url=" + backend.getUrl() + "/maps/api/place/textsearch");
    }

    // Routing

    void route(String methods, String regex, boolean auth, Handler handler) {
        for (String method : methods.split("\\|")) {
            routes.add(new Route(method, Pattern.compile(regex), auth, handler));
        }
    }

    /** Calls run one at a time (the server's own thread), so the store needs no locks. */
    private void dispatch(HttpExchange ex) throws IOException {
        try {
            Request r = new Request(ex);
            String path = ex.getRequestURI().getPath();
            boolean pathKnown = false;
            for (Route route : routes) {
                Matcher m = route.path().matcher(path);
                if (!m.matches()) {
                    continue;
                }
                pathKnown = true;
                if (!route.method().equals(ex.getRequestMethod())) {
                    continue;
                }
                r.path = m;
                if (route.auth()) {
                    r.user = store.userByToken(r.q("auth_token"));
                    if (r.user == null) {
                        r.error(401, NOT_SIGNED_IN);
                        return;
                    }
                }
                route.handler().handle(r);
                return;
            }
            r.error(pathKnown ? 405 : 404, pathKnown ? "Method not allowed" : "Not found");
        } catch (RuntimeException e) {
            // Unreadable numbers or JSON in what was sent are the caller's fault (400).
            boolean bad = e instanceof IllegalArgumentException || e instanceof com.google.gson.JsonParseException;
            byte[] body = GSON.toJson(obj("error", (bad ? "Bad request: " : "Server error: ") + e.getMessage()))
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(bad ? 400 : 500, body.length);
            ex.getResponseBody().write(body);
        } finally {
            ex.close();
        }
    }

    static Map<String, List<String>> parseQuery(String raw) {
        Map<String, List<String>> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                map.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            }
        }
        return map;
    }

    /** Reads a multipart/form-data body (the app's calls) or a urlencoded one (the web forms). */
    static Map<String, Part> parseBody(String contentType, byte[] body) {
        Map<String, Part> parts = new HashMap<>();
        if (contentType == null) {
            return parts;
        }
        if (contentType.startsWith("application/x-www-form-urlencoded")) {
            for (Map.Entry<String, List<String>> e : parseQuery(new String(body, StandardCharsets.UTF_8)).entrySet()) {
                Part part = new Part();
                part.data = e.getValue().get(0).getBytes(StandardCharsets.UTF_8);
                parts.put(e.getKey(), part);
            }
            return parts;
        }
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!contentType.startsWith("multipart/") || !b.find()) {
            return parts;
        }
        // ISO-8859-1 maps each byte to one char and back, so files pass through unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + b.group(1);
        for (int pos = text.indexOf(delimiter); pos >= 0; ) {
            int start = pos + delimiter.length() + 2;
            int next = text.indexOf(delimiter, start);
            int headerEnd = text.indexOf("\r\n\r\n", start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = text.substring(start, headerEnd);
            Part part = new Part();
            part.data = text.substring(headerEnd + 4, next - 2).getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Matcher type = Pattern.compile("(?i)content-type:\\s*([^\\r\\n;]+)").matcher(headers);
            part.filename = file.find() ? file.group(1) : null;
            part.contentType = type.find() ? type.group(1).trim() : null;
            if (name.find()) {
                parts.put(name.group(1), part);
            }
            pos = next;
        }
        return parts;
    }

    static boolean isTrue(String value) {
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /** A new random token (UUID draws from a SecureRandom). */
    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Keeps an uploaded file and returns the name it is served under (/images/{name}). */
    String storeImage(String prefix, Part file) {
        String ext = file.filename != null && file.filename.contains(".")
                ? file.filename.substring(file.filename.lastIndexOf('.')) : ".png";
        String name = prefix + "-" + store.newId() + ext.toLowerCase(Locale.ROOT);
        String type = file.contentType != null ? file.contentType : "application/octet-stream";
        store.images.put(name, new Object[]{type, file.data});
        return name;
    }

    void notifyFollowers(Event e, int actorId, String message) {
        for (int userId : e.followers) {
            if (userId != actorId) {
                Notification n = new Notification();
                n.id = store.newId();
                n.userId = userId;
                n.title = e.name;
                n.message = message;
                n.resourceType = "Event";
                n.resourceId = e.id;
                n.createdAt = Store.now();
                store.notifications.add(n);
            }
        }
    }

    // The JSON API

    private void addRoutes() {
        route("POST", "/login", false, this::login);
        route("DELETE", "/logout", true, r -> {
            store.tokens.remove(r.q("auth_token"));
            r.noContent();
        });
        route("GET", "/profile", true, r -> {
            if (r.q("android_reg_id") != null) {
                r.user.androidRegId = r.q("android_reg_id");
            }
            r.json(200, store.profileJson(r.base(), r.user, r.q("auth_token")));
        });
        route("POST", "/profile", false, this::createProfile);
        route("PUT", "/profile", true, this::updateProfile);
        route("POST", "/profile/restore_password", false, r -> {
            User u = blank(r.q("user[email]")) ? null : store.userByEmail(r.q("user[email]"));
            if (u == null) {
                r.error(404, "No user with this email address");
                return;
            }
            u.passwordResets++;
            r.noContent();
        });
        route("POST", "/profile/resend_confirmation", true, r -> {
            // Records the resend. No mail goes out here, so the resend also confirms the user and
            // the job can go on.
            r.user.confirmationsSent++;
            r.user.confirmed = true;
            r.noContent();
        });
        route("GET", "/clubs/choose", false, r -> {
            r.json(200, obj("clubs", store.clubs.stream().map(c -> obj("id", c.id, "name", c.name,
                    "organization_name", c.organizationName, "roles", c.roles)).collect(Collectors.toList())));
        });
        route("GET", "/categories", true, r -> r.json(200, obj("categories", store.categories)));
        route("GET", "/events/home", true, this::homeEvents);
        route("GET", "/events", true, this::filteredEvents);
        route("GET", "/events/(\\d+)", true, r -> {
            Event e = visibleEvent(r);
            if (e != null) {
                e.viewers.add(r.user.id);
                r.json(200, store.eventJson(r.base(), r.user, e));
            }
        });
        route("PUT", "/events/(\\d+)", true, this::updateEventImage);
        route("DELETE", "/events/(\\d+)", true, r -> {
            Event e = visibleEvent(r);
            if (e != null && !store.canEdit(r.user, e)) {
                r.error(403, "You may not delete this activity");
            } else if (e != null) {
                deleteEvent(e);
                r.noContent();
            }
        });
        route("POST|DELETE", "/events/(\\d+)/follow", true, this::follow);
        route("POST|DELETE", "/events/(\\d+)/participate", true, this::participate);
        route("GET|POST", "/events/(\\d+)/comments", true, this::comments);
        route("GET", "/events/(\\d+)/participators", true, r -> {
            Event e = visibleEvent(r);
            if (e != null) {
                r.json(200, obj("participators", e.participants.stream().map(store::user)
                        .map(u -> obj("id", u.id, "first_name", u.firstName, "last_name", u.lastName,
                                "image_url", store.userImageUrl(r.base(), u))).collect(Collectors.toList())));
            }
        });
        route("GET", "/web/events/hosts_for_create", true, this::hostsForCreate);
        route("GET", "/offers", true, r -> {
            r.json(200, obj("offers", store.offers.stream().filter(o -> offerVisible(r.user, o))
                    .map(o -> store.offerJson(r.base(), r.user, o)).collect(Collectors.toList())));
        });
        route("POST", "/offers/(\\d+)/use", true, this::useOffer);
        route("GET", "/notifications", true, this::notifications);
        route("PATCH", "/notifications/(\\d+)/read", true, r -> {
            Notification n = store.notifications.stream()
                    .filter(x -> x.id == r.id(1) && x.userId == r.user.id).findFirst().orElse(null);
            if (n == null) {
                r.error(404, "Notification not found");
                return;
            }
            if (n.readAt == null) {
                n.readAt = ZonedDateTime.now(Store.ZONE);
            }
            notifications(r);
        });
        route("PATCH", "/notifications/read_all", true, r -> {
            for (Notification n : store.notifications) {
                if (n.userId == r.user.id && n.readAt == null) {
                    n.readAt = ZonedDateTime.now(Store.ZONE);
                }
            }
            notifications(r);
        });
        route("GET", "/dfs/events/(\\d+)/results/classification", true, this::classifications);
        route("GET", "/dfs/events/(\\d+)/results", true, this::results);
        route("GET", "/dfs/events/(\\d+)/users", true, this::shooters);
        route("GET", "/dfs/events/(\\d+)/live_results/classification", true, this::liveClassifications);
        route("GET", "/dfs/events/(\\d+)/live_results", true, r -> {
            if (visibleEvent(r) != null) {
                List<Result> list = store.liveResults.stream().filter(x -> x.eventId == r.id(1)
                        && (r.q("type") == null || r.q("type").equals(x.type))).collect(Collectors.toList());
                r.json(200, obj("live_results", store.resultsJson(r.base(), list, true)));
            }
        });
    }

    private void login(Request r) throws IOException {
        String login = r.field("user[login]");
        User u = blank(login) ? null : store.userByEmail(login);
        if (u == null || !u.password.equals(r.field("user[password]"))) {
            r.error(401, "Invalid email or password.");
            return;
        }
        String token = newToken();
        store.tokens.put(token, u.id);
        r.json(200, store.profileJson(r.base(), u, token));
    }

    private void createProfile(Request r) throws IOException {
        String email = r.field("user[email]");
        if (blank(email) || !email.contains("@")) {
            r.error(422, "Email is invalid");
        } else if (store.userByEmail(email) != null) {
            r.error(422, "Email has already been taken");
        } else if (passwordProblem(r) != null) {
            r.error(422, passwordProblem(r));
        } else {
            User u = new User();
            u.id = store.newId();
            u.email = email.trim();
            u.password = r.field("user[password]");
            String problem = applyProfileFields(r, u);
            if (problem != null) {
                r.error(422, problem);
                return;
            }
            store.users.add(u);
            String token = newToken();
            store.tokens.put(token, u.id);
            r.json(201, store.profileJson(r.base(), u, token));
        }
    }

    private void updateProfile(Request r) throws IOException {
        User u = r.user;
        if (r.parts.containsKey("user[current_password]") || r.parts.containsKey("user[password]")) {
            if (!u.password.equals(r.field("user[current_password]"))) {
                r.error(422, "Current password is invalid");
            } else if (passwordProblem(r) != null) {
                r.error(422, passwordProblem(r));
            } else {
                u.password = r.field("user[password]");
                r.noContent();
            }
            return;
        }
        String email = r.field("user[email]");
        User owner = blank(email) ? null : store.userByEmail(email);
        if (owner != null && owner != u) {
            r.error(422, "Email has already been taken");
            return;
        }
        User changed = GSON.fromJson(GSON.toJson(u), User.class);
        if (!blank(email)) {
            changed.email = email.trim();
        }
        String problem = applyProfileFields(r, changed);
        if (problem != null) {
            r.error(422, problem);
            return;
        }
        store.users.set(store.users.indexOf(u), changed);
        r.noContent();
    }

    private static String passwordProblem(Request r) {
        String password = r.field("user[password]");
        if (blank(password) || password.length() < 6) {
            return "Password is too short (minimum is 6 characters)";
        }
        return password.equals(r.field("user[password_confirmation]")) ? null
                : "Password confirmation doesn't match Password";
    }

    /** Copies the sent profile fields, image and memberships; returns a problem or null. */
    private String applyProfileFields(Request r, User u) {
        if (r.field("user[first_name]") != null) {
            u.firstName = r.field("user[first_name]").trim();
        }
        if (r.field("user[last_name]") != null) {
            u.lastName = r.field("user[last_name]").trim();
        }
        if (r.field("user[mobile_number]") != null) {
            u.mobileNumber = r.field("user[mobile_number]").trim();
        }
        String birthday = r.field("user[birthday]");
        if (birthday != null) {
            u.birthday = blank(birthday) ? null : normalizeBirthday(birthday.trim());
            if (!blank(birthday) && u.birthday == null) {
                return "Birthday is invalid";
            }
        }
        Part image = r.parts.get("user[image]");
        if (image != null && image.data.length > 0) {
            u.image = storeImage("user", image);
        }
        Part memberships = r.parts.get("memberships");
        if (memberships != null) {
            JsonElement json = JsonParser.parseString(memberships.text());
            JsonArray array = json.isJsonArray() ? json.getAsJsonArray() : new JsonArray();
            List<Membership> list = new ArrayList<>();
            for (JsonElement item : array) {
                int clubId = item.getAsJsonObject().get("resource_id").getAsInt();
                JsonElement role = item.getAsJsonObject().get("role");
                Club club = store.club(clubId);
                if (club == null) {
                    return "Unknown club " + clubId;
                }
                Membership m = store.membership(u, clubId);
                if (m == null) {
                    m = new Membership();
                    m.id = store.newId();
                    m.clubId = clubId;
                }
                m.role = role == null || role.isJsonNull() ? "member" : role.getAsString();
                if (!club.roles.contains(m.role)) {
                    return "Role " + m.role + " is not available in " + club.name;
                }
                list.add(m);
            }
            u.memberships = list;
        }
        return null;
    }

    /** Birthdays come as dd-MM-yyyy (sign-up) or dd MMM yyyy (profile edit); kept as dd-MM-yyyy. */
    static String normalizeBirthday(String value) {
        for (String pattern : new String[]{"dd-MM-yyyy", "dd MMM yyyy", "yyyy-MM-dd"}) {
            try {
                return LocalDate.parse(value, DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH))
                        .format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
            } catch (RuntimeException ignored) {
                // try the next form
            }
        }
        return null;
    }

    /** The event of the path when the user may see it; otherwise answers 404 and gives null. */
    Event visibleEvent(Request r) throws IOException {
        Event e = store.event(r.id(1));
        if (e == null || !store.canSee(r.user, e)) {
            r.error(404, "Activity not found");
            return null;
        }
        return e;
    }

    void deleteEvent(Event e) {
        for (Event sub : store.subEvents(e)) {
            deleteEvent(sub);
        }
        store.events.remove(e);
        store.comments.removeIf(c -> c.eventId == e.id);
    }

    private void homeEvents(Request r) throws IOException {
        List<Event> list = store.events.stream().filter(e -> (e.followers.contains(r.user.id)
                || e.participants.contains(r.user.id) || e.creatorId == r.user.id)
                && !store.isPast(e) && store.canSee(r.user, e)).collect(Collectors.toList());
        Store.sortByStart(list, false);
        eventList(r, list);
    }

    private void filteredEvents(Request r) throws IOException {
        boolean past = isTrue(r.q("past"));
        Set<Integer> categoryIds = new LinkedHashSet<>();
        for (String value : r.query.getOrDefault("category_ids", new ArrayList<>())) {
            for (String id : value.split(",")) {
                if (!id.trim().isEmpty()) {
                    categoryIds.add(Integer.parseInt(id.trim()));
                }
            }
        }
        Double lat = r.q("lat") != null ? Double.valueOf(r.q("lat")) : null;
        Double lng = r.q("long") != null ? Double.valueOf(r.q("long")) : null;
        Double radius = r.q("radius") != null ? Double.valueOf(r.q("radius")) : null;
        boolean near = lat != null && lng != null && radius != null;
        List<Event> list = store.events.stream().filter(e -> store.canSee(r.user, e) && store.isPast(e) == past
                && (!isTrue(r.q("open")) || !e.isPrivate)
                && (!isTrue(r.q("private")) || e.isPrivate)
                && (!isTrue(r.q("my_resources")) || store.membership(r.user, e.clubId) != null)
                && (categoryIds.isEmpty() || categoryIds.contains(e.categoryId))
                && (!near || e.lat != null && e.lng != null && distanceKm(lat, lng, e.lat, e.lng) <= radius))
                .collect(Collectors.toList());
        Store.sortByStart(list, past);
        int page = r.q("page") != null ? Math.max(1, Integer.parseInt(r.q("page"))) : 1;
        int from = Math.min(list.size(), (page - 1) * PAGE_SIZE);
        eventList(r, list.subList(from, Math.min(list.size(), from + PAGE_SIZE)));
    }

    private void eventList(Request r, List<Event> events) throws IOException {
        r.json(200, obj("events", events.stream().map(e -> store.eventJson(r.base(), r.user, e))
                .collect(Collectors.toList())));
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private void updateEventImage(Request r) throws IOException {
        Event e = visibleEvent(r);
        if (e == null) {
            return;
        }
        Part image = r.parts.get("event[image]");
        if (!store.canEdit(r.user, e)) {
            r.error(403, "You may not edit this activity");
        } else if (image == null || image.data.length == 0) {
            r.error(422, "Image is missing");
        } else {
            e.image = storeImage("event", image);
            Store.touch(e);
            r.json(200, store.eventJson(r.base(), r.user, e));
        }
    }

    /** POST follows (201); DELETE unfollows and so also signs off (200). */
    private void follow(Request r) throws IOException {
        Event e = visibleEvent(r);
        if (e == null) {
            return;
        }
        boolean on = r.ex.getRequestMethod().equals("POST");
        if (on) {
            e.followers.add(r.user.id);
        } else {
            e.followers.remove(r.user.id);
            e.participants.remove(r.user.id);
        }
        Store.touch(e);
        followParticipateAnswer(r, e, on ? 201 : 200);
    }

    /**
     * POST signs on (and follows). DELETE signs off; keep_following=true keeps following,
     * all=true signs off the whole activity: the top event and all its sub-events.
     */
    private void participate(Request r) throws IOException {
        Event e = visibleEvent(r);
        if (e == null) {
            return;
        }
        if (r.ex.getRequestMethod().equals("POST")) {
            if (!store.registrationActive(e)) {
                r.error(422, "Registration for this activity is not open");
                return;
            }
            e.participants.add(r.user.id);
            e.followers.add(r.user.id);
            Store.touch(e);
            followParticipateAnswer(r, e, 201);
            return;
        }
        List<Event> leave = new ArrayList<>();
        leave.add(e);
        if (isTrue(r.q("all"))) {
            Event top = e.parentId != 0 && store.event(e.parentId) != null ? store.event(e.parentId) : e;
            leave.add(top);
            leave.addAll(store.subEvents(top));
        }
        for (Event x : leave) {
            x.participants.remove(r.user.id);
            if (!isTrue(r.q("keep_following"))) {
                x.followers.remove(r.user.id);
            }
            Store.touch(x);
        }
        followParticipateAnswer(r, e, 200);
    }

    /** The app reads {following, participation} from these answers. */
    private void followParticipateAnswer(Request r, Event e, int status) throws IOException {
        r.json(status, obj("following", e.followers.contains(r.user.id),
                "participation", e.participants.contains(r.user.id)));
    }

    private void comments(Request r) throws IOException {
        Event e = visibleEvent(r);
        if (e == null) {
            return;
        }
        if (r.ex.getRequestMethod().equals("GET")) {
            r.json(200, obj("comments", store.comments.stream().filter(c -> c.eventId == e.id)
                    .sorted(Comparator.comparing((Comment c) -> c.createdAt).thenComparing(c -> c.id).reversed())
                    .map(c -> store.commentJson(r.base(), r.user, c)).collect(Collectors.toList())));
            return;
        }
        String content = r.field("comment[content]");
        if (!e.commentsEnabled) {
            r.error(422, "Comments are disabled for this activity");
        } else if (blank(content)) {
            r.error(422, "Comment can't be blank");
        } else {
            Comment c = new Comment();
            c.id = store.newId();
            c.eventId = e.id;
            c.userId = r.user.id;
            c.content = content.trim();
            c.createdAt = Store.now();
            store.comments.add(c);
            notifyFollowers(e, r.user.id, r.user.fullName() + ": " + c.content);
            r.json(201, obj("comments", List.of(store.commentJson(r.base(), r.user, c))));
        }
    }

    /**
     * Hosts the user may create an activity for: clubs where the user is manager or coach, and
     * the user (a private activity). With parent_event_id: the parent's host, for a sub-event.
     */
    private void hostsForCreate(Request r) throws IOException {
        List<Object> hosts = new ArrayList<>();
        String parentId = r.q("parent_event_id");
        if (parentId != null) {
            Event parent = store.event(Integer.parseInt(parentId));
            if (parent == null || !store.canSee(r.user, parent)) {
                r.error(404, "Activity not found");
                return;
            }
            if (store.canEdit(r.user, parent) && parent.parentId == 0) {
                Club c = store.club(parent.clubId);
                hosts.add(obj("section", c != null ? "Clubs" : "Private",
                        "title", c != null ? c.name : store.hostName(parent),
                        "sub_title", c != null ? c.organizationName : "Private activity",
                        "url", r.base() + Store.newEventPath(parent)));
            }
        } else {
            for (Membership m : r.user.memberships) {
                Club c = store.club(m.clubId);
                if ("manager".equals(m.role) || "coach".equals(m.role)) {
                    hosts.add(obj("section", "Clubs", "title", c.name, "sub_title", c.organizationName,
                            "url", r.base() + "/web/events/new/club/" + c.id));
                }
            }
            hosts.add(obj("section", "Private", "title", r.user.fullName(), "sub_title", "Private activity",
                    "url", r.base() + "/web/events/new/user/" + r.user.id));
        }
        r.json(200, obj("hosts", hosts));
    }

    /** Offers of the user's clubs that are valid today. */
    boolean offerVisible(User u, Offer o) {
        return store.membership(u, o.clubId) != null && o.validFrom <= 0 && o.validTill >= 0;
    }

    private void useOffer(Request r) throws IOException {
        Offer o = store.offers.stream().filter(x -> x.id == r.id(1)).findFirst().orElse(null);
        if (o == null || !offerVisible(r.user, o)) {
            r.error(404, "Offer not found");
            return;
        }
        String ref = r.field("ref_number");
        String membershipId = r.field("membership_id");
        Membership m = store.membership(r.user, o.clubId);
        if (blank(ref)) {
            r.error(422, "Reference number is missing");
        } else if (membershipId != null && !membershipId.equals(String.valueOf(m.id))) {
            r.error(422, "The membership does not belong to this offer's club");
        } else if (store.offerUses.stream().anyMatch(x -> x.offerId == o.id && x.userId == r.user.id)) {
            r.error(422, "You have already used this offer");
        } else {
            OfferUse use = new OfferUse();
            use.offerId = o.id;
            use.userId = r.user.id;
            use.refNumber = ref.trim();
            use.membershipId = String.valueOf(m.id);
            use.usedAt = Store.now();
            store.offerUses.add(use);
            r.json(200, store.offerJson(r.base(), r.user, o));
        }
    }

    private void notifications(Request r) throws IOException {
        r.json(200, obj("notifications", store.notifications.stream().filter(n -> n.userId == r.user.id)
                .sorted(Comparator.comparing((Notification n) -> n.createdAt).thenComparing(n -> n.id).reversed())
                .map(store::notificationJson).collect(Collectors.toList())));
    }

    private void classifications(Request r) throws IOException {
        if (visibleEvent(r) == null) {
            return;
        }
        r.json(200, obj("classifications", store.classifications.stream().filter(c -> c.eventId == r.id(1))
                .map(c -> obj("group", c.group, "type", c.type, "stage", c.stage, "klass", c.klass, "empty",
                        store.results.stream().noneMatch(x -> x.eventId == c.eventId && Store.same(x.group, c.group)
                                && Store.same(x.type, c.type) && Store.same(x.stage, c.stage)
                                && Store.same(x.klass, c.klass)))).collect(Collectors.toList())));
    }

    /** Filtered by the classification's group/type/stage/klass (those sent), or one shooter's. */
    private void results(Request r) throws IOException {
        if (visibleEvent(r) == null) {
            return;
        }
        List<Result> list = store.results.stream().filter(x -> x.eventId == r.id(1)
                && (r.q("shooter_id") == null || String.valueOf(x.shooterId).equals(r.q("shooter_id")))
                && (r.q("group") == null || r.q("group").equals(x.group))
                && (r.q("type") == null || r.q("type").equals(x.type))
                && (r.q("stage") == null || r.q("stage").equals(x.stage))
                && (r.q("klass") == null || r.q("klass").equals(x.klass))).collect(Collectors.toList());
        r.json(200, obj("results", store.resultsJson(r.base(), list, false)));
    }

    /** Shooters with results in the event whose name contains the pattern, ignoring case. */
    private void shooters(Request r) throws IOException {
        if (visibleEvent(r) == null) {
            return;
        }
        String pattern = r.q("pattern") == null ? "" : r.q("pattern").trim().toLowerCase(Locale.ROOT);
        r.json(200, obj("users", store.results.stream().filter(x -> x.eventId == r.id(1))
                .map(x -> x.shooterId).distinct().map(store::shooter)
                .filter(s -> (s.firstName + " " + s.lastName).toLowerCase(Locale.ROOT).contains(pattern))
                .map(s -> obj("id", s.id, "first_name", s.firstName, "last_name", s.lastName, "club_name", s.clubName))
                .collect(Collectors.toList())));
    }

    private void liveClassifications(Request r) throws IOException {
        if (visibleEvent(r) == null) {
            return;
        }
        r.json(200, obj("classifications", store.liveClassifications.stream().filter(c -> c.eventId == r.id(1))
                .map(c -> obj("type", c.type, "empty", store.liveResults.stream()
                        .noneMatch(x -> x.eventId == c.eventId && c.type.equals(x.type)))).collect(Collectors.toList())));
    }
}
