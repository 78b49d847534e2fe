// Stand-in for the provider's API server (not part of the app): the actions of its one endpoint
// and the state it keeps in memory. Favourites, recent stations, wish lists, favourite podcasts,
// the plan flag and the Smart TV code belong to a client_id; cloud recordings belong to the
// account given as user/pw (any non-empty pair is accepted).
package apistandin;

import apistandin.Catalogue.Broadcast;
import apistandin.Catalogue.Entry;
import apistandin.Catalogue.Episode;
import apistandin.Catalogue.Podcast;
import apistandin.Catalogue.Station;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Answers each JSON request by switching on its actionName in handle(), which is synchronized and
 * looks up (or creates) the User for the client_id, even an empty one, and the cloud map for a
 * non-empty user/pw pair. Station, programme, wish-list, recording and podcast lists are built in
 * full, filtered by keyword and genre, and then cut by page(), which takes page from 1 and
 * anz_items rows (25 by default), further capped by pageLimit when that is above 0. Wishes,
 * recordings, series groups and added podcasts all take their ids from the single counter nextId,
 * which starts at 1000. A recording's status is worked out from the clock on every read: 0 or 5
 * before it starts, 1 while it runs, 2 or 3 after it ends, and 4 once cancelled. The higher value
 * of each pair means capped, which record() sets when seconds used plus seconds planned plus the
 * new recording's length exceed QUOTA. The podcast list is shared with Catalogue, so it is read
 * and extended only while holding a lock on cat.
 */
final class Actions {

    /** Cloud quota of every account, in seconds (10 hours). */
    static final int QUOTA = 10 * 3600;

    static final class User {
        final LinkedHashSet<Integer> favourites = new LinkedHashSet<>();
        final LinkedList<Integer> recent = new LinkedList<>();
        final Map<Long, Wish> wishes = new LinkedHashMap<>();
        final LinkedHashSet<Integer> podcasts = new LinkedHashSet<>();
        boolean plus;
        String code;
    }

    static final class Wish {
        long id;
        String keyword;
        int genre;
    }

    static final class Rec {
        long id, group;
        Station station;
        LocalDateTime start, end;
        String title, description, broadcastId;
        int genre, parts, part;
        boolean capped, cancelled;
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Map<Long, Rec>> clouds = new HashMap<>();
    private final List<String> reviews = new ArrayList<>();
    private final Random random = new Random();
    private final Catalogue cat;
    private final String base;
    private long nextId = 1000;
    /** Most rows a page holds, 0 for as many as the request asks (ApiServer.limitPage). */
    volatile int pageLimit;

    Actions(Catalogue cat, String base) {
        this.cat = cat;
        this.base = base;
    }

    synchronized User user(String clientId) {
        return users.computeIfAbsent(clientId, k -> new User());
    }

