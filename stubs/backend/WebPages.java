// Stands in for the app's backend server, the weather forecast service and the place search:
// the parts of the replacement that are not the JSON API. These are the web event pages that the
// app opens in a WebView (new, edit, the form posts, the delete link), the live result target
// pages, the forecast XML, the place search XML and the images.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.SplittableRandom;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import backend.BackendServer.Request;
import backend.Store.Category;
import backend.Store.Event;
import backend.Store.Place;
import backend.Store.Result;
import backend.Store.Series;
import backend.Store.User;

import static backend.Store.blank;

class WebPages {
    private static final DateTimeFormatter YR = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

    private final BackendServer backend;
    private final Store store;

    WebPages(BackendServer backend) {
        this.backend = backend;
        this.store = backend.store;
    }

    /**
     * URL forms (relative to the API base; the app appends "?auth_token=..." to the first two):
     * GET /web/events/new/{club|user}/{id}[/parent/{parentId}] (new form), GET /web/events/{id}/edit
     * (edit form), POST /web/events (create), POST /web/events/{id} (edit), GET or DELETE
     * /web/events/{id}?auth_token=... (delete link).
     */
    void addRoutes() {
        backend.route("GET", "/web/events/new/(club|user)/(\\d+)(?:/parent/(\\d+))?", false, this::newForm);
        backend.route("POST", "/web/events", false, this::create);
        backend.route("GET", "/web/events/(\\d+)/edit", false, this::editForm);
        backend.route("POST", "/web/events/(\\d+)", false, this::edit);
        backend.route("GET|DELETE", "/web/events/(\\d+)", false, this::delete);
        backend.route("GET", "/dfs/events/(\\d+)/live_results/(\\d+)/target", false, this::targetPage);
        backend.route("GET", "/weatherapi/locationforecast/1.9", false, this::forecast);
        backend.route("GET", "/maps/api/place/textsearch/xml", false, this::places);
        backend.route("GET", "/images/([^/]+)", false, r -> {
            Object[] upload = store.images.get(r.path.group(1));
            if (upload != null) {
                r.send(200, (String) upload[0], (byte[]) upload[1]);
            } else {
                r.send(200, "image/png", png(r.path.group(1)));
            }
        });
        backend.route("GET", Store.DEFAULT_USER_IMAGE.replace(".", "\\."), false,
                r -> r.send(200, "image/png", png("default user")));
    }

    // Web event pages

    private User webUser(Request r) throws IOException {
        User u = store.userByToken(r.field("auth_token"));
        if (u == null) {
            page(r, 401, "Not signed in", "<p>Sign in to the app first.</p>");
        }
        return u;
    }

    /** Checks the host of a new activity; answers 403 and gives false when the user may not. */
    private boolean mayCreate(Request r, User u, String hostType, int hostId, Integer parentId) throws IOException {
        Event parent = parentId != null ? store.event(parentId) : null;
        Store.Membership m = store.membership(u, hostId);
        boolean allowed = "user".equals(hostType) ? hostId == u.id : m != null
                && store.club(hostId) != null && ("manager".equals(m.role) || "coach".equals(m.role));
        if (parentId != null) {
            allowed = allowed && parent != null && parent.parentId == 0 && store.canEdit(u, parent);
        }
        if (!allowed) {
            page(r, 403, "Not allowed", "<p>You may not create activities for this host.</p>");
        }
        return allowed;
    }

    private void newForm(Request r) throws IOException {
        User u = webUser(r);
        Integer parentId = r.path.group(3) != null ? Integer.valueOf(r.path.group(3)) : null;
        if (u != null && mayCreate(r, u, r.path.group(1), r.id(2), parentId)) {
            String hidden = hidden("auth_token", r.q("auth_token")) + hidden("host_type", r.path.group(1))
                    + hidden("host_id", r.path.group(2)) + (parentId != null ? hidden("parent_event_id", "" + parentId) : "");
            page(r, 200, parentId != null ? "New sub-activity" : "New activity",
                    form("/web/events", hidden, null, null));
        }
    }

