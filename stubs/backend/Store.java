// Stands in for the app's backend server (with the weather forecast service and the place search
// beside it): the in-memory state that the replacement works on. It starts from seed.json; every
// call that the app makes reads or changes this state. Times in the seed are offsets from today
// ("+6 10:00" = six days ahead at 10:00, Norwegian time), so the lists stay current.
package backend;

import com.google.gson.annotations.SerializedName;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Store {
    static final ZoneId ZONE = ZoneId.of("Europe/Oslo");
    /** The app reads event, comment and notification times as "yyyy-MM-dd HH:mm" (DateUtil). */
    static final DateTimeFormatter MINUTES = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    static final String DEFAULT_USER_IMAGE = "/assets/defaults/thumb_default_user_image.png";

    static class Place { String name, address; double lat, lng; }
    static class Club { int id; String name; String organizationName; List<String> roles = new ArrayList<>(); }
    static class Category { int id; String name; }
    static class Membership { int id; int clubId; String role; }

    static class User {
        int id;
        String email, password, firstName, lastName, mobileNumber, image, androidRegId;
        /** dd-MM-yyyy, the form the app's profile screens parse. */
        String birthday;
        boolean confirmed;
        List<Membership> memberships = new ArrayList<>();
        int confirmationsSent, passwordResets;

        String fullName() {
            return ((firstName == null ? "" : firstName + " ") + (lastName == null ? "" : lastName)).trim();
        }
    }

    static class Contact { String name, title, phone, email; }
    static class Link { String label, url; }

    static class Event {
        /** clubId is the host club; 0 for a private activity that its creator hosts. */
        int id, clubId, creatorId, categoryId, parentId;
        @SerializedName("private")
        boolean isPrivate;
        boolean recurrent, commentsEnabled;
        String name, info, program, locationName, address, image;
        Double lat;
        @SerializedName("long")
        Double lng;
        /** Seed times, resolved into the LocalDateTime fields below. */
        String start, end, registrationStart, registrationEnd;
        List<Contact> contacts = new ArrayList<>();
        List<Link> links = new ArrayList<>();
        Set<Integer> followers = new LinkedHashSet<>(), participants = new LinkedHashSet<>();
        transient Set<Integer> viewers = new LinkedHashSet<>();
        transient LocalDateTime startAt, endAt, regStartAt, regEndAt, updatedAt;
    }

    static class Comment {
        int id, eventId, userId;
        String content, at;
        transient LocalDateTime createdAt;
    }

    static class PartnerUnit {
        String name, address, lat;
        @SerializedName("long")
        String lng;
    }

    static class Offer {
        int id, clubId;
        String title, info, kickback, partnerName, image;
        /** Days from today. */
        int validFrom, validTill;
        List<PartnerUnit> partnerUnits = new ArrayList<>();
    }

    static class OfferUse { int offerId, userId; String refNumber, membershipId; LocalDateTime usedAt; }

    static class Notification {
        int id, userId, resourceId;
        String title, message, resourceType, at;
        boolean read;
        transient LocalDateTime createdAt;
        transient ZonedDateTime readAt;
    }

    static class Shooter { int id; String firstName, lastName, clubName; }
    static class Classification { int eventId; String group, type, stage, klass; }
    static class Series { String name, sum, it; }

    /** A result or, in liveResults, a live result (those carry only the type). */
    static class Result {
        int id, eventId, shooterId;
        String group, type, stage, klass, cl, title, medal, eo, targetno, cup, gift;
        List<String> categories = new ArrayList<>();
        List<Series> series = new ArrayList<>();
    }

    static class LiveClassification { int eventId; String type; }

    // Seed content (Gson fills these from seed.json).
    List<Place> places = new ArrayList<>();
    List<Club> clubs = new ArrayList<>();
    List<Category> categories = new ArrayList<>();
    List<User> users = new ArrayList<>();
    List<Event> events = new ArrayList<>();
    List<Comment> comments = new ArrayList<>();
    List<Offer> offers = new ArrayList<>();
    List<Notification> notifications = new ArrayList<>();
    List<Shooter> shooters = new ArrayList<>();
    List<Classification> classifications = new ArrayList<>();
    List<Result> results = new ArrayList<>();
    List<LiveClassification> liveClassifications = new ArrayList<>();
    List<Result> liveResults = new ArrayList<>();

    // State made at run time.
    transient Map<String, Integer> tokens = new HashMap<>();
    transient List<OfferUse> offerUses = new ArrayList<>();
    /** Uploaded images by name: content type and bytes. */
    transient Map<String, Object[]> images = new HashMap<>();
    transient int lastId = 1000;

    /** Turns the seed's relative times into dates, once after loading. */
    void resolveSeedTimes() {
        for (Event e : events) {
            e.startAt = at(e.start);
            e.endAt = e.end != null ? at(e.end) : e.startAt.plusHours(2);
            e.regStartAt = at(e.registrationStart);
            e.regEndAt = at(e.registrationEnd);
            e.updatedAt = now().minusDays(2);
        }
        for (Comment c : comments) {
            c.createdAt = at(c.at);
        }
        for (Notification n : notifications) {
            n.createdAt = at(n.at);
            n.readAt = n.read ? n.createdAt.plusHours(1).atZone(ZONE) : null;
        }
    }

    static LocalDateTime now() {
        return LocalDateTime.now(ZONE).truncatedTo(ChronoUnit.MINUTES);
    }

    /** "+6 10:00" -> six days from today at 10:00; null stays null. */
    static LocalDateTime at(String offset) {
        if (offset == null) {
            return null;
        }
        String[] parts = offset.trim().split("\\s+");
        LocalDate day = LocalDate.now(ZONE).plusDays(Integer.parseInt(parts[0].replace("+", "")));
        return day.atTime(parts.length > 1 ? LocalTime.parse(parts[1]) : LocalTime.NOON);
    }

    int newId() {
        return ++lastId;
    }

    /**
     * Marks an event changed. The app compares updated_at at minute precision, so each change
     * moves it on by at least one minute.
     */
    static void touch(Event e) {
        LocalDateTime next = now();
        e.updatedAt = next.isAfter(e.updatedAt) ? next : e.updatedAt.plusMinutes(1);
    }

    // Look-ups

    User user(int id) {
        return users.stream().filter(u -> u.id == id).findFirst().orElse(null);
    }

    User userByToken(String token) {
        Integer id = token == null ? null : tokens.get(token);
        return id == null ? null : user(id);
    }

    User userByEmail(String email) {
        return users.stream().filter(u -> u.email != null && u.email.equalsIgnoreCase(email.trim()))
                .findFirst().orElse(null);
    }

    Club club(int id) {
        return clubs.stream().filter(c -> c.id == id).findFirst().orElse(null);
    }

    Category category(int id) {
        return categories.stream().filter(c -> c.id == id).findFirst().orElse(null);
    }

    Event event(int id) {
        return events.stream().filter(e -> e.id == id).findFirst().orElse(null);
    }

    Shooter shooter(int id) {
        return shooters.stream().filter(s -> s.id == id).findFirst().orElse(null);
    }

    Membership membership(User u, int clubId) {
        return u.memberships.stream().filter(m -> m.clubId == clubId).findFirst().orElse(null);
    }

    /** The creator, and managers and coaches of the host club, may edit and delete an event. */
    boolean canEdit(User u, Event e) {
        Membership m = membership(u, e.clubId);
        return e.creatorId == u.id || (e.clubId != 0 && m != null
                && ("manager".equals(m.role) || "coach".equals(m.role)));
    }

    /** Private events show only to their creator, host club members, followers and participants. */
    boolean canSee(User u, Event e) {
        return !e.isPrivate || e.creatorId == u.id || membership(u, e.clubId) != null
                || e.followers.contains(u.id) || e.participants.contains(u.id);
    }

    List<Event> subEvents(Event parent) {
        List<Event> list = new ArrayList<>();
        for (Event e : events) {
            if (e.parentId == parent.id) {
                list.add(e);
            }
        }
        return list;
    }

    boolean isPast(Event e) {
        return e.endAt.isBefore(now());
    }

    boolean registrationActive(Event e) {
        LocalDateTime now = now();
        return e.regStartAt != null && !now.isBefore(e.regStartAt)
                && (e.regEndAt == null || now.isBefore(e.regEndAt)) && !isPast(e);
    }

    static void sortByStart(List<Event> list, boolean newestFirst) {
        Comparator<Event> byStart = Comparator.comparing(e -> e.startAt);
        list.sort(newestFirst ? byStart.reversed() : byStart);
    }

    // JSON views (maps that Gson writes; null values are left out)

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static String imageUrl(String base, String name) {
        return base + "/images/" + name + (name.contains(".") ? "" : ".png");
    }

    Map<String, Object> profileJson(String base, User u, String token) {
        List<Object> memberships = new ArrayList<>();
        for (Membership m : u.memberships) {
            Club c = club(m.clubId);
            memberships.add(obj("id", m.id, "resource_id", m.clubId, "resource_type", "Club",
                    "resource_name", c.name, "organization_name", c.organizationName, "role", m.role,
                    "current_role", m.role, "available_roles", c.roles));
        }
        // complete once it holds what the complete-profile screen asks for
        boolean completionRequired = blank(u.firstName) || blank(u.lastName) || blank(u.mobileNumber)
                || blank(u.birthday);
        return obj("id", u.id, "first_name", u.firstName, "last_name", u.lastName, "email", u.email,
                "mobile_number", u.mobileNumber, "birthday", u.birthday,
                "image_url", userImageUrl(base, u),
                "auth_token", token, "confirmed", u.confirmed, "completion_required", completionRequired,
                "memberships", memberships);
    }

    String userImageUrl(String base, User u) {
        return u.image != null ? imageUrl(base, u.image) : base + DEFAULT_USER_IMAGE;
    }

    String hostName(Event e) {
        if (e.clubId != 0) {
            return club(e.clubId).name;
        }
        User creator = user(e.creatorId);
        return creator != null ? creator.fullName() : "";
    }

    Map<String, Object> eventJson(String base, User u, Event e) {
        boolean editable = canEdit(u, e);
        List<String> actions = new ArrayList<>();
        if (editable) {
            actions.add("edit");
            actions.add("delete");
            if (e.parentId == 0) {
                actions.add("create_sub_event");
            }
        }
        List<Integer> subIds = new ArrayList<>();
        for (Event sub : subEvents(e)) {
            if (canSee(u, sub)) {
                subIds.add(sub.id);
            }
        }
        List<String> resultKinds = new ArrayList<>();
        if (classifications.stream().anyMatch(c -> c.eventId == e.id)) {
            resultKinds.add("results");
        }
        if (liveClassifications.stream().anyMatch(c -> c.eventId == e.id)) {
            resultKinds.add("live_results");
        }
        String image = imageUrl(base, e.image != null ? e.image : "event-" + e.id);
        return obj("id", e.id, "name", e.name, "host", hostName(e), "category_name", category(e.categoryId).name,
                "image_url", image, "thumb_url", image,
                "start_at", e.startAt.format(MINUTES), "end_at", e.endAt.format(MINUTES),
                "updated_at", e.updatedAt.format(MINUTES),
                "following", e.followers.contains(u.id), "participation", e.participants.contains(u.id),
                "viewed", e.viewers.contains(u.id), "comments_enabled", e.commentsEnabled,
                "parent_event_id", e.parentId == 0 ? null : e.parentId,
                "edit_url", editable ? base + "/web/events/" + e.id + "/edit" : null,
                "new_related_activity_url", editable && e.parentId == 0 ? base + newEventPath(e) : null,
                "actions", actions, "sub_event_ids", subIds,
                "info", e.info, "program", e.program,
                "registration_start_at", e.regStartAt != null ? e.regStartAt.format(MINUTES) : null,
                "registration_end_at", e.regEndAt != null ? e.regEndAt.format(MINUTES) : null,
                "registration_enabled", e.regStartAt != null, "registration_active", registrationActive(e),
                "lat", e.lat != null ? String.valueOf(e.lat) : null,
                "long", e.lng != null ? String.valueOf(e.lng) : null,
                "location_name", e.locationName, "address", e.address,
                "links", e.links, "contacts", e.contacts, "results", resultKinds, "recurrent", e.recurrent);
    }

    /** The web form that creates a sub-event of parent, under the parent's host. */
    static String newEventPath(Event parent) {
        String host = parent.clubId != 0 ? "club/" + parent.clubId : "user/" + parent.creatorId;
        return "/web/events/new/" + host + "/parent/" + parent.id;
    }

    Map<String, Object> commentJson(String base, User viewer, Comment c) {
        User author = user(c.userId);
        Event e = event(c.eventId);
        return obj("id", c.id, "content", c.content, "author_name", author.fullName(),
                "event_owner", e != null && canEdit(author, e), "comment_owner", author.id == viewer.id,
                "author_image_url", userImageUrl(base, author),
                "created_at", c.createdAt.format(MINUTES));
    }

    Map<String, Object> offerJson(String base, User u, Offer o) {
        Membership m = membership(u, o.clubId);
        OfferUse use = offerUses.stream().filter(x -> x.offerId == o.id && x.userId == u.id)
                .findFirst().orElse(null);
        LocalDate today = LocalDate.now(ZONE);
        return obj("id", o.id, "title", o.title, "info", o.info, "kickback", o.kickback,
                "membership_id", m != null ? String.valueOf(m.id) : null, "partner_name", o.partnerName,
                "partner_units", o.partnerUnits, "resource_name", club(o.clubId).name,
                "valid_from", today.plusDays(o.validFrom).toString(),
                "valid_till", today.plusDays(o.validTill).toString(),
                "image_url", imageUrl(base, o.image != null ? o.image : "offer-" + o.id),
                "used_at", use != null ? use.usedAt.format(MINUTES) : null);
    }

    Map<String, Object> notificationJson(Notification n) {
        return obj("id", n.id, "title", n.title, "message", n.message, "resource_type", n.resourceType,
                "resource_id", n.resourceId, "created_at", n.createdAt.format(MINUTES),
                "read_at", n.readAt != null ? n.readAt.format(ISO) : null);
    }

    /**
     * Results in rank order. A result's rank is counted among the results of its own
     * classification (live: of its type): by the last series' sum, then its inner tens.
     */
    List<Object> resultsJson(String base, List<Result> list, boolean live) {
        Map<Result, Integer> ranks = new HashMap<>();
        for (Result r : list) {
            int rank = 1;
            for (Result other : live ? liveResults : results) {
                boolean peer = other.eventId == r.eventId && (live ? same(other.type, r.type)
                        : same(other.group, r.group) && same(other.type, r.type)
                        && same(other.stage, r.stage) && same(other.klass, r.klass));
                if (peer && score(other) > score(r)) {
                    rank++;
                }
            }
            ranks.put(r, rank);
        }
        List<Result> sorted = new ArrayList<>(list);
        sorted.sort(Comparator.comparing(ranks::get));
        List<Object> out = new ArrayList<>();
        for (Result r : sorted) {
            Shooter s = shooter(r.shooterId);
            out.add(obj("id", r.id, "rank", ranks.get(r), "first_name", s.firstName, "last_name", s.lastName,
                    "club_name", s.clubName, "cl", r.cl, "series", r.series, "title", r.title,
                    "medal", r.medal, "eo", r.eo, "targetno", r.targetno,
                    "target_url", live ? base + "/dfs/events/" + r.eventId + "/live_results/" + r.id + "/target" : null,
                    "cup", r.cup, "categories", r.categories, "gift", r.gift));
        }
        return out;
    }

    /** Sum, with the inner tens as the decimals that break ties. */
    static double score(Result r) {
        Series last = r.series.get(r.series.size() - 1);
        return number(last.sum) + number(last.it) / 1000;
    }

    static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    static double number(String s) {
        try {
            return Double.parseDouble(s.replace(',', '.'));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
