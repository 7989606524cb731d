package br.com.pelnero;

import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;
import android.widget.TextView;

import com.android.tools.r8.RecordTag;
import com.google.transit.realtime.GtfsRealtime;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class RadarGtfs {
    private static final String BASE = "https://dados.mobilidade.rio/gtfs/";
    private static final Set<String> BUS = Set.of("685","383","363","353"), BRT = Set.of("42");
    /**
     * Shared cache written only by the synchronized routes(); loadedAt is the wall-clock
     * millisecond time of the last successful load.
     */
    private static Map<String,String> routes; private static long loadedAt;
    /**
     * Opens the request and forces the response; any status other than 200, including a redirect
     * since following is off, disconnects and throws, and otherwise the caller must disconnect.
     */
    private static HttpURLConnection connect(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(12000); c.setReadTimeout(15000); c.setInstanceFollowRedirects(false);
        c.setRequestProperty("User-Agent", "PelneRo/0.14");
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) { int code = c.getResponseCode(); c.disconnect(); throw new IOException("HTTP " + code); }
        return c;
    }
    // Splits one CSV line, honouring quoted fields and doubled quotes.
    private static List<String> csv(String line) {
        List<String> out = new ArrayList<>(); StringBuilder cur = new StringBuilder(); boolean quoted = false;
        for (int i = 0; i < line.length(); i++) { char ch = line.charAt(i); if (ch == '"') { if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') { cur.append('"'); i++; } else quoted = !quoted; } else if (ch == ',' && !quoted) { out.add(cur.toString()); cur.setLength(0); } else cur.append(ch); }
        out.add(cur.toString()); return out;
    }
    /**
     * Null becomes "", "brt-042" becomes "42" and "0685" becomes "685", while any other value is
     * returned upper-cased and trimmed but otherwise unchanged.
     */
    static String normalizeLine(String raw) {
        String value = raw == null ? "" : raw.strip().toUpperCase(Locale.ROOT);
        if (value.matches("(?:BRT[ :_-]*)?0*42")) return "42";
        return value.matches("0*(685|383|363|353)") ? value.replaceFirst("^0+", "") : value;
    }
    // Route id to line catalogue, cached for twelve hours.
    private static synchronized Map<String,String> routes() throws IOException {
        // A cached map younger than 43,200,000 ms is returned without network access; the cache is
        // replaced only at the end, so a failed load leaves the old map and is retried on the next
        // call.
        long now = System.currentTimeMillis(); if (routes != null && now - loadedAt < 43200000L) return routes;
        HttpURLConnection c = connect(BASE + "schedule");
        Map<String,String> result = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(c.getInputStream()))) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                // Only entries named routes.txt, at the root or in a folder, are parsed; an empty
                // one is skipped and the scan moves to the next entry.
                if (e.getName().equals("routes.txt") || e.getName().endsWith("/routes.txt")) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(zip, StandardCharsets.UTF_8)); String header = r.readLine();
                    // A byte-order mark is removed so the first column name still matches, and a
                    // file missing either required column aborts the load.
                    if (header == null) continue; List<String> h = csv(header.replace("\ufeff", "")); int id = h.indexOf("route_id"), name = h.indexOf("route_short_name");
                    if (id < 0 || name < 0) throw new IOException("Colunas GTFS ausentes");
                    // Rows too short for both columns are ignored, and putIfAbsent keeps the first
                    // line seen for a repeated route id; more than 20,000 ids aborts the load.
                    String row; while ((row = r.readLine()) != null) { List<String> f = csv(row); if (f.size() > Math.max(id, name)) { String rid = f.get(id).strip(), rname = f.get(name).strip(), normalized = normalizeLine(rname); if (BUS.contains(normalized) || BRT.contains(normalized)) Log.i("RadarGtfs", "CATALOGO " + rid + " => " + rname + " => " + normalized); if (!rid.isEmpty() && !normalized.isEmpty()) result.putIfAbsent(rid, normalized); } if (result.size() > 20000) throw new IOException("GTFS excessivo"); }
                }
            }
        } finally { c.disconnect(); }
        if (result.isEmpty()) throw new IOException("Sem linhas no GTFS");
        // Logs which tracked lines ended up with no route id, since those lines can never be
        // matched in the feeds.
        Set<String> requested = new TreeSet<>(BUS); requested.addAll(BRT); requested.removeAll(result.values()); Log.i("RadarGtfs", "CATALOGO " + result.size() + " IDs; linhas ausentes: " + requested);
        routes = result; loadedAt = now; return result;
    }
    private static GtfsRealtime.FeedMessage readFeed(String url) throws IOException {
        // Reading at most one byte past the 16 MiB limit is enough to tell an oversized feed from
        // one exactly at the limit; an empty body is also rejected.
        HttpURLConnection c = connect(url); try (InputStream in = c.getInputStream()) { byte[] b = in.readNBytes(16777217); if (b.length == 0 || b.length > 16777216) throw new IOException("Tamanho de feed inválido"); return GtfsRealtime.FeedMessage.parseFrom(b); } finally { c.disconnect(); }
    }
    private static GtfsRealtime.FeedMessage feed(String mode) throws IOException {
        // Only the two known mode names can reach the URL path.
        if (!mode.equals("onibus") && !mode.equals("brt")) throw new IOException("Modo inválido");
        GtfsRealtime.FeedMessage feed = readFeed(BASE + "realtime/" + mode + "/vehicle-positions");
        // These counts and the up to 20 sample route ids are used only for logging; the returned
        // feed is not filtered.
        Set<String> samples = new TreeSet<>(); int total = 0, fresh = 0; long now = System.currentTimeMillis()/1000; for (GtfsRealtime.FeedEntity e : feed.getEntityList()) if (e.hasVehicle()) { total++; GtfsRealtime.VehiclePosition v = e.getVehicle(); if (v.hasTimestamp() && v.getTimestamp() > 0 && now - v.getTimestamp() <= 180 && v.getTimestamp() <= now + 60) fresh++; if (v.hasTrip() && v.getTrip().hasRouteId() && samples.size() < 20) samples.add(v.getTrip().getRouteId()); }
        Log.i("RadarGtfs", "SOURCE_" + mode + " total=" + total + " fresh=" + fresh + " route_ids=" + samples);
        return feed;
    }
    /**
     * An unknown route id maps to "", which belongs to neither tracked set, so callers drop that
     * vehicle.
     */
    private static String lineFor(Map<String,String> catalog, String id) { String value = catalog.get(id); return value == null ? "" : value; }
    /**
     * A header without a timestamp passes; only a present one outside 180 s past or 60 s future
     * rejects the whole feed.
     */
    private static void validateHeader(GtfsRealtime.FeedMessage feed, long now) throws IOException { if (feed.getHeader().hasTimestamp()) { long ts = feed.getHeader().getTimestamp(); if (ts <= 0 || now - ts > 180 || ts > now + 60) throw new IOException("Feed sem horário recente"); } }
    private static String summarize(String mode, Set<String> allowed, Map<String,String> catalog, SharedPreferences p, String prefix) throws IOException {
        // Every allowed line starts at zero, so it is listed even with no vehicles. The reference
        // point is read as strings under prefix+"Lat" and prefix+"Lon", and an unparsable value
        // turns distances off rather than failing.
        GtfsRealtime.FeedMessage feed = feed(mode); long now = System.currentTimeMillis()/1000; validateHeader(feed, now); Map<String,Integer> counts = new TreeMap<>(); Map<String,Float> nearest = new HashMap<>(); for (String route : allowed) counts.put(route, 0); boolean hasHome = p.contains(prefix+"Lat") && p.contains(prefix+"Lon"); double hLat = 0, hLon = 0; if (hasHome) try { hLat=Double.parseDouble(p.getString(prefix+"Lat","")); hLon=Double.parseDouble(p.getString(prefix+"Lon","")); } catch (Exception e) { hasHome=false; }
        // Only globally valid coordinates are counted. Location.distanceBetween gives metres, and
        // merge with Math::min keeps the closest vehicle per line.
        for (GtfsRealtime.FeedEntity entity : feed.getEntityList()) { if (!entity.hasVehicle()) continue; GtfsRealtime.VehiclePosition v = entity.getVehicle(); if (!v.hasTrip() || !v.hasPosition() || !v.getTrip().hasRouteId() || !v.hasTimestamp()) continue; long ts = v.getTimestamp(); if (ts <= 0 || now - ts > 180 || ts > now + 60) continue; String route = lineFor(catalog, v.getTrip().getRouteId()); if (!allowed.contains(route)) continue; float lat=v.getPosition().getLatitude(), lon=v.getPosition().getLongitude(); if (!Float.isFinite(lat) || !Float.isFinite(lon) || lat < -90 || lat > 90 || lon < -180 || lon > 180) continue; counts.put(route, counts.get(route)+1); if (hasHome) { float[] result = new float[1]; Location.distanceBetween(hLat, hLon, lat, lon, result); nearest.merge(route, result[0], Math::min); } }
        // The TreeMap lists lines in string order. A line absent from the catalogue is flagged
        // instead of shown as zero. Metres are printed as km with one pt-BR decimal, so 1234 m
        // reads "1,2 km".
        StringBuilder out = new StringBuilder(); for (String route : counts.keySet()) { out.append(route).append(": "); if (!catalog.containsValue(route)) out.append("linha não identificada no catálogo\n"); else { out.append(counts.get(route)).append(" veículo(s) com GPS recente"); if (nearest.containsKey(route)) out.append(" • mais próximo a ").append(String.format(Locale.forLanguageTag("pt-BR"), "%.1f km", nearest.get(route)/1000)); out.append('\n'); } }
        // Trimming removes the final newline so the bus and BRT blocks join with exactly one line
        // break.
        if (counts.values().stream().mapToInt(Integer::intValue).sum() > 0) Log.i("RadarGtfs", "LIVE_MATCH_" + mode + " " + counts); return out.toString().trim();
    }
    /**
     * Record-like value whose equality, hash and text all come from the field array in the order
     * line, km, timestamp, via RecordSupport.
     */
    static final class VehicleSample extends RecordTag {
        private final String line; private final double km; private final long timestamp;
        VehicleSample(String line, double km, long timestamp) { this.line=line; this.km=km; this.timestamp=timestamp; }
        public String line() { return line; }
        public double km() { return km; }
        public long timestamp() { return timestamp; }
        /**
         * Two samples are equal only when both are VehicleSample and all three fields match; km
         * and timestamp are compared as boxed values.
         */
        @Override public final boolean equals(Object other) { return fieldsEqual(other); }
        @Override public final int hashCode() { return RecordSupport.hash(getClass(), fieldValues()); }
        @Override public final String toString() { return RecordSupport.describe(fieldValues(), VehicleSample.class, "line;km;timestamp"); }
        private boolean fieldsEqual(Object other) { if (other == null || getClass() != other.getClass()) return false; return Arrays.equals(fieldValues(), ((VehicleSample)other).fieldValues()); }
        private Object[] fieldValues() { return new Object[] { line, km, timestamp }; }
    }
    /**
     * Distances are in km from the given point, computed with Plan.distance, and the map key is
     * line/vehicle id. Catalogue or feed failures propagate as IOException.
     */
    static Map<String, VehicleSample> nearby(boolean brt, double latitude, double longitude) throws IOException {
        Map<String,String> catalog = routes(); Set<String> allowed = brt ? BRT : BUS; GtfsRealtime.FeedMessage feed = feed(brt ? "brt" : "onibus");
        long now = System.currentTimeMillis()/1000; validateHeader(feed, now); Map<String,VehicleSample> result = new HashMap<>();
        for (GtfsRealtime.FeedEntity entity : feed.getEntityList()) {
            if (!entity.hasVehicle()) continue; GtfsRealtime.VehiclePosition v = entity.getVehicle();
            if (!v.hasTrip() || !v.getTrip().hasRouteId() || !v.hasPosition() || !v.hasTimestamp()) continue;
            String line = lineFor(catalog, v.getTrip().getRouteId()); if (!allowed.contains(line)) continue;
            long ts = v.getTimestamp(); if (ts <= 0 || now - ts > 180 || ts > now + 60) continue;
            // Only positions inside the Rio de Janeiro area are accepted.
            double lat=v.getPosition().getLatitude(), lon=v.getPosition().getLongitude(); if (!Double.isFinite(lat) || !Double.isFinite(lon) || lat < -23.2 || lat > -22.5 || lon < -44 || lon > -42.8) continue;
            // Uses the vehicle descriptor's id when present, otherwise the entity id; a vehicle
            // with neither gets no key and is skipped.
            String vehicleId = v.hasVehicle() && v.getVehicle().hasId() ? v.getVehicle().getId() : entity.getId(); if (vehicleId.isEmpty()) continue;
            String key = line + "/" + vehicleId; VehicleSample sample = new VehicleSample(line, Plan.distance(latitude, longitude, lat, lon), ts*1000);
            // For the same key only a strictly newer sample replaces the stored one, so with equal
            // timestamps the first sample kept wins; timestamps are stored in milliseconds.
            if (result.containsKey(key) && result.get(key).timestamp() >= sample.timestamp()) continue; result.put(key, sample);
        }
        return result;
    }
    /**
     * The first setText runs on the caller's thread, so this must be called where the view may be
     * touched. The network work runs on the "radar-gtfs" thread.
     */
    static void refresh(SharedPreferences p, TextView out) {
        out.setText("Consultando dados oficiais de ônibus e BRT…");
        // A catalogue failure replaces the whole text with a general message. Failures in the bus
        // or BRT feed only replace that mode's line, so one working feed still shows its data.
        new Thread(() -> { String result; try { Map<String,String> catalog = routes(); boolean bus=false, brt=false; String busText; try { busText = summarize("onibus", BUS, catalog, p, "bus"); bus = true; } catch (Exception e) { Log.w("RadarGtfs", "Ônibus: falha", e); busText = "Ônibus: dados indisponíveis."; } String brtText; try { brtText = summarize("brt", BRT, catalog, p, "brt"); brt = true; } catch (Exception e) { Log.w("RadarGtfs", "BRT: falha", e); brtText = "BRT: dados indisponíveis."; } result = busText + "\n" + brtText + "\nFonte: SMTR / Prefeitura do Rio (CC BY 4.0). Distância em linha reta, sem previsão de chegada ou confirmação do sentido."; if (bus && brt) Log.i("RadarGtfs", "FEEDS_OK"); } catch (Exception e) { Log.w("RadarGtfs", "Dados não validados", e); result = "GPS indisponível neste momento. Horários do plano continuam estimados."; }
            // The result is copied to a final local for the lambda and posted back so the view is
            // updated on its own thread.
            String finalResult = result; out.post(() -> out.setText(finalResult)); }, "radar-gtfs").start();
    }
}