    synchronized JSONObject handle(JSONObject q) throws Exception {
        User u = user(q.optString("client_id"));
        Map<Long, Rec> cloud = q.optString("user").isEmpty() || q.optString("pw").isEmpty() ? null
                : clouds.computeIfAbsent(q.optString("user"), k -> new LinkedHashMap<>());
        String id = q.optString("id");
        Station s = Catalogue.station(num(id));
        String action = q.optString("actionName");
        switch (action) {
            case "getMobileId": {
                String mobileId = UUID.randomUUID().toString();
                user(mobileId);
                return obj("mobileId", mobileId).put("predefinedChannelId", top().get(0).id);
            }
            case "getUserPlanDetails":
                return obj("isPlus", u.plus ? 1 : 0);
            case "getAuthenticationCode":
                u.code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
                return obj("result", 0).put("code", u.code);
            case "getStationDetail":
                return s == null ? obj("result", 1) : station(s, u, true);
            case "getTopsenderMobile":
            case "getSenderMobile":
            case "getFavoriten":
            case "getRecentSender":
            case "getNearestChannels":
                return stations(action, q, u);
            case "addToFavoriten":
                if (s == null)
                    return obj("result", 1);
                u.favourites.add(s.id);
                return obj("result", 0);
            case "removeFromFavoriten":
                for (String one : ids(id))
                    u.favourites.remove(num(one));
                return obj("result", 0);
            case "addToRecentSender":
                if (s == null)
                    return obj("result", 1);
                u.recent.remove((Integer) s.id);
                u.recent.addFirst(s.id);
                while (u.recent.size() > 20)
                    u.recent.removeLast();
                return obj("result", 0);
            case "getListen":
                return lookup(q.optString("liste"));
            case "getProgrammSuche":
            case "getProgrammTippsMobile":
                return programme(action.equals("getProgrammTippsMobile"), q, u, cloud);
            case "getBroadcastDetail": {
                Broadcast b = Catalogue.broadcast(q.optString("broadcastId"));
                return b == null ? obj("result", 1) : obj("broadcast", broadcast(b, cloud));
            }
            case "getWishLists": {
                List<JSONObject> rows = new ArrayList<>();
                for (Wish w : u.wishes.values())
                    rows.add(wish(w));
                return page(q, rows, "wishListList", "wishList");
            }
            case "addToWishList": {
                Wish w = new Wish();
                w.id = nextId++;
                w.keyword = q.optString("stichwort").trim();
                w.genre = num(q.optString("genre_id"));
                u.wishes.put(w.id, w);
                return obj("result", 0).put("id", w.id);
            }
            case "removeFromWishList":
                for (String one : ids(id))
                    u.wishes.remove((long) num(one));
                return obj("result", 0);
            case "getRecordingsList":
            case "getRecordingDetail":
            case "recordBroadcast":
            case "changeRecording":
            case "removeRecording":
                if (cloud != null)
                    return cloud(action, q, cloud);
                // not logged in: the code's "not connected to the Radio-Cloud" status
                return action.equals("getRecordingsList") ? obj("status", 2).put("total", 0)
                        .put("recordingList", obj("recording", new JSONArray())) : obj("status", 2);
            case "getToppodcasts":
            case "getPodcasts":
            case "getFavoritePodcasts":
                return podcasts(action, q, u);
            case "getPodcastDetails": {
                Podcast p = cat.podcast(num(id));
                return p == null ? obj("result", 1) : podcast(p, u, true);
            }
            case "addToFavoritePodcasts": {
                Podcast p = cat.podcast(num(id));
                if (p == null)
                    return obj("result", 1);
                u.podcasts.add(p.id);
                return obj("result", 0);
            }
            case "removeFromFavoritePodcasts":
                for (String one : ids(id))
                    u.podcasts.remove(num(one));
                return obj("result", 0);
            case "addPodcast":
                return obj("result", addPodcast(q.optString("feed_url").trim(), u) ? 0 : 1);
            case "sendTracking":
                return obj("result", 0);
            case "sendReview":
                reviews.add(q.optString("reply_to") + ": " + q.optString("body"));
                return obj("result", 0);
            default:
                return obj("result", 1).put("error", "unknown action " + action);
        }
    }

    // ---------------------------------------------------------------- stations

    private List<Station> top() {
        List<Station> list = new ArrayList<>(Catalogue.STATIONS);
        list.sort(Comparator.comparingInt((Station s) -> -s.pop));
        return list;
    }

