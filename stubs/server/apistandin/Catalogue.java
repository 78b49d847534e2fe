// Stand-in for the provider's API server (not part of the app): the small catalogue it serves.
// Stations, lookup lists (genre, sprache, land, sendertyp), a programme of broadcasts placed
// relative to now, and podcasts with episodes. Media URLs point at the stand-in server itself.
package apistandin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

final class Catalogue {

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /** A lookup entry: genre/subgenre, language, continent/country, station type. */
    static final class Entry {
        final int id, parent;
        final String name, code;
        final double lat, lon;

        Entry(int id, int parent, String name, String code, double lat, double lon) {
            this.id = id; this.parent = parent; this.name = name; this.code = code; this.lat = lat; this.lon = lon;
        }
    }

    static final class Station {
        final int id, genre, lang, country, type, pop, parts;
        final String name, city, special;
        final double lat, lon;

        Station(int id, String name, String city, int genre, int lang, int country, int type, int pop,
                double lat, double lon, String special, int parts) {
            this.id = id; this.name = name; this.city = city; this.genre = genre; this.lang = lang;
            this.country = country; this.type = type; this.pop = pop; this.lat = lat; this.lon = lon;
            this.special = special; this.parts = parts;
        }
    }

    static final class Broadcast {
        Station station;
        LocalDateTime start;
        int minutes, genre, parts, part;
        String name, description;
        boolean tip;

        String id() { return station.id + "###" + TIME.format(start).substring(0, 12); }
        LocalDateTime end() { return start.plusMinutes(minutes); }
    }

    static final class Episode {
        final String title, description, date, url;
        final int size;

        Episode(String title, String description, String date, String url, int size) {
            this.title = title; this.description = description; this.date = date; this.url = url; this.size = size;
        }
    }

    static final class Podcast {
        int id, genre, pop;
        boolean listed;
        String name, description, image, feedUrl;
        final List<Episode> episodes = new ArrayList<>();
    }

    static final List<Entry> GENRES = List.of(
            new Entry(0, 0, "Alle", "", 0, 0),
            new Entry(1, 0, "Pop", "", 0, 0), new Entry(11, 1, "Charts", "", 0, 0), new Entry(12, 1, "Oldies", "", 0, 0),
            new Entry(2, 0, "Rock", "", 0, 0), new Entry(21, 2, "Classic Rock", "", 0, 0), new Entry(22, 2, "Alternative", "", 0, 0),
            new Entry(3, 0, "Jazz", "", 0, 0), new Entry(31, 3, "Swing", "", 0, 0), new Entry(32, 3, "Blues", "", 0, 0),
            new Entry(4, 0, "Klassik", "", 0, 0), new Entry(41, 4, "Oper", "", 0, 0), new Entry(42, 4, "Sinfonik", "", 0, 0),
            new Entry(5, 0, "Info", "", 0, 0), new Entry(51, 5, "Nachrichten", "", 0, 0), new Entry(52, 5, "Wissen", "", 0, 0),
            new Entry(53, 5, "Sport", "", 0, 0));
    static final List<Entry> LANGUAGES = List.of(new Entry(0, 0, "Alle", "", 0, 0),
            new Entry(1, 0, "Deutsch", "de", 0, 0), new Entry(2, 0, "Englisch", "en", 0, 0), new Entry(3, 0, "Französisch", "fr", 0, 0));
    static final List<Entry> TYPES = List.of(new Entry(0, 0, "Alle", "", 0, 0),
            new Entry(1, 0, "Öffentlich-rechtlich", "", 0, 0), new Entry(2, 0, "Privat", "", 0, 0), new Entry(3, 0, "Webradio", "", 0, 0));
    // continents (parent 0) with their countries; lat/lon of a country is its centre
    static final List<Entry> LANDS = List.of(new Entry(0, 0, "Alle", "", 0, 0),
            new Entry(100, 0, "Europa", "", 0, 0),
            new Entry(101, 100, "Deutschland", "DE", 51.16, 10.45), new Entry(102, 100, "Österreich", "AT", 47.52, 14.55),
            new Entry(103, 100, "Schweiz", "CH", 46.82, 8.23), new Entry(104, 100, "Frankreich", "FR", 46.60, 1.89),
            new Entry(105, 100, "Großbritannien", "GB", 54.00, -2.00),
            new Entry(200, 0, "Nordamerika", "", 0, 0), new Entry(201, 200, "USA", "US", 39.83, -98.58));

    static final List<Station> STATIONS = List.of(
            new Station(126, "Radio Nordlicht", "Hamburg", 11, 1, 101, 2, 95, 53.55, 9.99, "Nordlicht Hitparade", 0),
            new Station(214, "Rheinwelle Jazz", "Köln", 31, 1, 101, 3, 60, 50.94, 6.96, "Jazz-Nacht live", 0),
            new Station(305, "Alpenklang Klassik", "Wien", 41, 1, 102, 1, 70, 48.21, 16.37, "Oper am Abend", 0),
            new Station(418, "Stadtfunk Info", "Berlin", 51, 1, 101, 1, 85, 52.52, 13.40, "Hörspiel: Der Leuchtturm", 3),
            new Station(522, "Limmat Rock", "Zürich", 21, 1, 103, 2, 55, 47.37, 8.54, "Rock-Legenden", 0),
            new Station(631, "Seine FM", "Paris", 12, 3, 104, 2, 65, 48.86, 2.35, "Chansons en or", 0),
            new Station(745, "Thames Talk", "London", 52, 2, 105, 1, 75, 51.51, -0.13, "Science Hour", 2),
            new Station(858, "Bayou Blues Web", "New Orleans", 32, 2, 201, 3, 40, 29.95, -90.07, "Blues Session", 0));

