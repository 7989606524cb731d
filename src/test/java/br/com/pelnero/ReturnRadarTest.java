/*
 * Tests the return radar, run separately with the clock at 17:50, when the return window is open.
 * Alarm 8 starts tracking from the stored return point and watches only BRT vehicles. The first
 * poll records stage 2 for B1, and moving B1 closer posts the approach notice and plays clip 205
 * after clip 8. Alarm 9 then ends tracking.
 */
package br.com.pelnero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

import stubs.StandIn;

/** Job 9's return radar: run by its own surefire execution, with the clock at 17:50 in Plan.ZONE. */
@RunWith(RobolectricTestRunner.class)
public class ReturnRadarTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void job9_returnRadarWatchesTheBrtFromTheGaleaoPoint() throws Exception {
        Path data = folder.getRoot().toPath();
        StandIn.start(data);
        Files.writeString(data.resolve("routes.csv"), "route_id,route_short_name\nO685,685\nB42,BRT 42\n");
        String header = "mode,route_id,vehicle_id,lat,lon,age_s\n";
        // Return point -22.81,-43.25: B1 is 0.009° north, about 1.0 km. Bus A1 sits about 0.06 km
        // away but is never tracked, since the return stage watches BRT only.
        Files.writeString(data.resolve("vehicles.csv"), header + "brt,B42,B1,-22.801,-43.25,30\nonibus,O685,A1,-22.8105,-43.25,30\n");
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(TripReceiver.PREF, 0).edit().putString("day", "2026-12-16").putString("returnLat", "-22.81").putString("returnLon", "-43.25").commit();
        List<DataSource> played = AlarmTest.recordClips();
        Intent open = new Intent(app, TripService.class).putExtra("id", 8).putExtra("msg", "Mateus, são 17h48. O radar da volta está ativo.");
        TripService service = Robolectric.buildService(TripService.class, open).create().startCommand(0, 1).get();
        assertTrue(service.tracking);
        // The first poll runs off the main thread; the loop waits up to 20 s for it to record a
        // vehicle.
        for (int i = 0; i < 200 && service.last.isEmpty(); i++) Thread.sleep(100);
        assertEquals("[2/42/B1]", service.last.keySet().toString());
        // B1 moves to 0.004° away, about 0.4 km, which counts as approaching.
        Files.writeString(data.resolve("vehicles.csv"), header + "brt,B42,B1,-22.806,-43.25,10\n");
        service.poll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("Mateus, o BRT 42 está se aproximando do seu ponto. Confira o sentido.", AlarmTest.notified(app, 1001));
        assertEquals(List.of(AlarmTest.clip(app, 8), AlarmTest.clip(app, 205)), played);
        // Alarm 9, even with an empty message, ends tracking.
        service.onStartCommand(new Intent(app, TripService.class).putExtra("id", 9).putExtra("msg", ""), 0, 2);
        assertFalse(service.tracking);
    }
}