    private JSONObject stations(String action, JSONObject q, User u) throws JSONException {
        List<Station> list = new ArrayList<>();
        // nearby: around the centre of the request's region (country code), Germany if unknown
        Entry here = null;
        if (action.equals("getNearestChannels")) {
            here = Catalogue.entry(Catalogue.LANDS, 101);
            for (Entry e : Catalogue.LANDS)
                if (!e.code.isEmpty() && e.code.equalsIgnoreCase(q.optString("region")))
                    here = e;
        }
        final Entry from = here;
        if (action.equals("getFavoriten") || action.equals("getRecentSender")) {
            for (int id : action.equals("getFavoriten") ? u.favourites : u.recent)
                list.add(Catalogue.station(id));
        } else if (from != null) {
            for (Station s : Catalogue.STATIONS)
                if (km(from, s) <= 1500)
                    list.add(s);
            list.sort(Comparator.comparingDouble(s -> km(from, s)));
        } else {
            list = top();
        }
        String keyword = q.optString("stichwort").trim().toLowerCase(Locale.ROOT);
        int genre = num(q.optString("genre")), land = num(q.optString("land"));
        int language = num(q.optString("sprache")), type = num(q.optString("sendertyp"));
        List<JSONObject> rows = new ArrayList<>();
        for (Station s : list) {
            String text = (s.name + " " + s.city + " " + s.special + " " + String.join(" ", Catalogue.genreNames(s.genre))).toLowerCase(Locale.ROOT);
            if (!text.contains(keyword) || !Catalogue.genreMatches(genre, s.genre)
                    || (land != 0 && land != s.country && land != Catalogue.entry(Catalogue.LANDS, s.country).parent)
                    || (language != 0 && language != s.lang) || (type != 0 && type != s.type))
                continue;
            JSONObject row = station(s, u, false);
            if (action.equals("getTopsenderMobile"))
                row.put("position", String.valueOf(top().indexOf(s) + 1));
            if (here != null)
                row.put("position", Math.round(km(here, s)) + " km");
            rows.add(row);
        }
        return page(q, rows, "stationList", "station");
    }

    private static double km(Entry from, Station s) {
        double la1 = Math.toRadians(from.lat), la2 = Math.toRadians(s.lat), dlon = Math.toRadians(s.lon - from.lon);
        return 6371 * Math.acos(Math.min(1, Math.sin(la1) * Math.sin(la2) + Math.cos(la1) * Math.cos(la2) * Math.cos(dlon)));
    }

    private JSONObject station(Station s, User u, boolean detail) throws JSONException {
        JSONObject o = obj("id", s.id).put("name", s.name)
                .put("genre", Catalogue.entry(Catalogue.GENRES, s.genre).name)
                .put("logo", base + "/logo/station/" + s.id + ".png")
                .put("streamURL", base + "/stream/" + s.id)
                .put("streamId", 10000 + s.id)
                .put("homepage", base + "/homepage/" + s.id)
                .put("favorite", u.favourites.contains(s.id) ? "1" : "0")
                .put("description", "<p>" + s.name + " aus " + s.city + ": "
                        + String.join(", ", Catalogue.genreNames(s.genre)) + ".</p>")
                .put("language", Catalogue.entry(Catalogue.LANGUAGES, s.lang).name)
                .put("country", Catalogue.entry(Catalogue.LANDS, s.country).name)
                .put("type", Catalogue.entry(Catalogue.TYPES, s.type).name)
                .put("city", s.city).put("latitude", s.lat).put("longitude", s.lon);
        Broadcast now = detail ? Catalogue.current(s) : null;
        if (now != null)
            o.put("broadcast", broadcast(now, null));
        return o;
    }

    private static JSONObject lookup(String liste) throws JSONException {
        List<Entry> list = liste.equals("genre") ? Catalogue.GENRES : liste.equals("sprache") ? Catalogue.LANGUAGES
                : liste.equals("land") ? Catalogue.LANDS : liste.equals("sendertyp") ? Catalogue.TYPES : List.of();
        JSONArray top = new JSONArray();
        for (Entry e : list) {
            // the app puts its own "all" entry (id 0) in front of every list
            if (e.parent != 0 || e.id == 0)
                continue;
            JSONObject o = obj("id", e.id).put("name", e.name);
            JSONArray sub = new JSONArray();
            for (Entry c : list)
                if (e.id != 0 && c.parent == e.id)
                    sub.put(obj("id", c.id).put("name", c.name));
            if (sub.length() > 0)
                o.put("sub", obj("entry", sub));
            top.put(o);
        }
        return obj("list", obj("entry", top));
    }

    // ---------------------------------------------------------------- programme

