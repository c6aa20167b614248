// Stand-in back end: stands in for the content server (BabylonService, served under /cms): venues,
// events, news, ticket coupons, the contact form and the app version, from data/cms.json, in
// English (language=en-US) or Turkish (any other value), with event days relative to today.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves content replies under /cms from cms.json, choosing each one by the number of path
 * segments and the first two segments; only "form" accepts POST, and every other route is GET. The
 * language query becomes "en" or "tr". Events are loaded once and sorted by a date-time that
 * Data.when computes from today's date, so their order is fixed at startup; the lists, related
 * events and coupons all follow that order. Coupon claims and contact forms are kept in memory. A
 * claim needs a member GUID known to server.crm. A member keeps the first code they got for an
 * event; otherwise they get the first code in the event's list that nobody holds yet. Related
 * events and the coupon list leave out events whose day is negative.
 */
final class Cms {
    private final StandInServer server;
    private final JsonObject data;
    private final Map<String, JsonObject> events = new LinkedHashMap<String, JsonObject>();
    /** Coupon codes given out: event id to (member GUID to code). */
    final Map<String, Map<String, String>> claims = new LinkedHashMap<String, Map<String, String>>();
    /** Contact forms received, as posted. */
    final List<JsonObject> forms = new ArrayList<JsonObject>();

    Cms(StandInServer server, Data d) {
        this.server = server;
        data = d.load("cms.json");
        List<JsonObject> l = new ArrayList<JsonObject>();
        for (JsonElement e : Data.arr(data, "events")) l.add(e.getAsJsonObject());
        Collections.sort(l, new Comparator<JsonObject>() {
            public int compare(JsonObject a, JsonObject b) {
                return Data.when(a).compareTo(Data.when(b));
            }
        });
        for (JsonObject o : l) events.put(Data.str(o, "id"), o);
    }

    JsonObject event(String id) {
        return id == null ? null : events.get(id);
    }

