// Stand-in for two servers that can't be had here: the city's GTFS server (dados.mobilidade.rio:
// the schedule zip and the GTFS-realtime vehicle feeds of "onibus" and "brt") and the update
// channel (updates-channel.example: manifest.json). It serves both over HTTP on 127.0.0.1 and
// reads its data folder again on every request, so a run can change the data between two polls:
// routes.csv is zipped as the schedule's routes.txt, vehicles.csv (mode, route_id, vehicle_id,
// lat, lon, age in seconds) becomes each mode's FeedMessage, manifest.json is served as it is.
// https requests for those two hosts are sent to it; the app's URLs stay as they are.
package stubs;

import com.google.transit.realtime.GtfsRealtime;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class StandIn {
    static final Set<String> HOSTS = Set.of("dados.mobilidade.rio", "updates-channel.example");
    private StandIn() {}

    /**
     * Serves the given folder. The server and the https redirection start once per JVM; the port and
     * the folder live in system properties, which every class loader of the run shares.
     */
    public static synchronized void start(Path data) throws IOException {
        System.setProperty("standin.data", data.toAbsolutePath().toString());
        if (System.getProperty("standin.port") != null) return;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", StandIn::answer);
        server.start();
        System.setProperty("standin.port", Integer.toString(server.getAddress().getPort()));
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                if (!HOSTS.contains(u.getHost())) throw new IOException("No network here for " + u.getHost());
                return new URL("http", "127.0.0.1", Integer.getInteger("standin.port"), u.getFile()).openConnection();
            }
        });
    }

    static void answer(HttpExchange exchange) throws IOException {
        Path data = Path.of(System.getProperty("standin.data"));
        String path = exchange.getRequestURI().getPath();
        int code = 200; byte[] body;
        try {
            if (path.equals("/gtfs/schedule")) body = schedule(data.resolve("routes.csv"));
            else if (path.matches("/gtfs/realtime/(onibus|brt)/vehicle-positions")) body = feed(data.resolve("vehicles.csv"), path.split("/")[3]);
            else if (path.equals("/manifest.json")) body = Files.readAllBytes(data.resolve("manifest.json"));
            else throw new NoSuchFileException(path);
        } catch (NoSuchFileException e) {
            code = 404; body = e.getMessage().getBytes();
        } catch (RuntimeException | IOException e) {
            code = 500; body = String.valueOf(e).getBytes();
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    static byte[] schedule(Path routes) throws IOException {
        byte[] csv = Files.readAllBytes(routes);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The zip holds routes.txt alone, whereas a GTFS schedule under the standard also
            // carries agency, stops, trips and stop_times files, so only route data can be read
            // from it here.
            zip.putNextEntry(new ZipEntry("routes.txt")); zip.write(csv); zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** Rows of the other mode are skipped; a malformed row of this mode fails this feed alone. */
    static byte[] feed(Path vehicles, String mode) throws IOException {
        long now = System.currentTimeMillis() / 1000;
        GtfsRealtime.FeedMessage.Builder feed = GtfsRealtime.FeedMessage.newBuilder().setHeader(GtfsRealtime.FeedHeader.newBuilder().setGtfsRealtimeVersion("2.0").setTimestamp(now));
        List<String> rows = Files.readAllLines(vehicles);
        for (String row : rows.subList(1, rows.size())) {
            String[] f = row.split(",");
            if (!f[0].equals(mode)) continue;
            feed.addEntity(GtfsRealtime.FeedEntity.newBuilder().setId(f[2]).setVehicle(GtfsRealtime.VehiclePosition.newBuilder()
                    .setTrip(GtfsRealtime.TripDescriptor.newBuilder().setRouteId(f[1]))
                    .setVehicle(GtfsRealtime.VehicleDescriptor.newBuilder().setId(f[2]))
                    .setPosition(GtfsRealtime.Position.newBuilder().setLatitude(Float.parseFloat(f[3])).setLongitude(Float.parseFloat(f[4])))
                    .setTimestamp(now - Long.parseLong(f[5]))));
        }
        return feed.build().toByteArray();
    }
}
