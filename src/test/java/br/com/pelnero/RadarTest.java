/*
 * Tests the radar, the morning alert and the update check against files the app reads through
 * StandIn, started on a temporary folder. routes.csv is the line catalogue, vehicles.csv holds
 * positions and ages, and manifest.json describes an update. Each test rewrites these files to
 * shape what the app sees next. RadarGtfs caches the catalogue in a static field, so it is cleared
 * before each test and whenever a test rewrites routes.csv.
 */
package br.com.pelnero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandIn;

/** Jobs 8, 9, 10 and 13 against the stand-in servers, at 04:00 in Plan.ZONE on 2026-12-16. */
@RunWith(RobolectricTestRunner.class)
public class RadarTest {
    static final String ROUTES = "route_id,route_short_name\nO685,685\nO383,383\nO363,363\nB42,BRT 42\nO474,474\n";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    Path data; Application app; SharedPreferences p;

    /**
     * StandIn starts and the catalogue is written before the cache is cleared, so the app's first
     * lookup reads this test's file.
     */
    @Before public void standIn() throws IOException {
        data = folder.getRoot().toPath();
        StandIn.start(data);
        Files.writeString(data.resolve("routes.csv"), ROUTES);
        // Without this, a catalogue read by an earlier test would stay in the static field and the
        // new routes.csv would be ignored.
        ReflectionHelpers.setStaticField(RadarGtfs.class, "routes", null);
        app = RuntimeEnvironment.getApplication();
        p = app.getSharedPreferences(TripReceiver.PREF, 0);
    }

    /**
     * Replaces vehicles.csv with the header mode, route_id, vehicle_id, lat, lon, age_s plus the
     * given rows.
     */
    void vehicles(String... rows) throws IOException { Files.writeString(data.resolve("vehicles.csv"), "mode,route_id,vehicle_id,lat,lon,age_s\n" + String.join("\n", rows) + "\n"); }

    @Test public void job8_countsFreshVehiclesAndNearestPerLine() throws Exception {
        p.edit().putString("busLat", "-22.87").putString("busLon", "-43.3").putString("brtLat", "-22.85").putString("brtLon", "-43.27").commit();
        vehicles("onibus,O685,A1,-22.8592,-43.3,20", "onibus,O685,A2,-22.84,-43.3,40", "onibus,O383,A3,-22.87,-43.3,181",
                "onibus,O474,A4,-22.87,-43.3,5", "brt,B42,B1,-22.85,-43.2611,30");
        MainActivity a = MainActivityTest.launch();
        Screen.tap(a, "Consultar ônibus e BRT agora");
        String[] text = radarText(a).split("\n");
        assertEquals("353: linha não identificada no catálogo", text[0]);
        assertEquals("363: 0 veículo(s) com GPS recente", text[1]);
        assertEquals("383: 0 veículo(s) com GPS recente", text[2]);
        assertEquals("685: 2 veículo(s) com GPS recente • mais próximo a 1,2 km", text[3]);
        assertEquals("42: 1 veículo(s) com GPS recente • mais próximo a 0,9 km", text[4]);
        // One unparsable BRT coordinate makes the whole BRT line unavailable, while the bus lines
        // are still computed.
        vehicles("onibus,O685,A1,-22.8592,-43.3,20", "brt,B42,B1,-22.85,not-a-number,30");
        Screen.tap(a, "Consultar ônibus e BRT agora");
        text = radarText(a).split("\n");
        assertEquals("685: 1 veículo(s) com GPS recente • mais próximo a 1,2 km", text[3]);
        assertEquals("BRT: dados indisponíveis.", text[4]);
    }

    /**
     * Button labels appear in brackets in Screen.texts, so the radar result is the text right
     * after the button's label.
     */
    static String radarText(MainActivity a) {
        List<String> texts = Screen.texts(a.getWindow().getDecorView());
        return texts.get(texts.indexOf("[Consultar ônibus e BRT agora]") + 1);
    }

