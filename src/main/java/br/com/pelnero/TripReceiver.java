/*
 * Schedules, cancels and receives the trip's exact alarms, and hands each one that fires to
 * TripService. arm reads the saved day and durations from the shared preferences, builds the
 * plan's events and registers each future one as an alarm clock. It also adds two fixed alarms,
 * ids 8 and 9, at the start and end of the return radar window. Each alarm's extras carry its id
 * and spoken message. onReceive copies them into the service start intent. cancel clears alarms 1
 * to 9, removes the day so late broadcasts are ignored, and stops the service.
 */
package br.com.pelnero;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.time.LocalDateTime;

public class TripReceiver extends BroadcastReceiver {
    static final String PREF = "percurso";

    /**
     * The request code equals the id, so each id has one PendingIntent. FLAG_UPDATE_CURRENT
     * replaces its message, and cancel with any message matches it, because intent extras are not
     * part of PendingIntent matching.
     */
    static PendingIntent pi(Context c, int id, String msg) {
        Intent i = new Intent(c, TripReceiver.class).putExtra("id", id).putExtra("msg", msg);
        return PendingIntent.getBroadcast(c, id, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Returns false without scheduling if exact alarms are not permitted or no day is stored.
     * Otherwise every alarm is cancelled and then re-set, so calling it again reschedules instead
     * of duplicating.
     */
    static boolean arm(Context c) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        if (!am.canScheduleExactAlarms()) return false;
        SharedPreferences p = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String day = p.getString("day", "");
        if (day.isEmpty()) return false;
        LocalDate date = LocalDate.parse(day);
        long now = System.currentTimeMillis();
        // The second argument of each getInt is the default used when that duration was never
        // saved.
        for (Plan.Event e : Plan.events(date, p.getInt("prep", 45), p.getInt("walk", 10), p.getInt("wait", 15), p.getInt("ride", 25), p.getInt("transfer", 15))) {
            PendingIntent op = pi(c, e.id(), e.message());
            // Past events are only cancelled, so alarms left over from an earlier arming cannot
            // fire.
            am.cancel(op);
            if (e.millis() > now) {
                PendingIntent show = PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(e.millis(), show), op);
            }
        }
        // Id 8 opens the return radar and speaks. Id 9 carries an empty message and only closes
        // it.
        for (int id = 8; id <= 9; id++) {
            LocalDateTime due = date.atTime(id == 8 ? RadarWindow.RETURN_START : RadarWindow.RETURN_END);
            long millis = due.atZone(Plan.ZONE).toInstant().toEpochMilli();
            PendingIntent op = pi(c, id, id == 8 ? "Mateus, são 17h48. O radar da volta está ativo." : "");
            am.cancel(op);
            // If arming happens inside the return window, the start alarm is moved to 1.5 s from
            // now so the radar still starts. Example: arming at 18:10 sets id 8 to now + 1500 ms,
            // while id 9 stays at 18:48.
            if (id == 8 && millis <= now && now < date.atTime(RadarWindow.RETURN_END).atZone(Plan.ZONE).toInstant().toEpochMilli()) {
                millis = now + 1500;
            }
            if (millis > now) {
                PendingIntent show = PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(millis, show), op);
            }
        }
        return true;
    }

    static void cancel(Context c) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        for (int id = 1; id <= 9; id++) am.cancel(pi(c, id, ""));
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove("day").apply();
        c.stopService(new Intent(c, TripService.class));
    }

    /**
     * With no saved day, every broadcast is dropped except id 99.
     */
    @Override public void onReceive(Context c, Intent i) {
        SharedPreferences p = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        if (p.getString("day", "").isEmpty() && i.getIntExtra("id", 0) != 99) return;

        Intent s = new Intent(c, TripService.class).putExtras(i);
        try {
            c.startForegroundService(s);
        } catch (Exception e) {
            // Starting a foreground service from the background can throw. The user then gets
            // notification 900 instead of silence.
            TripService.notice(c, 900, "Não foi possível iniciar a voz; confira as permissões.");
        }
    }
}