    private static boolean matches(Broadcast b, String keyword, int genre) {
        String text = (b.name + " " + b.station.name + " " + b.description).toLowerCase(Locale.ROOT);
        return text.contains(keyword.toLowerCase(Locale.ROOT)) && Catalogue.genreMatches(genre, b.genre);
    }

    private JSONObject programme(boolean tips, JSONObject q, User u, Map<Long, Rec> cloud) throws JSONException {
        LocalDateTime now = LocalDateTime.now();
        String keyword = q.optString("stichwort").trim(), wishlist = q.optString("wishlist_id");
        int genre = num(q.optString("genre_id"));
        List<JSONObject> rows = new ArrayList<>();
        for (Broadcast b : Catalogue.programme()) {
            if (!b.end().isAfter(now) || (tips && !b.tip) || !matches(b, keyword, genre))
                continue;
            if (!wishlist.isEmpty()) {
                boolean mine = wishlist.equals("MEINPROGRAMM") && recordingOf(cloud, b.id()) != null;
                for (Wish w : u.wishes.values())
                    if ((wishlist.equals("MEINPROGRAMM") || wishlist.equals(String.valueOf(w.id))) && matches(b, w.keyword, w.genre))
                        mine = true;
                if (!mine)
                    continue;
            }
            rows.add(broadcast(b, cloud));
        }
        return page(q, rows, "sendungList", "sendung");
    }

    private JSONObject broadcast(Broadcast b, Map<Long, Rec> cloud) throws JSONException {
        String start = Catalogue.TIME.format(b.start);
        JSONObject o = obj("id", b.id()).put("name", b.name).put("startTime", start).put("datetime", start)
                .put("endTime", Catalogue.TIME.format(b.end())).put("duration", b.minutes * 60)
                .put("genre", Catalogue.entry(Catalogue.GENRES, b.genre).name).put("genreList", genres(b.genre))
                .put("logo", base + "/logo/station/" + b.station.id + ".png")
                .put("channelId", b.station.id).put("senderName", b.station.name)
                .put("description", b.description).put("tip", b.tip);
        if (b.parts > 1)
            o.put("numberOfParts", b.parts).put("currentPart", b.part);
        Rec r = recordingOf(cloud, b.id());
        o.put("scheduled", r != null);
        if (r != null)
            o.put("groupId", r.group).put("recording", recording(r));
        return o;
    }

    private static JSONObject genres(int genre) throws JSONException {
        JSONArray a = new JSONArray();
        for (String name : Catalogue.genreNames(genre))
            a.put(obj("name", name));
        return obj("genre", a);
    }

    private JSONObject wish(Wish w) throws JSONException {
        int count = 0;
        LocalDateTime now = LocalDateTime.now();
        for (Broadcast b : Catalogue.programme())
            if (b.end().isAfter(now) && matches(b, w.keyword, w.genre))
                count++;
        Entry g = Catalogue.entry(Catalogue.GENRES, w.genre);
        return obj("id", w.id).put("stichwort", w.keyword.isEmpty() ? JSONObject.NULL : w.keyword)
                .put("genre", w.genre == 0 || g == null ? JSONObject.NULL : g.name)
                .put("genre_id", w.genre).put("count", count);
    }

    // ---------------------------------------------------------------- cloud recordings

    static int status(Rec r) {
        LocalDateTime now = LocalDateTime.now();
        if (r.cancelled)
            return 4;
        if (now.isBefore(r.start))
            return r.capped ? 5 : 0;
        if (now.isBefore(r.end))
            return 1;
        return r.capped ? 3 : 2;
    }

    /** Seconds recorded so far ({@code used}) or still to record ({@code planned}). */
    private static long seconds(Map<Long, Rec> cloud, boolean used) {
        LocalDateTime now = LocalDateTime.now();
        long sum = 0;
        for (Rec r : cloud.values()) {
            if (r.cancelled)
                continue;
            long all = Duration.between(r.start, r.end).getSeconds();
            long done = Math.max(0, Math.min(all, Duration.between(r.start, now).getSeconds()));
            sum += used ? done : all - done;
        }
        return sum;
    }