    // one day of every station: start hour, hours, title (%s = station name, "" = the station's
    // special), genre (0 = the station's), tip
    private static final Object[][] DAY = {
            {0, 6, "Nachtprogramm", 0, false}, {6, 4, "Guten Morgen mit %s", 0, false},
            {10, 1, "Nachrichten und Wetter", 51, false}, {11, 7, "Der Tag auf %s", 0, false},
            {18, 2, "Das Magazin", 52, false}, {20, 1, "", 0, true}, {21, 3, "Der Abend auf %s", 0, false}};

    final List<Podcast> podcasts = new ArrayList<>();
    final String base;

    Catalogue(String base) {
        this.base = base;
        podcast(41, 52, 80, true, "Technik-Talk", "Neues aus Technik und Forschung, jede Woche.",
                "Speicher der Zukunft", "Der Funk im Alltag", "Wie Lautsprecher klingen", "Rechnen mit Licht");
        podcast(42, 31, 50, true, "Jazz-Geschichten", "Erzählungen aus hundert Jahren Jazz.",
                "Die Swing-Ära", "Bebop in New York", "Jazz in Europa");
        podcast(43, 53, 65, true, "Abpfiff", "Der Sport-Podcast nach dem Wochenende.",
                "Der Spieltag", "Das Derby", "Die Tabelle");
        // not listed: reachable only through its RSS feed (addPodcast)
        podcast(44, 41, 30, false, "Opernführer", "Große Opern in kleinen Folgen.",
                "Die Zauberflöte", "Carmen", "La Traviata");
    }

    private void podcast(int id, int genre, int pop, boolean listed, String name, String desc, String... titles) {
        Podcast p = new Podcast();
        p.id = id; p.genre = genre; p.pop = pop; p.listed = listed; p.name = name; p.description = desc;
        p.image = base + "/logo/podcast/" + id + ".png";
        p.feedUrl = base + "/rss/" + id + ".xml";
        LocalDate today = LocalDate.now();
        for (int k = 0; k < titles.length; k++)
            p.episodes.add(new Episode(titles[k], "<p>Folge " + (titles.length - k) + " von " + name + ": " + titles[k] + ".</p>",
                    today.minusDays(7L * k).toString(), base + "/episode/" + id + "/" + k + ".wav", Media.FILE_LENGTH));
        podcasts.add(p);
    }

    static Entry entry(List<Entry> list, int id) {
        for (Entry e : list)
            if (e.id == id)
                return e;
        return null;
    }

    static Station station(int id) {
        for (Station s : STATIONS)
            if (s.id == id)
                return s;
        return null;
    }

    synchronized Podcast podcast(int id) {
        for (Podcast p : podcasts)
            if (p.id == id)
                return p;
        return null;
    }

    /** Names of a genre (or subgenre) and its parent, the parent first. */
    static List<String> genreNames(int id) {
        List<String> names = new ArrayList<>();
        Entry e = entry(GENRES, id);
        if (e != null && e.parent != 0)
            names.add(entry(GENRES, e.parent).name);
        if (e != null)
            names.add(e.name);
        return names;
    }

    /** A genre filter matches the genre itself and each subgenre of it. */
    static boolean genreMatches(int filter, int genre) {
        Entry e = entry(GENRES, genre);
        return filter == 0 || filter == genre || (e != null && e.parent == filter);
    }

    /** The programme from yesterday 00:00 to the end of the day after tomorrow, by start time. */
    static List<Broadcast> programme() {
        List<Broadcast> all = new ArrayList<>();
        LocalDate first = LocalDate.now().minusDays(1);
        for (int d = 0; d < 4; d++)
            for (Object[] slot : DAY)
                for (Station s : STATIONS) {
                    Broadcast b = new Broadcast();
                    b.station = s;
                    b.start = first.plusDays(d).atTime((Integer) slot[0], 0);
                    b.minutes = 60 * (Integer) slot[1];
                    String title = (String) slot[2];
                    b.name = title.isEmpty() ? s.special : String.format(title, s.name);
                    b.genre = (Integer) slot[3] == 0 ? s.genre : (Integer) slot[3];
                    b.tip = (Boolean) slot[4];
                    if (title.isEmpty() && s.parts > 1) {
                        b.parts = s.parts;
                        b.part = (int) (first.plusDays(d).toEpochDay() % s.parts) + 1;
                    }
                    b.description = "<p>" + b.name + " auf " + s.name + " aus " + s.city + ".</p>";
                    all.add(b);
                }
        return all;
    }

    static Broadcast broadcast(String id) {
        for (Broadcast b : programme())
            if (b.id().equals(id.replace("###", "#").replace("#", "###")))
                return b;
        return null;
    }

    static Broadcast current(Station s) {
        LocalDateTime now = LocalDateTime.now();
        for (Broadcast b : programme())
            if (b.station == s && !b.start.isAfter(now) && b.end().isAfter(now))
                return b;
        return null;
    }
}
