// Stand-in back end: stands in for the Facebook Graph API subset the app calls (served under
// /graph): me/friends for a user's access token (query access_token or an Authorization header),
// with id, name and picture. Users, their tokens and friends come from data/graph.json.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class Graph {
    private final JsonObject data;

    Graph(Data d) {
        data = d.load("graph.json");
    }

    private JsonObject user(String id) {
        for (JsonElement e : Data.arr(data, "users")) if (Data.str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    /** The Facebook user id a token belongs to, or null. */
    String userIdByToken(String token) {
        if (token == null) return null;
        for (JsonElement e : Data.arr(data, "users"))
            if (token.equals(Data.str(e.getAsJsonObject(), "token"))) return Data.str(e.getAsJsonObject(), "id");
        return null;
    }

    /** The stand-in Facebook user's token (the first user with one). */
    String standInToken() {
        for (JsonElement e : Data.arr(data, "users"))
            if (Data.str(e.getAsJsonObject(), "token") != null) return Data.str(e.getAsJsonObject(), "token");
        return null;
    }

    Call.Reply handle(Call c) {
        List<String> p = new ArrayList<String>(c.path);
        if (!p.isEmpty() && p.get(0).matches("v\\d+\\.\\d+")) p.remove(0);
        if (!c.method.equals("GET") || !p.equals(java.util.Arrays.asList("me", "friends")))
            return Call.json(404, Call.obj("error", Call.obj("message", "Unknown path components", "type", "OAuthException", "code", 2500)));
        String token = c.q("access_token") != null ? c.q("access_token") : c.bearer();
        String me = userIdByToken(token);
        if (me == null)
            return Call.json(400, Call.obj("error", Call.obj("message", "Invalid OAuth access token.", "type", "OAuthException", "code", 190)));
        List<Object> l = new ArrayList<Object>();
        for (JsonElement e : Data.arr(user(me), "friends")) {
            JsonObject f = user(e.getAsString());
            l.add(Call.obj("id", Data.str(f, "id"), "name", Data.str(f, "name"), "picture", Call.obj("data",
                    Call.obj("is_silhouette", false, "url", Data.imageUrl(c.base, Data.str(f, "image"), "small"), "width", 130, "height", 130))));
        }
        // total_count here is only the number of friends listed, whereas the Graph API reports the
        // person's whole friend count there, which can be larger than the friends returned; the
        // API also sends a paging object, which this stub never sends.
        return Call.ok(Call.obj("data", l, "summary", Call.obj("total_count", l.size())));
    }
}