    private static Rec recordingOf(Map<Long, Rec> cloud, String broadcastId) {
        if (cloud != null)
            for (Rec r : cloud.values())
                if (broadcastId.equals(r.broadcastId) && !r.cancelled)
                    return r;
        return null;
    }

    private Rec record(Map<Long, Rec> cloud, Station s, LocalDateTime start, LocalDateTime end, String title,
                       int genre, Broadcast b, long group) {
        Rec r = new Rec();
        r.id = nextId++;
        r.station = s; r.start = start; r.end = end; r.title = title; r.genre = genre; r.group = group;
        r.broadcastId = b == null ? "" : b.id();
        r.description = b == null ? "<p>Aufnahme von " + s.name + ".</p>" : b.description;
        if (b != null) {
            r.parts = b.parts;
            r.part = b.part;
        }
        r.capped = seconds(cloud, true) + seconds(cloud, false) + Duration.between(start, end).getSeconds() > QUOTA;
        cloud.put(r.id, r);
        return r;
    }

    JSONObject recording(Rec r) throws JSONException {
        int status = status(r);
        JSONObject o = obj("id", r.id).put("title", r.title).put("status", status)
                .put("startTime", Catalogue.TIME.format(r.start)).put("endTime", Catalogue.TIME.format(r.end))
                .put("channelId", r.station.id).put("channelName", r.station.name)
                .put("description", r.description).put("genreList", genres(r.genre))
                .put("groupId", r.group).put("broadcast_id", r.broadcastId)
                .put("bild", "/bilder/aufnahme/" + r.station.id + ".png");
        if (r.parts > 1)
            o.put("numberOfParts", r.parts).put("currentPart", r.part);
        if (status == 2 || status == 3)
            o.put("fileList", obj("file", obj("url", base + "/recording/" + r.id + ".wav")));
        return o;
    }

    /** Whether the recording with this id is finished (its file can be served). */
    synchronized boolean recordingDone(long id) {
        for (Map<Long, Rec> cloud : clouds.values()) {
            Rec r = cloud.get(id);
            if (r != null)
                return status(r) == 2 || status(r) == 3;
        }
        return false;
    }

