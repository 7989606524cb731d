/*
 * Screen-level tests: each launches MainActivity, taps buttons by label through Screen.tap, then
 * reads views, the preferences in a.p, the shadow AlarmManager's alarms and the intents the
 * activity started or stopped. The host clock is fixed, so "tomorrow", the default wake time and
 * the past-day check give the same results every run. launch, launchPermitted and fix are static
 * so other test classes reuse them.
 */
package br.com.pelnero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.time.LocalDate;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-4, 7, 11 and 14, through the screen. The host's clock is 2026-12-16 04:00 in Plan.ZONE. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup drives create, start and resume, so the first screen is built before the test reads
     * it.
     */
    static MainActivity launch() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /**
     * Notification and fine-location permissions and exact alarms are granted only after setup, so
     * anything computed during launch saw none of them; later taps and refreshes do.
     */
    static MainActivity launchPermitted() {
        MainActivity a = launch();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        return a;
    }

    /** Trip alarms by id (1-9) and their times. */
    static TreeMap<Integer, Long> alarms(MainActivity a) {
        // A TreeMap keeps ids in order, so keySet prints as "[1, ..., 9]" and alarm i lines up
        // with the i-th event; an alarm with no "id" extra maps to key 0, and a later one
        // overwrites it.
        TreeMap<Integer, Long> out = new TreeMap<>();
        for (ShadowAlarmManager.ScheduledAlarm s : shadowOf(a.getSystemService(AlarmManager.class)).getScheduledAlarms())
            out.put(shadowOf(s.operation).getSavedIntent().getIntExtra("id", 0), s.triggerAtTime);
        return out;
    }

    /**
     * With no permission and no saved GPS points, the default times give wake 04:50 and leave
     * 05:35.
     */
    @Test public void job1_showsTomorrowsTrip() {
        MainActivity a = launch();
        assertEquals("quinta-feira, 17/12/2026", a.dayLabel.getText().toString());
        assertEquals("04:50", a.heroWake.getText().toString());
        assertEquals("05:35", a.heroLeave.getText().toString());
        assertEquals("Permissões necessárias para os avisos", a.readyStatus.getText().toString());
        assertEquals("GPS ponto: a cadastrar   |   Galeão: a cadastrar", a.refs.getText().toString());
    }

    /**
     * Each field edit recomputes the summary at once. Prep 45 to 60 moves wake 15 minutes earlier,
     * 04:50 to 04:35. Field 1 from 10 to 20 moves leave 10 minutes earlier, 05:35 to 05:25. An
     * empty field shows "--:--" for both.
     */
    @Test public void job2_editsRecomputeAndDateShows() throws Exception {
        MainActivity a = launch();
        Screen.tap(a, "Alterar data, tempos e pontos GPS");
        a.times[0].setText("60");
        assertEquals("04:35", a.heroWake.getText().toString());
        a.times[1].setText("20");
        assertEquals("05:25", a.heroLeave.getText().toString());
        a.times[4].setText("");
        assertEquals("--:--", a.heroWake.getText().toString());
        assertEquals("--:--", a.heroLeave.getText().toString());
        Screen.tap(a, "Escolher data da viagem");
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 0 selects January.
        picker.updateDate(2027, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("terça-feira, 05/01/2027", a.dayLabel.getText().toString());
    }

    /**
     * The first request asks only POST_NOTIFICATIONS. Its granted result then opens the
     * exact-alarm setting for this package, and onResume rechecks, turning the status ready.
     */
    @Test public void job3_asksNotificationsThenExactAlarms() throws Exception {
        MainActivity a = launch();
        Screen.tap(a, "Permitir notificações e alarmes");
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Robolectric does not deliver a permission result itself, so request code 1 and result 0
        // (PERMISSION_GRANTED) are passed by hand.
        a.onRequestPermissionsResult(1, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {0});
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        assertEquals(Uri.parse("package:br.com.pelnero"), settings.getData());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        a.onResume();
        assertEquals("Pronto para ativar", a.readyStatus.getText().toString());
    }

    /**
     * Saving stores the day and prep 30 and schedules ids 1 to 9. Alarm i must equal the i-th
     * event from Plan.events with the same times. Alarms 8 and 9 are pinned to 17:48 and 18:48 on
     * the trip day.
     */
    @Test public void job4_armsTheTypedTrip() throws Exception {
        MainActivity a = launchPermitted();
        Screen.tap(a, "Alterar data, tempos e pontos GPS");
        a.times[0].setText("30");
        Screen.tap(a, "Salvar e armar viagem");
        assertEquals("Alarmes registrados. Radar na saída de casa e na volta às 17:48.", a.status.getText().toString());
        assertEquals("Percurso armado • alarmes registrados", a.readyStatus.getText().toString());
        assertEquals("2026-12-17", a.p.getString("day", ""));
        assertEquals(30, a.p.getInt("prep", 0));
        TreeMap<Integer, Long> alarms = alarms(a);
        assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9]", alarms.keySet().toString());
        LocalDate day = LocalDate.of(2026, 12, 17);
        int i = 0;
        for (Plan.Event e : Plan.events(day, 30, 10, 15, 25, 15)) assertEquals(e.millis(), (long) alarms.get(++i));
        assertEquals(day.atTime(17, 48).atZone(Plan.ZONE).toInstant().toEpochMilli(), (long) alarms.get(8));
        assertEquals(day.atTime(18, 48).atZone(Plan.ZONE).toInstant().toEpochMilli(), (long) alarms.get(9));
    }

    /**
     * Each refusal leaves status prefixed "Não armado: ". Missing permissions trigger a
     * notification request, 181 minutes is rejected, an empty field is rejected, and a day before
     * the host clock's is rejected. Nothing is stored or scheduled.
     */
    @Test public void job4_refusesBadInputAndAsksMissingPermissions() throws Exception {
        MainActivity a = launch();
        Screen.tap(a, "Ativar percurso e despertador");
        assertEquals("Não armado: Conceda as permissões e toque em ativar novamente.", a.status.getText().toString());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // A new, permitted activity replaces the first one, so the checks below run with
        // permissions present.
        a = launchPermitted();
        a.times[3].setText("181");
        Screen.tap(a, "Ativar percurso e despertador");
        assertEquals("Não armado: Tempo inválido", a.status.getText().toString());
        a.times[3].setText("");
        Screen.tap(a, "Ativar percurso e despertador");
        assertTrue(a.status.getText().toString().startsWith("Não armado: "));
        a.times[3].setText("25");
        // The day is set on the field directly, skipping the picker, to the day before the host
        // clock's.
        a.selected = LocalDate.of(2026, 12, 15);
        Screen.tap(a, "Ativar percurso e despertador");
        assertEquals("Não armado: Escolha uma viagem futura.", a.status.getText().toString());
        assertFalse(a.p.contains("day"));
        assertTrue(alarms(a).isEmpty());
    }

    /**
     * A fix with 20 m accuracy is stored as strings, where -43.30 prints as "-43.3". A fix with
     * 150 m is refused with a toast, so the cut-off lies between those two.
     */
    @Test public void job7_savesAPreciseFixOnly() throws Exception {
        MainActivity a = launchPermitted();
        Screen.tap(a, "Alterar data, tempos e pontos GPS");
        Screen.tap(a, "Cadastrar GPS do ponto (no local)");
        // The fix reaches the app's listener only once the main looper runs.
        shadowOf(a.getSystemService(LocationManager.class)).simulateLocation(fix(-22.87, -43.30, 20));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-22.87", a.p.getString("busLat", ""));
        assertEquals("-43.3", a.p.getString("busLon", ""));
        assertEquals("GPS ponto: salvo   |   Galeão: a cadastrar", a.refs.getText().toString());
        Screen.tap(a, "Cadastrar ponto de saída do Galeão");
        shadowOf(a.getSystemService(LocationManager.class)).simulateLocation(fix(-22.81, -43.25, 150));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.p.contains("returnLat"));
        assertEquals("Localização imprecisa. Tente novamente.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The fix is stamped with the current time.
     */
    static Location fix(double lat, double lon, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lon); l.setAccuracy(accuracy); l.setTime(System.currentTimeMillis());
        return l;
    }

    /**
     * The first tap opens a confirmation and the second confirms it. The alarms and the stored day
     * are then removed and TripService is stopped.
     */
    @Test public void job11_cancelsTheTrip() throws Exception {
        MainActivity a = launchPermitted();
        Screen.tap(a, "Ativar percurso e despertador");
        assertEquals(9, alarms(a).size());
        Screen.tap(a, "Cancelar viagem e radar");
        Screen.tap(a, "Cancelar viagem");
        assertTrue(alarms(a).isEmpty());
        assertFalse(a.p.contains("day"));
        assertEquals("Viagem cancelada.", a.status.getText().toString());
        assertEquals("Pronto para ativar", a.readyStatus.getText().toString());
        assertEquals(TripService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
     * nothing can handle, so the second tap starts nothing and the app shows a toast.
     */
    @Test public void job14_opensLinksOrSaysItCannot() throws Exception {
        MainActivity a = launch();
        Screen.tap(a, "Mapa dos ônibus e BRT");
        Intent map = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("https://monitoramento-realtime.mobilidade.rio/", map.getDataString());
        Screen.tap(a, "Abrir canal do Meu Percurso");
        assertEquals("https://updates-channel.example/", shadowOf(a).getNextStartedActivity().getDataString());
        shadowOf(a.getApplication()).checkActivities(true);
        Screen.tap(a, "Abrir canal do Meu Percurso");
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Não foi possível abrir o endereço.", ShadowToast.getTextOfLatestToast());
    }
}
