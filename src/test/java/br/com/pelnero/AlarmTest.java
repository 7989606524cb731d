/*
 * Tests fire trip alarms and check the service start, notification text and clip playback that
 * follow. Each test fires scheduled alarms through the shadow AlarmManager, runs the main looper
 * so the receiver acts, then builds the TripService it asked to start. It then reads the
 * notifications that service posted and the raw clips MediaPlayer opened, in order. The helpers
 * below are static so RadarTest and ReturnRadarTest reuse them. recordClips and clip must use the
 * same "raw@" + offset key, or played entries would never equal the expected clips.
 */
package br.com.pelnero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

/** Jobs 5, 6 and 12: alarms reach TripReceiver, which starts TripService, which speaks. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * Every data source a player opened, in play order; a fresh list is wired in before each test,
     * so it starts empty.
     */
    List<DataSource> played;
    Application app;

    /**
     * Replaces the media info provider each time, so a list from an earlier test stops growing.
     */
    @Before public void mediaInfo() {
        app = RuntimeEnvironment.getApplication();
        played = recordClips();
    }

    /** MediaPlayer gets each clip's media info (one second long); the list records what it opened. */
    static List<DataSource> recordClips() {
        List<DataSource> played = new ArrayList<>();
        // A raw resource reaches MediaPlayer as a file descriptor, which can't be compared; keying
        // it by its start offset (a clip at offset N becomes "raw@N") makes the player's source
        // equal the one clip() builds for the same resource.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        // MediaInfo(1000, 0) makes every clip last 1000 ms with no preparation delay; that one
        // second is why the tests idle 1500 ms before expecting the next clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> { played.add(source); return new ShadowMediaPlayer.MediaInfo(1000, 0); });
        return played;
    }

    /**
     * Looks up the raw resource "alert_" + id (id 1 gives alert_1) and rebuilds the same "raw@"
     * key; try-with-resources closes the descriptor once its offset is read.
     */
    static DataSource clip(Application app, int id) throws IOException {
        try (var fd = app.getResources().openRawResourceFd(app.getResources().getIdentifier("alert_" + id, "raw", app.getPackageName()))) {
            return DataSource.toDataSource("raw@" + fd.getStartOffset());
        }
    }

    /** The service that the receiver asked Android to start, started as Android would. */
    static TripService startedService(Application app) {
        // Takes the oldest queued service start; if nothing was started, the call on it below
        // throws, so the test fails there.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TripService.class.getName(), started.getComponent().getClassName());
        // Builds the service from the receiver's own intent and runs create then startCommand with
        // flags 0 and start id 1, the order Android uses.
        return Robolectric.buildService(TripService.class, started).create().startCommand(0, 1).get();
    }

    static void fire(AlarmManager am, int id) {
        // Fires every scheduled alarm whose saved intent carries this "id" extra, then drains the
        // main looper so the broadcast reaches the receiver.
        for (ShadowAlarmManager.ScheduledAlarm s : shadowOf(am).getScheduledAlarms())
            if (shadowOf(s.operation).getSavedIntent().getIntExtra("id", 0) == id) shadowOf(am).fireAlarm(s);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String notified(Application app, int id) {
        // Returns the notification's EXTRA_TEXT, or null when no notification with that id was
        // posted.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * The second notice gets id 1001, so notification ids rise with each notice from 1000.
     * Plan.events with 45, 10, 15, 25, 15 must give the messages the screen's values armed.
     */
    @Test public void job5_armedAlarmSpeaksItsClipOneAtATime() throws Exception {
        MainActivity a = MainActivityTest.launchPermitted();
        Screen.tap(a, "Ativar percurso e despertador");
        AlarmManager am = app.getSystemService(AlarmManager.class);
        fire(am, 1);
        TripService service = startedService(app);
        List<Plan.Event> events = Plan.events(a.selected, 45, 10, 15, 25, 15);
        assertEquals(events.get(0).message(), notified(app, 1000));
        fire(am, 2);
        // The second start goes by hand to the service already running, with start id 2, because
        // startedService would build a new instance.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(events.get(1).message(), notified(app, 1001));
        // Clip 2 is not yet opened: clip 1 lasts 1000 ms and clips play one at a time; after 1500
        // ms both have been opened.
        assertEquals(List.of(clip(app, 1)), played);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(List.of(clip(app, 1), clip(app, 2)), played);
    }

    /**
     * Sending id 1 with no stored day starts nothing, while id 99 still starts the service and
     * plays clip 99.
     */
    @Test public void job5_withNoStoredDayOnlyTheTestAlarmPasses() throws Exception {
        TripReceiver.pi(app, 1, "Marcelo, acorda.").send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        TripReceiver.pi(app, 99, "Carlos, este é o teste com a tela bloqueada.").send();
        shadowOf(Looper.getMainLooper()).idle();
        startedService(app);
        assertEquals(List.of(clip(app, 99)), played);
    }

    /**
     * No pt-BR voice is available at first, so after TTS init the service plays clip 100. Once
     * pt-BR is added, it speaks the message text and plays nothing.
     */
    @Test public void job5_anIdWithoutClipIsSpokenOrFallsBackToClip100() throws Exception {
        Intent alert = new Intent(app, TripService.class).putExtra("id", 10).putExtra("msg", "Aviso sem gravação.");
        TripService mute = Robolectric.buildService(TripService.class, alert).create().startCommand(0, 1).get();
        assertTrue(played.isEmpty());
        shadowOf(mute.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(clip(app, 100)), played);
        played.clear();
        ShadowTextToSpeech.addLanguageAvailability(new Locale("pt", "BR"));
        TripService service = Robolectric.buildService(TripService.class, alert).create().startCommand(0, 1).get();
        shadowOf(service.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals("Aviso sem gravação.", shadowOf(service.tts).getLastSpokenText());
        assertTrue(played.isEmpty());
    }

    /**
     * The first tap plays clip 98 at once. The second schedules alarm 99 about 60 000 ms after the
     * tap, within 5 000 ms, with a show intent set, and shows a dialog.
     */
    @Test public void job6_testAlertPlaysNowAndLockedScreenTestInAMinute() throws Exception {
        MainActivity a = MainActivityTest.launchPermitted();
        Screen.tap(a, "Testar toque + voz agora");
        startedService(app);
        assertEquals(List.of(clip(app, 98)), played);
        long before = System.currentTimeMillis();
        Screen.tap(a, "Teste com tela bloqueada em 1 minuto");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(99, shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", 0));
        assertTrue(Math.abs(alarm.triggerAtTime - before - 60_000) < 5_000);
        assertNotNull(alarm.showIntent);
        assertEquals("Teste agendado", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /**
     * With no stored day, boot schedules nothing. An ISO day schedules all nine trip alarms. A day
     * in another format instead posts notification 901, asking the user to reopen the app.
     */
    @Test public void job12_bootReArmsTheStoredDay() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AlarmManager am = app.getSystemService(AlarmManager.class);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        app.getSharedPreferences(TripReceiver.PREF, 0).edit().putString("day", "2026-12-17").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9, shadowOf(am).getScheduledAlarms().size());
        app.getSharedPreferences(TripReceiver.PREF, 0).edit().putString("day", "17/12/2026").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Reabra o Meu Percurso para reativar os alarmes.", notified(app, 901));
    }
}