    private JSONObject cloud(String action, JSONObject q, Map<Long, Rec> cloud) throws JSONException {
        LocalDateTime now = LocalDateTime.now().withNano(0);
        Rec r = cloud.get((long) num(q.optString("id")));
        switch (action) {
            case "getRecordingsList": {
                boolean planned = q.optInt("filter", 2) == 1;
                String keyword = q.optString("stichwort").trim().toLowerCase(Locale.ROOT);
                List<Rec> list = new ArrayList<>();
                for (Rec one : cloud.values())
                    if ((status(one) == 0 || status(one) == 5) == planned && one.title.toLowerCase(Locale.ROOT).contains(keyword))
                        list.add(one);
                list.sort(Comparator.comparing((Rec one) -> one.start));
                if (!planned)
                    java.util.Collections.reverse(list);
                List<JSONObject> rows = new ArrayList<>();
                for (Rec one : list)
                    rows.add(recording(one));
                return page(q, rows, "recordingList", "recording").put("status", 0).put("quota", QUOTA)
                        .put("planned", seconds(cloud, false)).put("used", seconds(cloud, true));
            }
            case "getRecordingDetail":
                return r == null ? obj("status", 1) : obj("status", 0).put("recording", recording(r));
            case "removeRecording":
                for (String one : ids(q.optString("id")))
                    cloud.remove((long) num(one));
                return obj("status", 0);
            case "recordBroadcast": {
                if (q.has("broadcastId")) {
                    Broadcast b = Catalogue.broadcast(q.optString("broadcastId"));
                    if (b == null)
                        return obj("status", 1);
                    r = recordingOf(cloud, b.id());
                    if (r == null)
                        r = record(cloud, b.station, b.start, b.end(), b.name, b.genre, b, 0);
                } else {
                    Station s = Catalogue.station(num(q.optString("channelId")));
                    LocalDateTime start = time(q.optString("startTime")), end = time(q.optString("endTime"));
                    if (s == null || start == null || end == null || !end.isAfter(start))
                        return obj("status", 1);
                    String title = q.optString("title").trim();
                    int genre = num(q.optString("genreId"));
                    r = record(cloud, s, start, end, title.isEmpty() ? "Aufnahme " + s.name : title,
                            genre == 0 ? s.genre : genre, null, 0);
                }
                return obj("status", 0).put("recording", recording(r));
            }
            default: // changeRecording
                if (r == null)
                    return obj("status", 1);
                String end = q.optString("endTime");
                if (end.equals("NOW")) {
                    if (now.isBefore(r.start))
                        r.cancelled = true;
                    else if (now.isBefore(r.end))
                        r.end = now;
                } else if (time(end) != null && time(end).isAfter(r.start)) {
                    r.end = time(end);
                }
                String periodic = q.optString("periodic");
                if (periodic.equals("NONE")) {
                    for (Rec one : new ArrayList<>(cloud.values()))
                        if (one != r && r.group != 0 && one.group == r.group && status(one) == 0)
                            cloud.remove(one.id);
                    r.group = 0;
                } else if (periodic.equals("SERIES") && r.group == 0) {
                    r.group = nextId++;
                    for (Broadcast b : Catalogue.programme())
                        if (b.station == r.station && b.name.equals(r.title) && b.start.isAfter(r.start) && recordingOf(cloud, b.id()) == null)
                            record(cloud, b.station, b.start, b.end(), b.name, b.genre, b, r.group);
                } else if (periodic.equals("series") && r.group == 0) {
                    series(cloud, r, q.optJSONObject("scheduleInformation"));
                }
                return obj("status", 0).put("recording", recording(r));
        }
    }

    /** A manual recording repeated on the chosen weekdays (monthly: of the chosen weeks of the month). */
    private void series(Map<Long, Rec> cloud, Rec r, JSONObject info) {
        JSONObject days = info == null ? null : info.optJSONObject("days");
        if (days == null)
            return;
        boolean monthly = "monthly".equals(info.optString("repetitionType"));
        JSONObject weeks = days.optJSONObject("weeks");
        r.group = nextId++;
        Duration length = Duration.between(r.start, r.end);
        for (int d = 1; d <= (monthly ? 62 : 28); d++) {
            LocalDateTime start = r.start.plusDays(d);
            if (days.optInt(start.getDayOfWeek().name().toLowerCase(Locale.ROOT)) != 1)
                continue;
            if (monthly && (weeks == null || weeks.optInt("week" + ((start.getDayOfMonth() - 1) / 7 + 1)) != 1))
                continue;
            record(cloud, r.station, start, start.plus(length), r.title, r.genre, null, r.group);
        }
    }

