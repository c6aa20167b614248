// Stand-in back end: stands in for the radio station's servers (served under /radio and
// /nowplaying): channel list with a stream it serves itself (a short WAV tone made in memory),
// the broadcast schedule for this week (station wall time with utcTimeOffset "0H:00:00"), the
// tracks last played, and the now-playing text file (artist, album, track in 40-character
// columns). Programmes and the track rotation come from data/radio.json; what plays is worked out
// from the clock, so the schedule, the last tracks and the now-playing line agree.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Radio {
    private final JsonObject data;
    private final List<JsonObject> tracks = new ArrayList<JsonObject>();
    private byte[] stream;

    Radio(Data d) {
        data = d.load("radio.json");
        for (JsonElement e : Data.arr(data, "tracks")) tracks.add(e.getAsJsonObject());
    }

    boolean hasTrack(String code) {
        for (JsonObject t : tracks) if (Data.str(t, "code").equals(code)) return true;
        return false;
    }

    /** The Spotify track id of a radio track code, or null. */
    String spotifyIdOf(String code) {
        for (JsonObject t : tracks) if (Data.str(t, "code").equals(code)) return Data.str(t, "spotify");
        return null;
    }

    private ZoneOffset zone() {
        return ZoneOffset.ofHours(Data.num(data, "utcOffsetHours"));
    }

    private JsonObject channel(String id) {
        for (JsonElement e : Data.arr(data, "channels")) if (Data.str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    Call.Reply handle(Call c) {
        if (!c.method.equals("GET")) return Call.notFound();
        String a = c.seg(0);
        int n = c.path.size();
        if (n == 1 && "channels".equals(a)) {
            List<Object> l = new ArrayList<Object>();
            for (JsonElement e : Data.arr(data, "channels")) l.add(channel(c, e.getAsJsonObject()));
            return Call.ok(Call.obj("data", l));
        }
        if (n == 2 && "stream".equals(a)) {
            String file = c.seg(1);
            if (!file.endsWith(".wav") || channel(file.substring(0, file.length() - 4)) == null) return Call.notFound();
            // Every channel gets the same tone, made once on first request and then reused for all
            // later requests, whereas a real station stream carries each channel's own live
            // broadcast.
            if (stream == null) stream = Media.wav(Data.num(data, "streamSeconds"), 440);
            return new Call.Reply(200, "audio/wav", stream);
        }
        if (n == 3 && "channels".equals(a) && channel(c.seg(1)) != null) {
            if ("lasttracks".equals(c.seg(2))) return lastTracks(c);
            if ("broadcasts".equals(c.seg(2))) return schedule(c);
        }
        return Call.notFound();
    }

    /** GET /nowplaying/track.txt */
    Call.Reply nowPlaying(Call c) {
        if (!c.method.equals("GET") || !"track.txt".equals(c.route())) return Call.notFound();
        JsonObject t = tracks.get((int) playing(Instant.now().getEpochSecond())[0]);
        String line = pad(Data.str(t, "artist")) + pad(Data.str(t, "album")) + pad(Data.str(t, "name")) + "\n";
        return new Call.Reply(200, "text/plain; charset=UTF-8", line.getBytes(StandardCharsets.UTF_8));
    }

    private static String pad(String s) {
        StringBuilder sb = new StringBuilder(s.length() > 40 ? s.substring(0, 40) : s);
        while (sb.length() < 40) sb.append(' ');
        return sb.toString();
    }

    /** Index of the track playing at an epoch second and the second it started. */
    private long[] playing(long at) {
        long cycle = 0;
        for (JsonObject t : tracks) cycle += Data.num(t, "seconds");
        long pos = at % cycle, start = at - pos;
        for (int i = 0; ; i++) {
            long len = Data.num(tracks.get(i), "seconds");
            if (pos < len) return new long[]{i, start};
            pos -= len;
            start += len;
        }
    }

    private Map<String, Object> channel(Call c, JsonObject ch) {
        List<Object> streams = new ArrayList<Object>();
        streams.add(Call.obj("url", c.base + "/radio/stream/" + Data.str(ch, "id") + ".wav", "streamProtocol", "HTTP", "streamCodec", "WAV", "delay", 0));
        return Call.obj("id", Data.str(ch, "id"), "title", Data.str(ch, "title"), "images", Data.images(c.base, Data.str(ch, "image")),
                "squareImages", Data.images(c.base, Data.str(ch, "squareImage")), "streams", streams);
    }

    private Call.Reply lastTracks(Call c) {
        List<Object> l = new ArrayList<Object>();
        long[] now = playing(Instant.now().getEpochSecond());
        long start = now[1];
        for (int k = 1, i = (int) now[0]; k <= Data.num(data, "lastTracks"); k++) {
            i = (i + tracks.size() - 1) % tracks.size();
            JsonObject t = tracks.get(i);
            start -= Data.num(t, "seconds");
            l.add(Call.obj("id", Data.str(t, "code") + "-" + start,
                    "start", Data.fmt(LocalDateTime.ofEpochSecond(start, 0, zone())), "duration", Data.num(t, "seconds") * 1000,
                    "track", Call.obj("name", Data.str(t, "name"), "code", Data.str(t, "code")),
                    "artist", Call.obj("name", Data.str(t, "artist"), "code", Data.str(t, "artistCode")),
                    "album", Call.obj("name", Data.str(t, "album"), "cover", Data.imageUrl(c.base, Data.str(t, "image"), "medium"), "code", Data.str(t, "albumCode"))));
        }
        return Call.ok(Call.obj("data", l));
    }

    private Call.Reply schedule(Call c) {
        int hours = Data.num(data, "utcOffsetHours");
        String offset = "0" + hours + ":00:00";
        LocalDate today = LocalDateTime.now(zone()).toLocalDate();
        List<Object> l = new ArrayList<Object>();
        for (int day = 0; day < Data.num(data, "scheduleDays"); day++) {
            for (JsonElement e : Data.arr(data, "programs")) {
                JsonObject p = e.getAsJsonObject(), h = p.getAsJsonObject("host");
                LocalDateTime start = today.plusDays(day).atTime(LocalTime.parse(Data.str(p, "start")));
                LocalDateTime end = today.plusDays(day).atTime(LocalTime.parse(Data.str(p, "end")));
                if (!end.isAfter(start)) end = end.plusDays(1);
                l.add(Call.obj("program", Call.obj("title", Data.str(p, "title"), "textSummary", Data.str(p, "summary"),
                                "images", Data.images(c.base, Data.str(p, "image")),
                                "host", Call.obj("name", Data.str(h, "name"), "info", Data.str(h, "info"), "urlTitle", Data.str(h, "urlTitle"),
                                        "images", Data.images(c.base, Data.str(h, "image")))),
                        "startDate", Data.fmt(start), "endDate", Data.fmt(end), "utcTimeOffset", offset));
            }
        }
        return Call.ok(Call.obj("data", l));
    }
}
