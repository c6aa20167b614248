// Stand-in back end: stands in for all the app's servers on one localhost port (JDK HttpServer +
// Gson), each under its own prefix: /cms (content), /crm, /loyalty, /pns (push list), /spotify
// (the app's Spotify back end), /radio, /nowplaying/track.txt, /webapi/v1 (Spotify Web API
// subset), /graph (Facebook Graph subset), /images/... (placeholder images). Data: stubs/server/data
// (system property standin.data overrides). Run alone: java standin.StandInServer [port].
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {
    private interface Route {
        Call.Reply handle(Call c);
    }

    final Crm crm;
    final Cms cms;
    final Loyalty loyalty;
    final Pns pns;
    final Radio radio;
    final Spotify spotify;
    final Graph graph;
    private final Media media;
    private final HttpServer http;
    private final ExecutorService executor;
    /** The paths a reply has gone out to. */
    private final Set<String> answered = new HashSet<String>();

    private StandInServer(int port) throws IOException {
        Data data = new Data();
        graph = new Graph(data);
        crm = new Crm(this, data);
        cms = new Cms(this, data);
        loyalty = new Loyalty(this, data);
        pns = new Pns(this, data);
        radio = new Radio(data);
        spotify = new Spotify(this, data);
        media = new Media(data);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        route("/cms", new Route() { public Call.Reply handle(Call c) { return cms.handle(c); } });
        route("/crm", new Route() { public Call.Reply handle(Call c) { return crm.handle(c); } });
        route("/loyalty", new Route() { public Call.Reply handle(Call c) { return loyalty.handle(c); } });
        route("/pns", new Route() { public Call.Reply handle(Call c) { return pns.handle(c); } });
        route("/spotify", new Route() { public Call.Reply handle(Call c) { return spotify.handle(c); } });
        route("/radio", new Route() { public Call.Reply handle(Call c) { return radio.handle(c); } });
        route("/nowplaying", new Route() { public Call.Reply handle(Call c) { return radio.nowPlaying(c); } });
        route("/webapi/v1", new Route() { public Call.Reply handle(Call c) { return spotify.webApi(c); } });
        route("/graph", new Route() { public Call.Reply handle(Call c) { return graph.handle(c); } });
        route("/images", new Route() { public Call.Reply handle(Call c) { return media.image(c); } });
        route("/", new Route() { public Call.Reply handle(Call c) { return Call.notFound(); } });
        executor = Executors.newFixedThreadPool(4);
        http.setExecutor(executor);
        http.start();
    }

    private void route(String prefix, final Route r) {
        http.createContext(prefix, new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                Call.Reply reply;
                try {
                    Call c = new Call(ex, port());
                    String rest = ex.getRequestURI().getRawPath().substring(ex.getHttpContext().getPath().length());
                    if (!rest.isEmpty() && !rest.startsWith("/") && !ex.getHttpContext().getPath().equals("/")) {
                        reply = Call.notFound();
                    } else {
                        synchronized (StandInServer.this) {
                            reply = r.handle(c);
                        }
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    reply = Call.json(500, Call.obj("Message", "stand-in server error: " + e));
                }
                ex.getResponseHeaders().set("Content-Type", reply.type);
                boolean head = ex.getRequestMethod().equals("HEAD");
                ex.sendResponseHeaders(reply.status, head ? -1 : reply.bytes.length == 0 ? -1 : reply.bytes.length);
                OutputStream out = ex.getResponseBody();
                if (!head) out.write(reply.bytes);
                out.close();
                synchronized (StandInServer.this) {
                    answered.add(ex.getRequestURI().getPath());
                }
            }
        });
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server could not start on port " + port, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Points every client setting at this server and sets the stand-in Facebook user's token. */
    public void applySettings() {
        String b = baseUrl();
        System.setProperty("babylon.cms.url", b + "/cms");
        System.setProperty("babylon.crm.url", b + "/crm");
        System.setProperty("babylon.loyalty.url", b + "/loyalty");
        System.setProperty("babylon.pns.url", b + "/pns");
        System.setProperty("babylon.spotify.url", b + "/spotify");
        System.setProperty("babylon.radio.url", b + "/radio");
        System.setProperty("babylon.nowplaying.url", b + "/nowplaying/track.txt");
        System.setProperty("spotify.webapi.url", b + "/webapi/v1");
        System.setProperty("facebook.graph.url", b + "/graph");
        System.setProperty("facebook.token", graph.standInToken());
    }

    // What the back end now holds, for tests.

    /** The member registered with this e-mail address, or null. */
    public synchronized Member member(String email) {
        return crm.byEmail(email);
    }

    /** True once a reply to this path has gone out. */
    public synchronized boolean answered(String path) {
        return answered.contains(path);
    }

    /** The kinds of the mails sent to this address ("verification", "password reset"), in order. */
    public synchronized List<String> mails(String email) {
        List<String> l = crm.mails.get(email.toLowerCase());
        return l == null ? new ArrayList<String>() : new ArrayList<String>(l);
    }

    /** A member's loyalty points (the sum of the ticket reads). */
    public synchronized int points(String memberGuid) {
        return loyalty.points(memberGuid);
    }

    /** The coupon code a member claimed for an event, or null. */
    public synchronized String couponCode(String eventId, String memberGuid) {
        Map<String, String> m = cms.claims.get(eventId);
        return m == null ? null : m.get(memberGuid);
    }

    /** Tracks added to Spotify playlists: memberGuid, playlistName, spotifyTrackId, trackName, likeType. */
    public synchronized List<Map<String, Object>> playlistAdditions() {
        return new ArrayList<Map<String, Object>>(spotify.playlistAdditions);
    }

    /** Contact forms received, each as its JSON text. */
    public synchronized List<String> forms() {
        List<String> l = new ArrayList<String>();
        for (Object f : cms.forms) l.add(f.toString());
        return l;
    }

    /** Notification uuids marked read. */
    public synchronized List<String> readNotifications() {
        return new ArrayList<String>(pns.readAt.keySet());
    }

    /** The PNS registration of a device (the register query's values), or null. */
    public synchronized Map<String, String> pnsDevice(String deviceId) {
        Map<String, String> d = pns.devices.get(deviceId);
        return d == null ? null : new LinkedHashMap<String, String>(d);
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
        System.out.println("stand-in Facebook token: " + s.graph.standInToken());
        Thread.currentThread().join();
    }
}