    private static LocalDateTime time(String s) {
        try {
            return LocalDateTime.parse(s, Catalogue.TIME);
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- podcasts

    private JSONObject podcasts(String action, JSONObject q, User u) throws JSONException {
        String keyword = q.optString("keyword", q.optString("stichwort")).trim().toLowerCase(Locale.ROOT);
        int genre = num(q.optString("genre_id"));
        List<Podcast> list = new ArrayList<>();
        synchronized (cat) {
            for (Podcast p : cat.podcasts)
                if (action.equals("getFavoritePodcasts") ? u.podcasts.contains(p.id) : p.listed)
                    list.add(p);
        }
        if (action.equals("getToppodcasts"))
            list.sort(Comparator.comparingInt((Podcast p) -> -p.pop));
        else if (action.equals("getPodcasts"))
            list.sort(Comparator.comparing((Podcast p) -> p.name));
        List<JSONObject> rows = new ArrayList<>();
        for (Podcast p : list)
            if ((p.name + " " + p.description + " " + String.join(" ", Catalogue.genreNames(p.genre))).toLowerCase(Locale.ROOT).contains(keyword)
                    && Catalogue.genreMatches(genre, p.genre))
                rows.add(podcast(p, u, false));
        return page(q, rows, "podcastList", "podcast");
    }

    private static JSONObject podcast(Podcast p, User u, boolean detail) throws JSONException {
        JSONObject o = obj("id", p.id).put("name", p.name).put("genres", String.join(", ", Catalogue.genreNames(p.genre)))
                .put("episodeCount", p.episodes.size()).put("image", p.image).put("description", p.description)
                .put("favorite", u.podcasts.contains(p.id) ? "true" : "false");
        if (detail) {
            JSONArray a = new JSONArray();
            for (Episode e : p.episodes)
                a.put(obj("title", e.title).put("description", e.description).put("date", e.date)
                        .put("url", e.url).put("size", e.size));
            o.put("episodeList", obj("episode", a));
        }
        return o;
    }

    /** Reads an RSS feed (loopback URLs only), adds it as a podcast unless known, and makes it a favourite. */
    private boolean addPodcast(String feedUrl, User u) {
        try {
            URI uri = URI.create(feedUrl);
            String host = uri.getHost();
            if (!"http".equals(uri.getScheme()) || !("127.0.0.1".equals(host) || "localhost".equals(host) || "[::1]".equals(host)))
                return false;
            synchronized (cat) {
                for (Podcast p : cat.podcasts)
                    if (p.listed && p.feedUrl.equals(feedUrl)) {
                        u.podcasts.add(p.id);
                        return true;
                    }
            }
            HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            Element channel;
            try (InputStream in = c.getInputStream()) {
                channel = (Element) DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().parse(in)
                        .getElementsByTagName("channel").item(0);
            }
            Podcast p = new Podcast();
            p.name = text(channel, "title");
            if (p.name.isEmpty())
                return false;
            p.description = text(channel, "description");
            p.image = text(channel, "url");
            p.feedUrl = feedUrl;
            p.listed = true;
            for (Entry g : Catalogue.GENRES)
                if (g.id != 0 && g.name.equalsIgnoreCase(text(channel, "category")))
                    p.genre = g.id;
            NodeList items = channel.getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                Element enclosure = (Element) item.getElementsByTagName("enclosure").item(0);
                if (enclosure == null)
                    continue;
                String date = text(item, "pubDate");
                try {
                    date = ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toLocalDate().toString();
                } catch (Exception e) {
                    date = LocalDate.now().toString();
                }
                p.episodes.add(new Episode(text(item, "title"), text(item, "description"), date,
                        enclosure.getAttribute("url"), num(enclosure.getAttribute("length"))));
            }
            synchronized (cat) {
                p.id = (int) nextId++;
                cat.podcasts.add(p);
            }
            u.podcasts.add(p.id);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String text(Element parent, String tag) {
        NodeList n = parent.getElementsByTagName(tag);
        return n.getLength() == 0 ? "" : n.item(0).getTextContent().trim();
    }

    // ---------------------------------------------------------------- helpers

    /** One page of rows ({@code page} from 1, {@code anz_items} rows each) with the total count. */
    private JSONObject page(JSONObject q, List<JSONObject> rows, String list, String value) throws JSONException {
        int size = Math.max(1, q.has("anz_items") ? num(q.optString("anz_items")) : 25);
        if (pageLimit > 0)
            size = Math.min(size, pageLimit);
        int page = Math.max(1, num(q.optString("page")));
        JSONArray a = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++)
            a.put(rows.get(i));
        return obj("total", rows.size()).put(list, obj(value, a));
    }

    private static JSONObject obj(String key, Object value) throws JSONException {
        return new JSONObject().put(key, value);
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static List<String> ids(String list) {
        List<String> ids = new ArrayList<>();
        for (String one : list.split(","))
            if (!one.trim().isEmpty())
                ids.add(one.trim());
        return ids;
    }
}
