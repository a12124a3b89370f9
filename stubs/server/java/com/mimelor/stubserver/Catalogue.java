/* Backend replacement (stubs/server): a small local stand-in for the app's backend server, not the real one.
 * The mall content read from seed.json (malls, outlets, categories, merchants, offers, rewards, featured
 * campaigns, events, organisers, venues, address metadata, configurations, indoor-message config), each
 * record with the time it last changed, so that a sync gets only what changed since its lastSyncTime. */
package com.mimelor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Catalogue {

    public static final String CATEGORIES = "categories";
    public static final String MERCHANTS = "merchants";
    public static final String LOCATIONS = "locations";
    public static final String OUTLETS = "outlets";
    public static final String CAMPAIGNS = "campaigns";
    public static final String FEATURED = "featuredCampaigns";
    public static final String EVENTS = "events";
    public static final String ORGANISERS = "organisers";
    public static final String VENUES = "venues";

    static final List<String> TABLES = Arrays.asList(CATEGORIES, MERCHANTS, LOCATIONS, OUTLETS, CAMPAIGNS,
            FEATURED, EVENTS, ORGANISERS, VENUES);

    /** "now+30d", "now-2h", "now+15m": a date relative to the server start, written in the seed. */
    private static final Pattern RELATIVE_DATE = Pattern.compile("^now([+-]\\d+)([dhm])$");

    /** One catalogue record and the time it last changed. */
    public static class Rec {
        public final JsonObject json;
        public long changedAt;

        Rec(JsonObject json, long changedAt) {
            this.json = json;
            this.changedAt = changedAt;
        }

        public int id() {
            return Protocol.integer(json, "id");
        }
    }

    private final String datePattern;
    private final Map<String, LinkedHashMap<Integer, Rec>> tables = new LinkedHashMap<String, LinkedHashMap<Integer, Rec>>();
    final JsonObject seed;
    private final LinkedHashMap<String, String> configurations = new LinkedHashMap<String, String>();
    private final Map<String, Long> configurationChanged = new LinkedHashMap<String, Long>();
    private long configurationsLocaleChanged;

    public Catalogue(InputStream seedStream, String datePattern, long now) throws IOException {
        this.datePattern = datePattern;
        JsonObject s;
        InputStreamReader reader = new InputStreamReader(seedStream, StandardCharsets.UTF_8);
        try {
            s = new JsonParser().parse(reader).getAsJsonObject();
        } finally {
            reader.close();
        }
        this.seed = (JsonObject) resolveDates(s, now);
        // Seed records count as changed one second before the start, so a sync made in the
        // server's first second and a delta right after it do not see them twice.
        long loaded = (now / 1000) * 1000 - 1000;
        for (String t : TABLES) {
            LinkedHashMap<Integer, Rec> map = new LinkedHashMap<Integer, Rec>();
            JsonArray a = Protocol.arr(seed, t);
            if (a != null) {
                for (JsonElement e : a) {
                    Rec r = new Rec(e.getAsJsonObject(), loaded);
                    map.put(r.id(), r);
                }
            }
            tables.put(t, map);
        }
        JsonObject conf = Protocol.obj(seed, "configurations");
        if (conf != null) {
            for (Map.Entry<String, JsonElement> en : conf.entrySet()) {
                configurations.put(en.getKey(), en.getValue().getAsString());
                configurationChanged.put(en.getKey(), loaded);
            }
        }
        configurationsLocaleChanged = loaded;
    }

    /** Turns "now+Nd|h|m" strings into server dates. */
    private JsonElement resolveDates(JsonElement e, long now) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                o.add(en.getKey(), resolveDates(en.getValue(), now));
            }
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) {
                a.add(resolveDates(x, now));
            }
            return a;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = RELATIVE_DATE.matcher(e.getAsString());
            if (m.matches()) {
                long n = Long.parseLong(m.group(1).replace("+", ""));
                long unit = m.group(2).equals("d") ? 86400000L : m.group(2).equals("h") ? 3600000L : 60000L;
                long t = (now / 60000) * 60000 + n * unit;
                return new JsonPrimitive(Protocol.format(datePattern, t));
            }
        }
        return e;
    }

    public Map<Integer, Rec> table(String name) {
        return tables.get(name);
    }

    public Rec get(String table, Integer id) {
        return id == null ? null : tables.get(table).get(id);
    }

    public Long date(JsonObject o, String key) {
        return Protocol.parse(datePattern, Protocol.str(o, key));
    }

    /** Whether the app should list the record (its status, and for timed records, not yet ended). */
    public boolean isLive(String table, JsonObject o, long now) {
        String status = Protocol.str(o, "status");
        Long end = date(o, "endTime");
        boolean notEnded = end == null || end > now;
        if (CAMPAIGNS.equals(table)) {
            return "ACTIVE".equals(status) && notEnded;
        }
        if (FEATURED.equals(table)) {
            return ("ACTIVE".equals(status) || "PUBLISHED".equals(status)) && notEnded;
        }
        if (EVENTS.equals(table)) {
            return "LIVE".equals(status) && notEnded;
        }
        if (ORGANISERS.equals(table) || VENUES.equals(table)) {
            return "ACTIVE".equals(status);
        }
        return "ACTIVE".equals(status);
    }

    /** Time a record last changed for the app, counting the moment it ended as a change. */
    private long effectiveChange(Rec r, long now) {
        long t = r.changedAt;
        Long end = date(r.json, "endTime");
        if (end != null && end <= now && end > t) {
            t = end;
        }
        return t;
    }

    /** A change of one field of a record, seen by the next delta sync. */
    public void change(String table, int id, String field, JsonElement value, long now) {
        Rec r = tables.get(table).get(id);
        if (r == null) {
            throw new IllegalArgumentException("no " + table + " record " + id);
        }
        r.json.add(field, value);
        r.changedAt = now;
    }

    /** The records changed since `since` (null = all): live ones into list, the others' ids into expired. */
    public void delta(String table, Long since, long now, String locale, RecordFilter filter, JsonArray list, List<Integer> expired) {
        for (Rec r : tables.get(table).values()) {
            if (filter != null && !filter.accept(r.json)) {
                continue;
            }
            if (since != null && effectiveChange(r, now) < since) {
                continue;
            }
            if (isLive(table, r.json, now)) {
                list.add(localized(r.json, locale));
            } else {
                expired.add(r.id());
            }
        }
    }

    public interface RecordFilter {
        boolean accept(JsonObject o);
    }

    /** A copy for the app: the texts of `i18n.<locale>` replace the defaults; `i18n` itself is not sent. */
    public JsonObject localized(JsonObject o, String locale) {
        JsonObject c = (JsonObject) Protocol.copy(o);
        c.remove("i18n");
        JsonObject i18n = Protocol.obj(o, "i18n");
        if (i18n != null && locale != null) {
            JsonObject t = Protocol.obj(i18n, locale);
            if (t == null && locale.length() >= 2) {
                // "in" for "in_ID"
                t = Protocol.obj(i18n, locale.substring(0, 2));
            }
            if (t != null) {
                for (Map.Entry<String, JsonElement> en : t.entrySet()) {
                    c.add(en.getKey(), Protocol.copy(en.getValue()));
                }
            }
        }
        return c;
    }

    /** Organisers and venues that the given events point at. */
    public JsonArray referenced(String table, String type, JsonArray events, String locale) {
        Set<Integer> ids = new HashSet<Integer>();
        for (JsonElement e : events) {
            for (String key : new String[]{"organiser", "venue"}) {
                JsonObject ref = Protocol.obj(e.getAsJsonObject(), key);
                if (ref != null && type.equals(Protocol.str(ref, "type")) && Protocol.integer(ref, "id") != null) {
                    ids.add(Protocol.integer(ref, "id"));
                }
            }
        }
        JsonArray out = new JsonArray();
        for (Rec r : tables.get(table).values()) {
            if (ids.contains(r.id())) {
                out.add(localized(r.json, locale));
            }
        }
        return out;
    }

    /** The configurations changed since `since` (null = all), with the locale's own texts over the defaults. */
    public LinkedHashMap<String, String> configurations(Long since, String locale) {
        LinkedHashMap<String, String> out = new LinkedHashMap<String, String>();
        JsonObject byLocale = Protocol.obj(seed, "configurationsByLocale");
        JsonObject local = byLocale == null || locale == null ? null : Protocol.obj(byLocale, locale);
        for (Map.Entry<String, String> en : configurations.entrySet()) {
            if (since == null || configurationChanged.get(en.getKey()) >= since
                    || (local != null && local.has(en.getKey()) && configurationsLocaleChanged >= since)) {
                String v = en.getValue();
                if (local != null && Protocol.has(local, en.getKey())) {
                    v = local.get(en.getKey()).getAsString();
                }
                out.put(en.getKey(), v);
            }
        }
        return out;
    }

    public Map<String, String> configurationValues() {
        return configurations;
    }

    public void setConfiguration(String key, String value, long now) {
        configurations.put(key, value);
        configurationChanged.put(key, now);
    }

    public List<Integer> ids(String table) {
        return new ArrayList<Integer>(tables.get(table).keySet());
    }
}