    /**
     * The BOM is dropped, and quoted fields may hold commas and doubled quotes. The short row X1
     * is skipped, and columns are found by header name. "0685" and "brt-042" both key as plain
     * numbers, 685 and 42. Without route_short_name, nearby throws IOException.
     */
    @Test public void scheduleCsvHonoursQuotesBomShortRowsAndNeedsItsColumns() throws Exception {
        Files.writeString(data.resolve("routes.csv"), "\ufeffroute_id,route_long_name,route_short_name\nO685,\"Méier, via \"\"Linha Amarela\"\"\",0685\nX1\nB42,\"BRT, Transcarioca\",brt-042\n");
        vehicles("onibus,O685,A1,-22.8592,-43.3,20", "brt,B42,B1,-22.85,-43.2611,30");
        // false selects bus rows and true BRT rows, each measured from the given point; keys are
        // short name "/" vehicle id.
        Map<String, RadarGtfs.VehicleSample> bus = RadarGtfs.nearby(false, -22.87, -43.3);
        assertEquals("[685/A1]", bus.keySet().toString());
        assertEquals(1.2, bus.get("685/A1").km(), 0.01);
        assertEquals("[42/B1]", RadarGtfs.nearby(true, -22.85, -43.27).keySet().toString());
        ReflectionHelpers.setStaticField(RadarGtfs.class, "routes", null);
        Files.writeString(data.resolve("routes.csv"), "route_id,route_long_name\nO685,Linha 685\n");
        assertThrows(IOException.class, () -> RadarGtfs.nearby(false, -22.87, -43.3));
    }

    /** A morning window around the clock's 04:00: wake 02:35, stop 06:25. */
    void morningTrip() {
        // Prep 180 instead of 45 moves wake 135 minutes earlier, from 04:50 to 02:35. The values
        // go straight into preferences, skipping the screen's checks.
        p.edit().putString("day", "2026-12-16").putInt("prep", 180).putString("busLat", "-22.87").putString("busLon", "-43.3").commit();
    }

    @Test public void job9_morningRadarAlertsOncePerApproachingVehicle() throws Exception {
        morningTrip();
        vehicles("onibus,O685,A1,-22.861,-43.3,30", "onibus,O474,A4,-22.869,-43.3,30");
        List<DataSource> played = AlarmTest.recordClips();
        Intent wake = new Intent(app, TripService.class).putExtra("id", 1).putExtra("msg", "Marcelo, acorda.");
        TripService service = Robolectric.buildService(TripService.class, wake).create().startCommand(0, 1).get();
        assertTrue(service.tracking);
        for (int i = 0; i < 200 && service.last.isEmpty(); i++) Thread.sleep(100);
        assertEquals("[1/685/A1]", service.last.keySet().toString());
        // A1 moves from about 1.2 km to 0.6 km away, which posts the approach notice and plays
        // clip 201 after clip 1.
        vehicles("onibus,O685,A1,-22.8655,-43.3,10", "onibus,O474,A4,-22.8695,-43.3,10");
        service.poll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        String approach = "Mateus, o ônibus 685 está se aproximando do seu ponto. Confira o sentido.";
        assertEquals(approach, AlarmTest.notified(app, 1001));
        assertEquals(List.of(AlarmTest.clip(app, 1), AlarmTest.clip(app, 201)), played);
        // A1 moving closer again, to about 0.3 km, posts no notice and plays nothing: each vehicle
        // alerts once.
        vehicles("onibus,O685,A1,-22.8673,-43.3,5");
        service.poll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(AlarmTest.notified(app, 1002));
        assertEquals(2, played.size());
        // A null intent, as on a system restart, keeps the service sticky while the window is
        // open. Alarm 5 stops tracking and drops the executor. With no stored day, a new service
        // returns START_NOT_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
        service.onStartCommand(new Intent(app, TripService.class).putExtra("id", 5).putExtra("msg", "Marcelo, Manaceia."), 0, 3);
        assertFalse(service.tracking);
        assertNull(service.executor);
        p.edit().remove("day").commit();
        assertEquals(Service.START_NOT_STICKY, Robolectric.buildService(TripService.class).create().get().onStartCommand(null, 0, 1));
    }