    private JsonObject find(String list, String id) {
        for (JsonElement e : Data.arr(data, list)) if (Data.str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    Call.Reply handle(Call c) {
        String lang = Call.lang(c.q("language"));
        String a = c.seg(0), b = c.seg(1);
        int n = c.path.size();
        if (c.method.equals("POST") && n == 1 && "form".equals(a)) return form(c);
        if (!c.method.equals("GET")) return Call.notFound();
        if (n == 1 && "venue".equals(a)) return venues(c, lang);
        if (n == 2 && "venue".equals(a)) {
            JsonObject v = find("venues", b);
            return v == null ? Call.notFound() : Call.ok(Call.obj("data", venue(c, v, lang)));
        }
        if (n == 1 && "content".equals(a)) return news(c, lang);
        if (n == 2 && "content".equals(a)) {
            JsonObject v = find("news", b);
            return v == null ? Call.notFound() : Call.ok(Call.obj("data", newsItem(c, v, lang)));
        }
        if (n == 2 && "staticdata".equals(a) && "appversion".equals(b)) return appVersion();
        if (!"event".equals(a)) return Call.notFound();
        if (n == 1) return events(c, lang);
        if (n == 2 && "multievent".equals(b)) return multiEvents(c, lang);
        if (n == 2 && "allevents".equals(b)) return allEvents(lang);
        if (n == 2 && "availableticketcoupons".equals(b)) return coupons(lang);
        if (n == 4 && "getticketcoupon".equals(b)) return claim(c, lang);
        JsonObject e = event(b);
        if (e == null) return Call.notFound();
        if (n == 2) return Call.ok(Call.obj("data", event(c, e, lang, true)));
        if (n == 3 && "relatedEvents".equals(c.seg(2))) return related(c, e, lang);
        return Call.notFound();
    }

    private Call.Reply venues(Call c, String lang) {
        List<Object> l = new ArrayList<Object>();
        for (JsonElement e : Data.arr(data, "venues")) l.add(venue(c, e.getAsJsonObject(), lang));
        return Call.ok(Call.obj("data", l));
    }

    private Map<String, Object> venue(Call c, JsonObject v, String lang) {
        return Call.obj("id", Data.str(v, "id"), "title", Data.text(v, "title", lang),
                "description", Data.text(v, "description", lang), "address", Data.text(v, "address", lang),
                "phone", Data.str(v, "phone"), "email", Data.str(v, "email"),
                "webUrl", Data.str(data, "webBase") + "/venue/" + Data.str(v, "id"),
                "coordinate", Data.str(v, "coordinate"), "images", Data.images(c.base, Data.str(v, "image")),
                "galleries", galleries(c, v));
    }

    private List<Object> galleries(Call c, JsonObject o) {
        List<Object> items = new ArrayList<Object>();
        for (JsonElement g : Data.arr(o, "gallery")) items.add(Call.obj("images", Data.images(c.base, g.getAsString())));
        List<Object> l = new ArrayList<Object>();
        l.add(Call.obj("type", "ImageList", "items", items));
        return l;
    }

    private Map<String, Object> event(Call c, JsonObject e, String lang, boolean detail) {
        String id = Data.str(e, "id");
        JsonObject venue = find("venues", Data.str(e, "venue"));
        Map<String, Object> o = Call.obj("id", id, "title", Data.text(e, "title", lang), "level", "SingleEvent",
                "date", Data.fmt(Data.when(e).toLocalDate().atStartOfDay()), "dateTime", Data.fmt(Data.when(e)),
                "description", Data.text(e, "description", lang), "ticketUrl", Data.str(e, "ticketUrl"),
                "ticketCode", Data.str(e, "ticketCode"), "webUrl", Data.str(data, "webBase") + "/event/" + id,
                "subCategory", Call.obj("title", Data.text(data.getAsJsonObject("subCategories"), Data.str(e, "subCategory"), lang)),
                "venue", Call.obj("id", Data.str(venue, "id"), "title", Data.text(venue, "title", lang)),
                "images", Data.images(c.base, Data.str(e, "image")), "galleries", galleries(c, e));
        JsonObject parent = find("parentEvents", Data.str(e, "parentEvent"));
        if (parent != null) o.put("parentEvent", Call.obj("id", Data.str(parent, "id"), "title", Data.text(parent, "title", lang)));
        if (detail) {
            List<Object> acts = new ArrayList<Object>();
            for (JsonElement x : Data.arr(e, "acts")) {
                JsonObject act = x.getAsJsonObject();
                acts.add(Call.obj("startDate", Data.fmt(at(e, Data.str(act, "time"))),
                        "actType", Data.text(act, "type", lang), "title", Data.text(act, "title", lang)));
            }
            String doors = Data.str(e, "doors");
            o.put("program", Call.obj("doorsOpen", doors == null ? "" : Data.fmt(at(e, doors)), "acts", acts));
        }
        return o;
    }

    /** A time of the event's night: after midnight belongs to the next day. */
    private static LocalDateTime at(JsonObject e, String time) {
        LocalDateTime t = Data.when(e).toLocalDate().atTime(LocalTime.parse(time));
        return t.isBefore(Data.when(e).minusHours(6)) ? t.plusDays(1) : t;
    }

    private Call.Reply events(Call c, String lang) {
        int count = Integer.MAX_VALUE;
        try {
            if (c.q("count") != null) count = Integer.parseInt(c.q("count"));
        } catch (NumberFormatException e) {
            return Call.json(400, Call.obj("data", null, "error", Call.obj("message", "count must be a number")));
        }
        List<Object> l = new ArrayList<Object>();
        for (JsonObject e : events.values()) if (l.size() < count) l.add(event(c, e, lang, false));
        return Call.ok(Call.obj("data", l));
    }

    private Call.Reply multiEvents(Call c, String lang) {
        List<Object> l = new ArrayList<Object>();
        for (JsonObject e : events.values()) if (Data.str(e, "parentEvent") != null) l.add(event(c, e, lang, false));
        return Call.ok(Call.obj("data", l));
    }

    private Call.Reply related(Call c, JsonObject e, String lang) {
        List<Object> l = new ArrayList<Object>();
        String parent = Data.str(e, "parentEvent"), venue = Data.str(e, "venue");
        for (JsonObject o : events.values()) {
            if (o == e || Data.num(o, "day") < 0) continue;
            if ((parent != null && parent.equals(Data.str(o, "parentEvent"))) || venue.equals(Data.str(o, "venue")))
                l.add(event(c, o, lang, false));
        }
        return Call.ok(Call.obj("data", l));
    }

    private static String imageCode(JsonObject e) {
        String image = Data.str(e, "image");
        return image.substring(image.lastIndexOf('/') + 1);
    }

    private Call.Reply allEvents(String lang) {
        List<Object> l = new ArrayList<Object>();
        for (JsonObject e : events.values()) {
            JsonObject venue = find("venues", Data.str(e, "venue"));
            l.add(Call.obj("id", Data.str(e, "id"), "title", Data.text(e, "title", lang),
                    "subCategory", Data.text(data.getAsJsonObject("subCategories"), Data.str(e, "subCategory"), lang),
                    "date", Data.fmt(Data.when(e).toLocalDate().atStartOfDay()), "dateTime", Data.fmt(Data.when(e)),
                    "ticketCode", Data.str(e, "ticketCode"), "venue", Data.text(venue, "title", lang),
                    "venueID", Data.str(venue, "id"), "imageCode", imageCode(e)));
        }
        return Call.ok(Call.obj("data", l));
    }

    private List<String> codesLeft(JsonObject e) {
        List<String> left = new ArrayList<String>();
        JsonObject coupon = e.getAsJsonObject("coupon");
        if (coupon == null) return left;
        Map<String, String> given = claims.get(Data.str(e, "id"));
        for (JsonElement x : Data.arr(coupon, "codes"))
            if (given == null || !given.containsValue(x.getAsString())) left.add(x.getAsString());
        return left;
    }

    private Call.Reply coupons(String lang) {
        List<Object> l = new ArrayList<Object>();
        for (JsonObject e : events.values()) {
            if (Data.num(e, "day") < 0 || codesLeft(e).isEmpty()) continue;
            l.add(Call.obj("id", Data.str(e, "id"), "title", Data.text(e, "title", lang), "dateTime", Data.fmt(Data.when(e)),
                    "imageCode", imageCode(e), "venue", Data.text(find("venues", Data.str(e, "venue")), "title", lang)));
        }
        return Call.ok(Call.obj("data", l));
    }

    private Call.Reply claim(Call c, String lang) {
        JsonObject e = event(c.seg(2));
        String guid = c.seg(3);
        if (e == null || e.getAsJsonObject("coupon") == null || !server.crm.members.containsKey(guid)) return Call.notFound();
        JsonObject coupon = e.getAsJsonObject("coupon");
        Map<String, String> given = claims.get(Data.str(e, "id"));
        if (given == null) claims.put(Data.str(e, "id"), given = new LinkedHashMap<String, String>());
        String code = given.get(guid), message;
        if (code != null) {
            message = Data.text(coupon, "alreadyMessage", lang);
        } else {
            List<String> left = codesLeft(e);
            if (left.isEmpty())
                return Call.ok(Call.obj("data", Call.obj("code", "", "message", Data.text(coupon, "noneLeftMessage", lang), "ticketCode", Data.str(e, "ticketCode"), "ticketUrl", Data.str(e, "ticketUrl"))));
            code = left.get(0);
            given.put(guid, code);
            message = Data.text(coupon, "message", lang);
        }
        return Call.ok(Call.obj("data", Call.obj("code", code, "message", message, "ticketCode", Data.str(e, "ticketCode"), "ticketUrl", Data.str(e, "ticketUrl"))));
    }

    private Call.Reply news(Call c, String lang) {
        int count, page;
        try {
            count = c.q("count") == null ? 20 : Integer.parseInt(c.q("count"));
            page = c.q("page") == null ? 1 : Integer.parseInt(c.q("page"));
        } catch (NumberFormatException e) {
            return Call.json(400, Call.obj("data", null, "error", Call.obj("message", "count and page must be numbers")));
        }
        List<JsonObject> all = new ArrayList<JsonObject>();
        for (JsonElement e : Data.arr(data, "news")) all.add(e.getAsJsonObject());
        Collections.sort(all, new Comparator<JsonObject>() {
            public int compare(JsonObject a, JsonObject b) {
                return Data.when(b).compareTo(Data.when(a));
            }
        });
        List<Object> l = new ArrayList<Object>();
        for (int i = Math.max(0, (page - 1) * count); i < all.size() && i < page * count; i++) l.add(newsItem(c, all.get(i), lang));
        return Call.ok(Call.obj("data", l));
    }

    private Map<String, Object> newsItem(Call c, JsonObject n, String lang) {
        List<Object> layout = new ArrayList<Object>();
        for (JsonElement x : Data.arr(n, "layout")) {
            JsonObject block = x.getAsJsonObject();
            Map<String, Object> b = Call.obj("type", Data.str(block, "type"));
            if (block.has("text")) b.put("text", Data.text(block, "text", lang));
            if (block.has("image")) b.put("url", Data.imageUrl(c.base, Data.str(block, "image"), "large"));
            if (block.has("uri")) b.put("uri", Data.str(block, "uri"));
            layout.add(b);
        }
        return Call.obj("id", Data.str(n, "id"), "title", Data.text(n, "title", lang), "type", Data.str(n, "type"),
                "date", Data.fmt(Data.when(n)), "images", Data.images(c.base, Data.str(n, "image")),
                "webUrl", Data.str(data, "webBase") + "/content/" + Data.str(n, "id"), "layout", layout);
    }

    private Call.Reply form(Call c) {
        JsonObject b = c.json();
        if (b == null || Data.str(b, "FormType") == null || Data.arr(b, "FormSubmitValues").size() == 0)
            return Call.json(400, Call.obj("data", null, "error", Call.obj("message", "FormType and FormSubmitValues are required.")));
        forms.add(b);
        return Call.ok(Call.obj("data", Call.obj("id", forms.size())));
    }

    private Call.Reply appVersion() {
        List<Object> l = new ArrayList<Object>();
        for (JsonElement e : Data.arr(data, "appVersions")) {
            JsonObject v = e.getAsJsonObject();
            l.add(Call.obj("version", Data.str(v, "version"), "build", Data.num(v, "build"), "platform", Data.str(v, "platform"),
                    "appName", Data.str(v, "appName"), "updateUrl", Data.str(v, "updateUrl"), "updatedAt", Data.fmt(Data.when(v))));
        }
        return Call.ok(Call.obj("data", l));
    }
}
