// Stand-in back end: stands in for the image host (placeholder images: a solid-colour PNG made in
// memory for each image code in the data, served under /images/<code>/<size>.png) and for the
// radio stream's audio (a short WAV tone made in memory).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Media {
    private static final int[] COLOURS = {0xC0392B, 0x2980B9, 0x27AE60, 0x8E44AD, 0xD35400, 0x16A085, 0x2C3E50, 0xF39C12};

    private final Data data;

    Media(Data data) {
        this.data = data;
    }

    /** GET /images/<code>/<size>.png */
    Call.Reply image(Call c) {
        String route = c.route();
        int slash = route.lastIndexOf('/');
        if (slash < 0 || !route.endsWith(".png")) return Call.notFound();
        String code = route.substring(0, slash);
        int side = side(route.substring(slash + 1, route.length() - 4));
        if (side == 0 || !data.imageCodes.contains(code)) return Call.notFound();
        return new Call.Reply(200, "image/png", png(side, side, COLOURS[Math.abs(code.hashCode()) % COLOURS.length]));
    }

    private static int side(String size) {
        String[] sizes = Data.SIZES;
        int[] sides = {64, 96, 160, 320, 640, 800, 1024, 400};
        for (int i = 0; i < sizes.length; i++) if (sizes[i].equals(size)) return sides[i];
        return 0;
    }

    static byte[] png(int w, int h, int rgb) {
        try {
            byte[] raw = new byte[h * (1 + 3 * w)];
            for (int y = 0, i = 0; y < h; y++) {
                raw[i++] = 0;
                for (int x = 0; x < w; x++) {
                    raw[i++] = (byte) (rgb >> 16);
                    raw[i++] = (byte) (rgb >> 8);
                    raw[i++] = (byte) rgb;
                }
            }
            Deflater d = new Deflater();
            d.setInput(raw);
            d.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!d.finished()) z.write(buf, 0, d.deflate(buf));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(ihdr);
            o.writeInt(w);
            o.writeInt(h);
            o.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        DataOutputStream o = new DataOutputStream(out);
        o.writeInt(body.length);
        byte[] t = type.getBytes("US-ASCII");
        o.write(t);
        o.write(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        o.writeInt((int) crc.getValue());
    }

    /** A mono 16-bit PCM WAV of the given seconds: a tone that fades in and out. */
    static byte[] wav(int seconds, double hz) {
        int rate = 22050, n = rate * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + 2 * n);
        writeAscii(out, "RIFF");
        le(out, 36 + 2 * n, 4);
        writeAscii(out, "WAVE");
        writeAscii(out, "fmt ");
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, rate, 4);
        le(out, rate * 2, 4);
        le(out, 2, 2);
        le(out, 16, 2);
        writeAscii(out, "data");
        le(out, 2 * n, 4);
        for (int i = 0; i < n; i++) {
            double env = Math.min(1.0, Math.min(i, n - i) / (rate * 0.2));
            le(out, (int) (Math.sin(2 * Math.PI * hz * i / rate) * 8000 * env), 2);
        }
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        for (int i = 0; i < s.length(); i++) out.write(s.charAt(i));
    }

    private static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) out.write(v >> (8 * i));
    }
}