    private void create(Request r) throws IOException {
        User u = webUser(r);
        String parent = r.field("parent_event_id");
        Integer parentId = blank(parent) ? null : Integer.valueOf(parent);
        String hostType = r.field("host_type");
        int hostId = blank(r.field("host_id")) ? 0 : Integer.parseInt(r.field("host_id"));
        if (u == null || !mayCreate(r, u, hostType, hostId, parentId)) {
            return;
        }
        Event e = new Event();
        e.clubId = "club".equals(hostType) ? hostId : 0;
        e.isPrivate = "user".equals(hostType);
        e.creatorId = u.id;
        e.parentId = parentId != null ? parentId : 0;
        e.commentsEnabled = true;
        e.updatedAt = Store.now();
        String problem = applyForm(r, e);
        if (problem != null) {
            String hidden = hidden("auth_token", r.field("auth_token")) + hidden("host_type", hostType)
                    + hidden("host_id", "" + hostId) + (parentId != null ? hidden("parent_event_id", parent) : "");
            page(r, 422, "New activity", "<p class=\"error\">" + esc(problem) + "</p>" + form("/web/events", hidden, e, r));
            return;
        }
        e.id = store.newId();
        e.recurrent = parentId != null && store.event(parentId).recurrent;
        e.regStartAt = Store.now();
        e.regEndAt = e.startAt;
        e.followers.add(u.id);
        store.events.add(e);
        if (parentId != null) {
            Store.touch(store.event(parentId));
        }
        page(r, 201, "Activity created", "<p>The activity was created.</p>"
                + "<pre id=\"result\">{\"id\":" + e.id + ",\"status\":\"created\"}</pre>");
    }

    /** The event of the path if the user may edit it; otherwise answers and gives null. */
    private Event editable(Request r, User u) throws IOException {
        Event e = u == null ? null : store.event(r.id(1));
        if (u != null && (e == null || !store.canSee(u, e))) {
            page(r, 404, "Not found", "<p>No such activity.</p>");
            return null;
        }
        if (e != null && !store.canEdit(u, e)) {
            page(r, 403, "Not allowed", "<p>You may not change this activity.</p>");
            return null;
        }
        return e;
    }

    private void editForm(Request r) throws IOException {
        Event e = editable(r, webUser(r));
        if (e != null) {
            String token = r.q("auth_token");
            page(r, 200, "Edit activity", form("/web/events/" + e.id, hidden("auth_token", token), e, null)
                    + "<p><a id=\"delete\" href=\"/web/events/" + e.id + "?auth_token=" + esc(token)
                    + "\">Delete activity</a></p>");
        }
    }

    private void edit(Request r) throws IOException {
        User u = webUser(r);
        Event e = editable(r, u);
        if (e == null) {
            return;
        }
        Event changed = BackendServer.GSON.fromJson(BackendServer.GSON.toJson(e), Event.class);
        String problem = applyForm(r, changed);
        if (problem != null) {
            page(r, 422, "Edit activity", "<p class=\"error\">" + esc(problem) + "</p>"
                    + form("/web/events/" + e.id, hidden("auth_token", r.field("auth_token")), changed, r));
            return;
        }
        e.name = changed.name;
        e.info = changed.info;
        e.startAt = changed.startAt;
        e.endAt = changed.endAt;
        e.locationName = changed.locationName;
        e.address = changed.address;
        e.lat = changed.lat;
        e.lng = changed.lng;
        e.categoryId = changed.categoryId;
        Store.touch(e);
        backend.notifyFollowers(e, u.id, "The activity was changed by " + u.fullName());
        page(r, 200, "Activity saved", "<p>The activity was saved.</p>"
                + "<pre id=\"result\">{\"id\":" + e.id + ",\"status\":\"updated\"}</pre>");
    }

    private void delete(Request r) throws IOException {
        Event e = editable(r, webUser(r));
        if (e != null) {
            backend.deleteEvent(e);
            page(r, 200, "Activity deleted", "<p>The activity was deleted.</p>");
        }
    }

