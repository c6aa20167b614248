// Stand-in back end: stands in for the push-notification server (PnsService, served under /pns):
// device registrations, each member's notification list in English or Turkish (lang=en or tr,
// from data/pns.json, sent days relative to today) and marking one read.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class Pns {
    private final StandInServer server;
    private final JsonObject data;
    /** Registrations by deviceId, as the query gave them. */
    final Map<String, Map<String, String>> devices = new LinkedHashMap<String, Map<String, String>>();
    /** Read times by notification uuid. */
    final Map<String, String> readAt = new LinkedHashMap<String, String>();

    Pns(StandInServer server, Data d) {
        this.server = server;
        data = d.load("pns.json");
    }

    /** A notification's uuid for one member: the same on every list. */
    private static String uuid(String id, String userId) {
        return UUID.nameUUIDFromBytes((id + "/" + userId).getBytes()).toString();
    }

    private static Call.Reply basic(int status, String error) {
        return Call.json(status, error == null ? Call.obj("result", "ok", "data", Call.obj("success", true))
                : Call.obj("result", "error", "data", Call.obj("success", false), "error", Call.obj("message", error)));
    }

    Call.Reply handle(Call c) {
        if (!c.method.equals("GET")) return Call.notFound();
        String r = c.route();
        if (r.equals("api/mark")) {
            String uuid = c.q("uuid");
            for (Member m : server.crm.members.values())
                for (JsonElement e : Data.arr(data, "notifications"))
                    if (uuid(Data.str(e.getAsJsonObject(), "id"), m.guid).equals(uuid)) {
                        if (!readAt.containsKey(uuid)) readAt.put(uuid, Data.fmt(LocalDateTime.now().withNano(0)));
                        return basic(200, null);
                    }
            return basic(404, "Unknown notification");
        }
        if (!Data.str(data, "apiKey").equals(c.q("apikey"))) return basic(401, "Wrong apikey");
        if (r.equals("api/register")) {
            if (c.q("deviceId") == null || c.q("token") == null || c.q("platform") == null)
                return basic(400, "deviceId, platform and token are required");
            if (c.q("userId") != null && !server.crm.members.containsKey(c.q("userId"))) return basic(404, "Unknown user");
            devices.put(c.q("deviceId"), new LinkedHashMap<String, String>(c.query));
            return basic(200, null);
        }
        if (r.equals("api/unregister")) {
            return devices.remove(String.valueOf(c.q("deviceId"))) == null ? basic(404, "Unknown device") : basic(200, null);
        }
        if (r.equals("api/list")) {
            String user = c.q("userId");
            if (user == null || !server.crm.members.containsKey(user))
                return Call.json(404, Call.obj("data", new ArrayList<Object>(), "error", Call.obj("message", "Unknown user")));
            String lang = Call.lang(c.q("lang"));
            List<JsonObject> all = new ArrayList<JsonObject>();
            for (JsonElement e : Data.arr(data, "notifications")) all.add(e.getAsJsonObject());
            List<Object> l = new ArrayList<Object>();
            for (int i = all.size() - 1; i >= 0; i--) {
                JsonObject n = all.get(i);
                String uuid = uuid(Data.str(n, "id"), user), sent = Data.fmt(Data.when(n));
                l.add(Call.obj("uuid", uuid, "shortText", Data.text(n, "shortText", lang), "longText", Data.text(n, "longText", lang),
                        "sentAt", sent, "readAt", readAt.get(uuid), "createdAt", sent));
            }
            return Call.ok(Call.obj("data", l));
        }
        return Call.notFound();
    }
}
