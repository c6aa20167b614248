// Stand-in back end helper: reads the data files in stubs/server/data (system property
// standin.data overrides the folder). It stands in for the databases behind the app's servers:
// texts in English and Turkish, days relative to today, image codes served under /images/.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class Data {
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final String[] SIZES = {"thumb", "extraSmall", "small", "medium", "large", "extraLarge", "huge", "base"};

    /** Image codes found in the data; only these are served under /images/. */
    final Set<String> imageCodes = new HashSet<String>();
    private final File dir;

    Data() {
        dir = new File(System.getProperty("standin.data", "stubs/server/data"));
    }

    JsonObject load(String name) {
        try {
            JsonObject o = JsonParser.parseString(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            collectImages(o, null);
            return o;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in data " + new File(dir, name).getAbsolutePath() + " unreadable", e);
        }
    }

    private void collectImages(JsonElement e, String key) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) collectImages(m.getValue(), m.getKey());
        } else if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) collectImages(x, key);
        } else if (e.isJsonPrimitive() && key != null && (key.toLowerCase().endsWith("image") || "gallery".equals(key))) {
            imageCodes.add(e.getAsString());
        }
    }

    /** A text field: either a plain string or {"en": ..., "tr": ...}. */
    static String text(JsonElement e, String lang) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonObject()) {
            JsonElement t = e.getAsJsonObject().get(lang);
            return t == null ? e.getAsJsonObject().get("en").getAsString() : t.getAsString();
        }
        return e.getAsString();
    }

    static String text(JsonObject o, String key, String lang) {
        return text(o.get(key), lang);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static int num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? new JsonArray() : e.getAsJsonArray();
    }

    /** Local date-time of "day" (days from today) and "time" (HH:mm). */
    static LocalDateTime when(JsonObject o) {
        String time = str(o, "time");
        return LocalDate.now().plusDays(num(o, "day")).atTime(time == null ? LocalTime.MIDNIGHT : LocalTime.parse(time));
    }

    static String fmt(LocalDateTime t) {
        return t.format(DATE_TIME);
    }

    /** The CMS Images object for an image code, every size served by this server. */
    static Map<String, Object> images(String base, String code) {
        Map<String, Object> m = Call.obj();
        for (String size : SIZES) m.put(size, imageUrl(base, code, size));
        return m;
    }

    static String imageUrl(String base, String code, String size) {
        return base + "/images/" + code + "/" + size + ".png";
    }
}