    /** Reads the form into the event; gives the problem, or null when all is well. */
    private String applyForm(Request r, Event e) {
        String name = r.field("name");
        if (blank(name)) {
            return "Name can't be blank";
        }
        e.name = name.trim();
        e.info = r.field("info") != null ? r.field("info").trim() : e.info;
        LocalDateTime start = parseTime(r.field("start_at"));
        if (start == null) {
            return "Start must be given as yyyy-MM-dd HH:mm";
        }
        LocalDateTime end = blank(r.field("end_at")) ? start.plusHours(2) : parseTime(r.field("end_at"));
        if (end == null || end.isBefore(start)) {
            return "End must be given as yyyy-MM-dd HH:mm, not before the start";
        }
        e.startAt = start;
        e.endAt = end;
        Category category = blank(r.field("category_id")) ? null
                : store.category(Integer.parseInt(r.field("category_id").trim()));
        if (category == null) {
            return "Choose a category";
        }
        e.categoryId = category.id;
        String placeName = r.field("place");
        if (!blank(placeName)) {
            Place place = store.places.stream()
                    .filter(p -> p.name.toLowerCase(Locale.ROOT).contains(placeName.trim().toLowerCase(Locale.ROOT)))
                    .findFirst().orElse(null);
            e.locationName = place != null ? place.name : placeName.trim();
            e.address = place != null ? place.address : null;
            e.lat = place != null ? place.lat : null;
            e.lng = place != null ? place.lng : null;
        }
        return null;
    }