    /**
     * Tomorrow's trip has no open window at 04:00, so the tap stores nothing and stops nothing.
     * Inside the morning window it records stage 1 as done for that day and stops the service. A
     * new service then reports stage 0.
     */
    @Test public void job10_boardedStopsTheCurrentRadarOnlyInsideAWindow() throws Exception {
        p.edit().putString("day", "2026-12-17").commit();
        MainActivity a = MainActivityTest.launch();
        Screen.tap(a, "Já embarquei — parar radar atual");
        assertFalse(p.contains("radarDone"));
        assertNull(shadowOf(a).getNextStoppedService());
        morningTrip();
        Screen.tap(a, "Já embarquei — parar radar atual");
        assertEquals("2026-12-16/1", p.getString("radarDone", ""));
        assertEquals(TripService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
        assertEquals("Radar deste trecho encerrado. Outros alarmes permanecem.", a.status.getText().toString());
        assertEquals(0, Robolectric.buildService(TripService.class).create().get().stageNow());
    }

    void manifest(long version, String apk, String signer) throws IOException {
        // The JSON is built by concatenation, so the values must not contain quotes.
        Files.writeString(data.resolve("manifest.json"), "{\"package\":\"br.com.pelnero\",\"version_code\":" + version + ",\"apk_url\":\"" + apk + "\",\"signer_sha256\":\"" + signer + "\"}");
    }

    /**
     * The installed package gets a signer, and notifications are allowed so notification 606 can
     * post. Matching version 15, signer and APK host reports an update; version 14 reports
     * current. Changing the signer's first two characters gives the signature refusal, and another
     * host or a missing manifest gives the unavailable message.
     */
    @Test public void job13_updateChannelChecksVersionSignerAndHost() throws Exception {
        SigningInfo signing = ReflectionHelpers.callConstructor(SigningInfo.class);
        Shadow.<ShadowSigningInfo>extract(signing).setSignatures(new Signature[] {new Signature("0123456789abcdef")});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        String apk = "https://updates-channel.example/meu-percurso-0.15.apk", signer = "55c53f5d490297900cefa825d0c8e8e9532ee8a118abe7d8570762cd38be9818";
        manifest(15, apk, signer);
        var before = Screen.threads();
        MainActivity a = MainActivityTest.launch();
        Screen.settle(before);
        assertEquals("Atualização disponível. Abra o canal oficial para instalar.", a.updateStatus.getText().toString());
        assertEquals("Meu Percurso • nova versão", shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(606).extras.getString("android.title"));
        manifest(14, apk, signer);
        Screen.tap(a, "Verificar nova versão");
        assertEquals("Você está na versão mais recente.", a.updateStatus.getText().toString());
        manifest(15, apk, "00" + signer.substring(2));
        // UpdateJob.check is called directly and returns the status text without going through the
        // screen.
        assertEquals("Nova versão encontrada, mas a assinatura não permite atualizar esta instalação.", MainActivity.UpdateJob.check(app));
        manifest(15, "https://elsewhere.example/meu-percurso-0.15.apk", signer);
        String unavailable = "Canal de atualizações ainda indisponível. Nova consulta automática em segundo plano.";
        assertEquals(unavailable, MainActivity.UpdateJob.check(app));
        Files.delete(data.resolve("manifest.json"));
        assertEquals(unavailable, MainActivity.UpdateJob.check(app));
        // A second launch still leaves one pending job: JobScheduler replaces a job with the same
        // id, here 606, repeating every 3 600 000 ms (one hour).
        MainActivityTest.launch();
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(606, jobs.get(0).getId());
        assertEquals(3600000, jobs.get(0).getIntervalMillis());
    }
}
