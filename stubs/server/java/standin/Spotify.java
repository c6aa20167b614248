// Stand-in back end: stands in for the app's own Spotify back end (BabylonSpotifyService, served
// under /spotify: swap an authorisation code for tokens, refresh, add a track to a member's
// playlist) and for the Spotify Web API subset the app calls (served under /webapi/v1:
// tracks/{id}, artists/{id}, with the Web API's JSON shape). The Spotify login stand-in hands out
// codes with the prefix in data/spotify.json; each code is swapped once. Tracks and artists come
// from data/spotify.json.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Tokens issued by the swap and refresh calls live only in memory and are the same sets that the
 * playlist and Web API calls check, so a client must swap a code before either will answer.
 */
final class Spotify {
    private final StandInServer server;
    private final JsonObject data;
    private final Set<String> usedCodes = new HashSet<String>();
    private final Set<String> accessTokens = new HashSet<String>();
    private final Set<String> refreshTokens = new HashSet<String>();
    /** Tracks added to playlists: memberGuid, playlistName, spotifyTrackId, trackName, likeType. */
    final List<Map<String, Object>> playlistAdditions = new ArrayList<Map<String, Object>>();

    Spotify(StandInServer server, Data d) {
        this.server = server;
        data = d.load("spotify.json");
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    boolean knownRefreshToken(String t) {
        return t != null && refreshTokens.contains(t);
    }

    /** A track by id or by "spotify:track:" URI, or null. */
    JsonObject track(String id) {
        return find("tracks", id == null ? null : id.replace("spotify:track:", ""));
    }

    private JsonObject find(String list, String id) {
        for (JsonElement e : Data.arr(data, list)) if (Data.str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    /** Under /spotify: spotify/swap, spotify/refresh, playlist/add. */
    Call.Reply handle(Call c) {
        String r = c.route();
        if (!c.method.equals("POST")) return Call.notFound();
        if (r.equals("spotify/swap")) {
            String code = c.form.get("code");
            if (code == null || !code.startsWith(Data.str(data, "codePrefix")) || !usedCodes.add(code))
                return Call.json(400, Call.obj("error", "invalid_grant", "error_description", "Invalid authorization code"));
            String access = newToken(), refresh = newToken();
            accessTokens.add(access);
            refreshTokens.add(refresh);
            return Call.ok(Call.obj("access_token", access, "refresh_token", refresh, "token_type", "Bearer", "expires_in", 3600));
        }
        if (r.equals("spotify/refresh")) {
            if (!knownRefreshToken(c.form.get("refresh_token")))
                return Call.json(400, Call.obj("error", "invalid_grant", "error_description", "Invalid refresh token"));
            String access = newToken();
            accessTokens.add(access);
            return Call.ok(Call.obj("access_token", access, "token_type", "Bearer", "expires_in", 3600));
        }
        if (r.equals("playlist/add")) return addToPlaylist(c);
        return Call.notFound();
    }

    private static Call.Reply playlistError(int code, String description) {
        return Call.ok(Call.obj("data", null, "error", Call.obj("errorCode", code, "errorDescription", description)));
    }

    private Call.Reply addToPlaylist(Call c) {
        JsonObject b = c.json();
        if (b == null || Data.str(b, "playlistName") == null || Data.str(b, "trackId") == null)
            return Call.json(400, Call.obj("data", null, "error", Call.obj("errorCode", 5, "errorDescription", "playlistName and trackId are required")));
        if (!accessTokens.contains(Data.str(b, "spotifyAccessToken"))) return playlistError(7, "The Spotify token was refused");
        String guid = Data.str(b, "memberGuid");
        if (guid == null || !server.crm.members.containsKey(guid)) return playlistError(9, "Unknown member");
        JsonObject t = null;
        if ("radio".equals(Data.str(b, "likeType"))) {
            String spotifyId = server.radio.spotifyIdOf(Data.str(b, "trackId"));
            t = spotifyId == null ? null : track(spotifyId);
        } else if ("spotify".equals(Data.str(b, "likeType"))) {
            t = track(Data.str(b, "trackId"));
        }
        if (t == null) return playlistError(4, "Song not found");
        String playlist = Data.str(b, "playlistName"), id = Data.str(t, "id");
        boolean isNew = true, present = false;
        for (Map<String, Object> a : playlistAdditions) {
            if (a.get("memberGuid").equals(guid) && a.get("playlistName").equals(playlist)) {
                isNew = false;
                present |= a.get("spotifyTrackId").equals(id);
            }
        }
        if (!present)
            playlistAdditions.add(Call.obj("memberGuid", guid, "playlistName", playlist, "spotifyTrackId", id,
                    "trackName", Data.str(b, "trackName"), "likeType", Data.str(b, "likeType")));
        return Call.ok(Call.obj("data", Call.obj("plalistName", playlist, "spotifyTrackId", id, "isPlaylistNew", isNew)));
    }

    /** Under /webapi/v1: tracks/{id}, artists/{id}. */
    Call.Reply webApi(Call c) {
        if (!c.method.equals("GET") || c.path.size() != 2) return webError(404, "Service not found");
        String a = c.header("Authorization");
        // Any access token issued here stays valid until the server stops, even though the replies
        // say expires_in 3600; real Spotify access tokens expire after an hour and the Web API
        // then answers 401.
        if (a == null || !a.startsWith("Bearer ") || !accessTokens.contains(a.substring(7).trim())) return webError(401, "Invalid access token");
        if (c.seg(0).equals("tracks")) {
            // A spotify:track: prefix is stripped here, so a URI in the path still finds the
            // track; the real Web API takes only the bare id in this path.
            JsonObject t = track(c.seg(1));
            return t == null ? webError(404, "non existing id") : Call.ok(track(c, t));
        }
        if (c.seg(0).equals("artists")) {
            JsonObject t = find("artists", c.seg(1).replace("spotify:artist:", ""));
            return t == null ? webError(404, "non existing id") : Call.ok(artist(c, t));
        }
        return webError(404, "Service not found");
    }

    private static Call.Reply webError(int status, String message) {
        return Call.json(status, Call.obj("error", Call.obj("status", status, "message", message)));
    }

    private static List<Object> images(Call c, String code) {
        List<Object> l = new ArrayList<Object>();
        l.add(Call.obj("url", Data.imageUrl(c.base, code, "large"), "width", 640, "height", 640));
        l.add(Call.obj("url", Data.imageUrl(c.base, code, "medium"), "width", 320, "height", 320));
        l.add(Call.obj("url", Data.imageUrl(c.base, code, "thumb"), "width", 64, "height", 64));
        return l;
    }

    private Map<String, Object> track(Call c, JsonObject t) {
        List<Object> artists = new ArrayList<Object>();
        for (JsonElement e : Data.arr(t, "artists")) {
            JsonObject ar = find("artists", e.getAsString());
            artists.add(Call.obj("id", Data.str(ar, "id"), "name", Data.str(ar, "name"), "type", "artist", "uri", "spotify:artist:" + Data.str(ar, "id")));
        }
        JsonObject album = t.getAsJsonObject("album");
        // Only part of the real track object is built, with fields such as href, popularity,
        // external_urls and preview_url left out, and the album gets the same three fixed image
        // sizes every time.
        Map<String, Object> o = new LinkedHashMap<String, Object>();
        o.put("id", Data.str(t, "id"));
        o.put("name", Data.str(t, "name"));
        o.put("type", "track");
        o.put("uri", "spotify:track:" + Data.str(t, "id"));
        o.put("duration_ms", Data.num(t, "duration_ms"));
        o.put("artists", artists);
        o.put("album", Call.obj("id", Data.str(album, "id"), "name", Data.str(album, "name"), "type", "album",
                "uri", "spotify:album:" + Data.str(album, "id"), "images", images(c, Data.str(album, "image"))));
        return o;
    }

    private Map<String, Object> artist(Call c, JsonObject a) {
        return Call.obj("id", Data.str(a, "id"), "name", Data.str(a, "name"), "type", "artist",
                "uri", "spotify:artist:" + Data.str(a, "id"), "images", images(c, Data.str(a, "image")));
    }
}