    private static LocalDateTime parseTime(String value) {
        try {
            return LocalDateTime.parse(value.trim().replace('T', ' '), Store.MINUTES);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The activity form; values from the event, or as sent (again, after a problem). */
    private String form(String action, String hidden, Event e, Request sent) {
        StringBuilder options = new StringBuilder();
        String chosen = sent != null ? sent.field("category_id") : e != null ? "" + e.categoryId : "";
        for (Category c : store.categories) {
            options.append("<option value=\"").append(c.id).append('"')
                    .append(String.valueOf(c.id).equals(chosen) ? " selected" : "").append('>')
                    .append(esc(c.name)).append("</option>");
        }
        return "<form method=\"post\" action=\"" + action + "\">" + hidden
                + field("Name", "name", sent != null ? sent.field("name") : e != null ? e.name : null)
                + "<p><label>Description<br><textarea name=\"info\">"
                + esc(sent != null ? sent.field("info") : e != null ? e.info : null) + "</textarea></label></p>"
                + field("Start (yyyy-MM-dd HH:mm)", "start_at", sent != null ? sent.field("start_at")
                        : e != null && e.startAt != null ? e.startAt.format(Store.MINUTES) : null)
                + field("End (yyyy-MM-dd HH:mm)", "end_at", sent != null ? sent.field("end_at")
                        : e != null && e.endAt != null ? e.endAt.format(Store.MINUTES) : null)
                + field("Place", "place", sent != null ? sent.field("place") : e != null ? e.locationName : null)
                + "<p><label>Category<br><select name=\"category_id\">" + options + "</select></label></p>"
                + "<p><button type=\"submit\">Save</button></p></form>";
    }

    private static String field(String label, String name, String value) {
        return "<p><label>" + label + "<br><input name=\"" + name + "\" value=\"" + esc(value) + "\"></label></p>";
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(value) + "\">";
    }

    private static void page(Request r, int status, String title, String body) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
        r.send(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /** The live result's target page (Result.target_url). */
    private void targetPage(Request r) throws IOException {
        Result result = store.liveResults.stream()
                .filter(x -> x.id == r.id(2) && x.eventId == r.id(1)).findFirst().orElse(null);
        if (result == null) {
            page(r, 404, "Not found", "<p>No such live result.</p>");
            return;
        }
        Store.Shooter s = store.shooter(result.shooterId);
        StringBuilder rows = new StringBuilder();
        for (Series series : result.series) {
            rows.append("<tr><td>").append(esc(series.name)).append("</td><td>").append(esc(series.sum))
                    .append("</td><td>").append(esc(series.it)).append("</td></tr>");
        }
        page(r, 200, s.firstName + " " + s.lastName, "<p>" + esc(s.clubName) + ", " + esc(result.type)
                + ", target " + esc(result.targetno) + "</p><table><tr><th>Series</th><th>Sum</th><th>Inner tens</th></tr>"
                + rows + "</table>");
    }

    // Place search

    private void places(Request r) throws IOException {
        // Unlike the public text search, which requires an API key and searches worldwide, this
        // stub reads no key and matches the query only as a case-insensitive substring of the
        // store's place names, in store order.
        String query = r.q("query");
        StringBuilder found = new StringBuilder();
        if (!blank(query)) {
            for (Place p : store.places) {
                if (p.name.toLowerCase(Locale.ROOT).contains(query.trim().toLowerCase(Locale.ROOT))) {
                    // Each result here holds only the name, formatted address and location, fewer
                    // elements than a real text search result carries.
                    found.append("<result><name>").append(esc(p.name)).append("</name><formatted_address>")
                            .append(esc(p.address)).append("</formatted_address><geometry><location><lat>")
                            .append(p.lat).append("</lat><lng>").append(p.lng)
                            .append("</lng></location></geometry></result>");
                }
            }
        }
        String status = blank(query) ? "INVALID_REQUEST" : found.length() == 0 ? "ZERO_RESULTS" : "OK";
        xml(r, "<PlaceSearchResponse><status>" + status + "</status>" + found + "</PlaceSearchResponse>");
    }

    private static void xml(Request r, String body) throws IOException {
        r.send(200, "application/xml; charset=utf-8",
                ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8));
    }

    // Forecast

    /**
     * A forecast computed from the position and the time: hourly points for 48 hours, then
     * every six hours for nine days. Each point is followed by the periods starting there (one
     * hour, and six hours from 00, 06, 12 and 18 UTC) that carry the symbol and precipitation.
     */
    private void forecast(Request r) throws IOException {
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(r.q("lat"));
            lon = Double.parseDouble(r.q("lon"));
        } catch (RuntimeException e) {
            r.send(400, "text/plain; charset=utf-8", "lat and lon are required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Unlike the real location forecast service, whose values come from weather models, every
        // number here comes from random generators seeded by the latitude, longitude and UTC hour,
        // so the same request within the same hour gives the same document.
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS);
        StringBuilder sb = new StringBuilder("<weatherdata created=\"" + now.format(YR) + "\"><product class=\"pointData\">");
        String location = String.format(Locale.ROOT, "<location altitude=\"0\" latitude=\"%.4f\" longitude=\"%.4f\">", lat, lon);
        for (ZonedDateTime t = now; t.isBefore(now.plusDays(9)); ) {
            boolean hourly = t.isBefore(now.plusHours(48));
            double temperature = temperature(lat, lon, t);
            SplittableRandom block = random(lat, lon, t.withHour(t.getHour() / 6 * 6), 1);
            SplittableRandom point = random(lat, lon, t, 1);
            double windSpeed = Math.round((block.nextDouble() * 9 + point.nextDouble()) * 10) / 10.0;
            double windDeg = Math.round((block.nextDouble() * 330 + point.nextDouble() * 30) * 10) / 10.0;
            double cloud = cloud(lat, lon, t);
            sb.append("<time datatype=\"forecast\" from=\"").append(t.format(YR)).append("\" to=\"").append(t.format(YR))
                    .append("\">").append(location)
                    .append(String.format(Locale.ROOT, "<temperature id=\"TTT\" unit=\"celsius\" value=\"%.1f\"/>", temperature))
                    .append(String.format(Locale.ROOT, "<windDirection id=\"dd\" deg=\"%.1f\" name=\"%s\"/>", windDeg,
                            new String[]{"N", "NE", "E", "SE", "S", "SW", "W", "NW"}[(int) Math.round(windDeg / 45) % 8]))
                    .append(String.format(Locale.ROOT, "<windSpeed id=\"ff\" mps=\"%.1f\" name=\"%s\"/>", windSpeed,
                            windSpeed < 0.3 ? "Stille" : windSpeed < 1.6 ? "Flau vind" : windSpeed < 3.4 ? "Svak vind"
                                    : windSpeed < 5.5 ? "Lett bris" : windSpeed < 8 ? "Laber bris" : "Frisk bris"))
                    .append(String.format(Locale.ROOT, "<humidity value=\"%.1f\" unit=\"percent\"/>", 55 + cloud * 40))
                    .append(String.format(Locale.ROOT, "<pressure id=\"pr\" unit=\"hPa\" value=\"%.1f\"/>",
                            1030 - cloud * 35 + point.nextDouble()))
                    .append("</location></time>");
            if (hourly) {
                period(sb, location, lat, lon, t, 1);
            }
            if (t.getHour() % 6 == 0) {
                period(sb, location, lat, lon, t, 6);
            }
            t = hourly ? t.plusHours(1) : t.plusHours(6 - t.getHour() % 6);
        }
        xml(r, sb.append("</product></weatherdata>").toString());
    }

    private static void period(StringBuilder sb, String location, double lat, double lon, ZonedDateTime from, int hours) {
        double cloud = cloud(lat, lon, from);
        double precipitation = cloud > 0.65 ? Math.round((cloud - 0.65) * 12 * hours) / 10.0 : 0;
        double temperature = temperature(lat, lon, from);
        int symbol = cloud < 0.2 ? 1 : cloud < 0.4 ? 2 : cloud < 0.55 ? 3 : precipitation == 0 ? 4
                : temperature <= 0 ? 13 : temperature <= 2 ? 12 : precipitation > 1 ? 10 : 9;
        sb.append("<time datatype=\"forecast\" from=\"").append(from.format(YR)).append("\" to=\"")
                .append(from.plusHours(hours).format(YR)).append("\">").append(location)
                .append(String.format(Locale.ROOT, "<precipitation unit=\"mm\" value=\"%.1f\"/>", precipitation))
                .append("<symbol id=\"s").append(symbol).append("\" number=\"").append(symbol).append("\"/>")
                .append("</location></time>");
    }

    /** Colder to the poles and in winter, warmest in the afternoon (local solar time). */
    private static double temperature(double lat, double lon, ZonedDateTime t) {
        double season = -Math.cos(2 * Math.PI * (t.getDayOfYear() - 15) / 365.0) * Math.signum(lat == 0 ? 1 : lat);
        double solarHour = t.getHour() + lon / 15;
        double daily = Math.sin(2 * Math.PI * (solarHour - 9) / 24);
        double value = 27 - 0.4 * Math.abs(lat) + 0.2 * Math.abs(lat) * season + 3 * daily
                + (random(lat, lon, t, 2).nextDouble() - 0.5) * 2;
        return Math.round(value * 10) / 10.0;
    }

    /** Cloud cover 0..1, the same through each six-hour block. */
    private static double cloud(double lat, double lon, ZonedDateTime t) {
        return random(lat, lon, t.withHour(t.getHour() / 6 * 6), 3).nextDouble();
    }

    /** Numbers that depend only on the position, the hour and what they are for. */
    private static SplittableRandom random(double lat, double lon, ZonedDateTime t, int kind) {
        return new SplittableRandom(Math.round(lat * 100) * 31_000_003L + Math.round(lon * 100) * 1_000_003L
                + t.toEpochSecond() / 3600 * 7 + kind);
    }

    // Images

    /** A small PNG (48 x 48, stripes in a colour made from the name). */
    static byte[] png(String name) throws IOException {
        int hash = name.hashCode();
        int[] rgb = {80 + (hash & 0x7f), 80 + ((hash >> 8) & 0x7f), 80 + ((hash >> 16) & 0x7f)};
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < 48; y++) {
                deflate.write(0);
                for (int x = 0; x < 48; x++) {
                    for (int c : rgb) {
                        deflate.write((x + y) / 8 % 2 == 0 ? c : c / 2);
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(48);
        h.writeInt(48);
        h.write(new byte[]{8, 2, 0, 0, 0});
        chunk(data, "IHDR", header.toByteArray());
        chunk(data, "IDAT", raw.toByteArray());
        chunk(data, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(body);
        out.writeInt(body.length);
        out.write(typeBytes);
        out.write(body);
        out.writeInt((int) crc.getValue());
    }
}
