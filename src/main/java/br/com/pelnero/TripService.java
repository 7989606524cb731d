/*
 * Foreground service that speaks trip alerts one at a time and, during a radar window, polls
 * nearby vehicles every minute to warn when one is approaching the saved stop. Alerts go into a
 * queue drained by next on the main-thread handler. Each alert gets a new generation number that
 * serves as its utterance id, so late callbacks from an earlier alert are ignored. Radar polling
 * runs on a single background thread. It shares only the concurrent sample maps and the volatile
 * tracking flag with the main thread, and posts any enqueue or notification back to the handler.
 * The service stops itself once the queue is empty and tracking is off.
 */
package br.com.pelnero;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TripService extends Service {
    static final String CHANNEL = "trip_alerts", RADAR = "trip_radar";
    /**
     * tone, player, queue, playing and generation are only touched on the main looper.
     */
    TextToSpeech tts; ToneGenerator tone; MediaPlayer player; ScheduledExecutorService executor;
    PowerManager.WakeLock lock; Handler h = new Handler(Looper.getMainLooper());
    boolean ready = false, failed = false, playing = false; volatile boolean tracking = false;
    /**
     * seq gives each spoken alert its own notification id, starting at 1000, so earlier alerts
     * stay visible.
     */
    ArrayDeque<Alert> queue = new ArrayDeque<>(); int seq = 1000; long generation = 0;
    /**
     * last keeps the newest position per "stage/vehicle" key. alerted lets each key trigger at
     * most once until id 8 clears both.
     */
    Map<String, Sample> last = new ConcurrentHashMap<>(); Set<String> alerted = ConcurrentHashMap.newKeySet();

    /**
     * Called before every notice, so the channels exist even when only the receiver runs. Sound is
     * disabled because audio comes from speech or clips.
     */
    static void channels(Context c) {
        NotificationManager m = c.getSystemService(NotificationManager.class);
        NotificationChannel a = new NotificationChannel(CHANNEL, "Avisos falados", NotificationManager.IMPORTANCE_HIGH);
        a.setSound(null, null); a.enableVibration(true); m.createNotificationChannel(a);
        NotificationChannel r = new NotificationChannel(RADAR, "Radar ativo", NotificationManager.IMPORTANCE_LOW);
        r.setSound(null, null); m.createNotificationChannel(r);
    }
    static Notification note(Context c, String channel, String text, boolean driving) {
        return new Notification.Builder(c, channel).setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Meu Percurso").setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(driving).setVisibility(Notification.VISIBILITY_PUBLIC).build();
    }
    /**
     * Notification failures are swallowed so an alert never crashes the caller.
     */
    static void notice(Context c, int id, String text) {
        channels(c); try { c.getSystemService(NotificationManager.class).notify(id, note(c, CHANNEL, text, false)); } catch (Exception ignored) {}
    }

    /**
     * The TTS init result is handled on the main thread. It sets ready or failed and then calls
     * next, which drains alerts queued while the engine was starting. The 5 s timer marks TTS as
     * failed if init never succeeds, so waiting alerts fall back to clips.
     */
    @Override public void onCreate() {
        super.onCreate(); channels(this);
        lock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PelneRo:viagem");
        lock.setReferenceCounted(false);
        tts = new TextToSpeech(this, s -> h.post(() -> {
            if (s == TextToSpeech.SUCCESS && tts.setLanguage(new Locale("pt", "BR")) >= 0) {
                ready = true;
                tts.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    public void onStart(String id) {} public void onDone(String id) { h.post(() -> finished(id)); }
                    // A speech error falls back to clip 100, but only for the current alert and
                    // only if no clip has started yet.
                    public void onError(String id) { h.post(() -> { if (playing && Long.toString(generation).equals(id) && player == null) playClip(100, id); }); }
                });
            } else failed = true;
            next();
        }));
        h.postDelayed(() -> { if (!ready) { failed = true; next(); } }, 5000);
    }
    @Override public int onStartCommand(Intent intent, int flags, int requestId) {
        int id = intent == null ? 0 : intent.getIntExtra("id", 0);
        // A null intent means the system restarted the service; keep it only inside a radar window.
        boolean restarted = false;
        if (intent == null) {
            try { restarted = stageNow() != 0; } catch (Exception e) { restarted = false; }
            if (!restarted) { stopSelf(); return START_NOT_STICKY; }
        }
        // Tracking is recomputed only on a system restart, ids 1 to 4 and id 8. Other ids keep the
        // current value, so a message that arrives mid-radar does not end it.
        if (restarted || id >= 1 && id <= 4 || id == 8) tracking = stageNow() != 0;
        // The return window starts with empty samples, so morning vehicles cannot trigger an
        // alert.
        if (id == 8) { last.clear(); alerted.clear(); }
        int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | (tracking ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0);
        startForeground(10, note(this, RADAR, tracking ? "Radar da viagem ativo" : "Reproduzindo aviso", true), type);
        // While tracking, the lock is released and re-acquired so each start renews the 4 h
        // timeout. A plain alert only takes the 90 s lock if none is held.
        if (lock.isHeld() && tracking) lock.release();
        if (!lock.isHeld()) lock.acquire(tracking ? 4 * 60 * 60 * 1000L : 90_000L);
        if (tracking && executor == null) startRadar();
        String text = intent == null ? null : intent.getStringExtra("msg");
        if (text != null && !text.isEmpty()) enqueue(id, text);
        // Ids 5, 7 and 9 end the radar after their message is queued. The service then stays alive
        // until that message has played.
        if (id == 5 || id == 7 || id == 9) endRadar();
        // START_STICKY only while tracking. The null-intent branch above then keeps the restart
        // only inside a window.
        return tracking ? START_STICKY : START_NOT_STICKY;
    }
    void enqueue(String text) { enqueue(0, text); }
    void enqueue(int clip, String text) { notice(this, seq++, text); queue.offer(new Alert(clip, text)); next(); }
    void next() {
        if (playing) return; Alert alert = queue.peek(); if (alert == null) { if (!tracking) stopSelf(); return; }
        // A nonzero clip plays at once. Speech waits while TTS is neither ready nor failed, and
        // the init callback or the 5 s timeout calls next again.
        int clip = AlertPolicy.clip(alert.id()); if (clip == 0 && !ready && !failed) return;
        queue.poll(); playing = true; String id = Long.toString(++generation);
        if (clip == 0 && ready) {
            // A beep plays for 650 ms, and speech starts 850 ms later with QUEUE_FLUSH. If speak
            // reports an error, clip 100 plays instead.
            try { tone = new ToneGenerator(AudioManager.STREAM_ALARM, 85); tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 650); } catch (Exception ignored) {}
            h.postDelayed(() -> {
                if (tone != null) { tone.release(); tone = null; }
                if (!playing || !Long.toString(generation).equals(id)) return;
                if (tts.speak(alert.msg(), TextToSpeech.QUEUE_FLUSH, null, id) == TextToSpeech.ERROR) playClip(100, id);
                else h.postDelayed(() -> { if (playing && Long.toString(generation).equals(id) && player == null) { tts.stop(); playClip(100, id); } }, 20000);
            }, 850);
        } else playClip(clip == 0 ? 100 : clip, id);
    }
    /**
     * The clip number selects the raw resource "alert_" plus that number. A missing resource makes
     * openRawResourceFd throw, which is reported and then treated as finished.
     */
    void playClip(int clip, String id) {
        try {
            int raw = getResources().getIdentifier("alert_" + clip, "raw", getPackageName()); player = new MediaPlayer();
            try (AssetFileDescriptor descriptor = getResources().openRawResourceFd(raw)) { player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength()); }
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            player.setOnCompletionListener(m -> finished(id));
            player.setOnErrorListener((m, a, b) -> { notice(this, 902, "Falha de áudio. Confira volume e permissões."); finished(id); return true; });
            // A clip prepared after its alert was superseded is never started.
            player.setOnPreparedListener(m -> { if (playing && Long.toString(generation).equals(id)) m.start(); });
            player.prepareAsync();
            // Fallback in case playback never reports completion or an error.
            h.postDelayed(() -> finished(id), 25000);
        } catch (Exception e) { notice(this, 902, "Falha de áudio. Confira volume e permissões."); finished(id); }
    }
    /**
     * Releases the player, clears playing and advances the queue exactly once per alert. Calls
     * with a stale id or a second call are ignored.
     */
    void finished(String id) { if (!playing || !Long.toString(generation).equals(id)) return; if (player != null) { player.release(); player = null; } playing = false; next(); }
    /**
     * The first poll runs immediately, then 60 s after each one finishes. Exceptions are caught so
     * one failure does not cancel the schedule.
     */
    void startRadar() { executor = Executors.newSingleThreadScheduledExecutor(); executor.scheduleWithFixedDelay(() -> { try { poll(); } catch (Exception ignored) {} }, 0, 60, TimeUnit.SECONDS); }
    void endRadar() { tracking = false; if (executor != null) { executor.shutdownNow(); executor = null; } if (!playing && queue.isEmpty()) stopSelf(); }
    /**
     * Uses events 0 and 4 as the morning window. If radarDone equals the stored day followed by
     * "/1", stage 1 is suppressed and 0 is returned.
     */
    int stageNow() {
        SharedPreferences p = getSharedPreferences(TripReceiver.PREF, MODE_PRIVATE); String day = p.getString("day", ""); if (day.isEmpty()) return 0;
        LocalDate date = LocalDate.parse(day); List<Plan.Event> e = Plan.events(date, p.getInt("prep", 45), p.getInt("walk", 10), p.getInt("wait", 15), p.getInt("ride", 25), p.getInt("transfer", 15));
        int stage = RadarWindow.stage(LocalDateTime.now(Plan.ZONE), date, e.get(0).at(), e.get(4).at());
        return p.getString("radarDone", "").equals(day + "/" + stage) ? 0 : stage;
    }
    void poll() {
        // Runs on the executor thread. Leaving the window ends the radar on the main thread.
        int stage = stageNow(); if (stage == 0) { h.post(this::endRadar); return; }
        SharedPreferences p = getSharedPreferences(TripReceiver.PREF, MODE_PRIVATE); String prefix = stage == 2 ? "return" : "bus";
        // The return stage reads the "return" coordinates and the morning stage reads the "bus"
        // ones. If either value is missing, only the status text changes.
        String olat = p.getString(prefix + "Lat", ""), olon = p.getString(prefix + "Lon", ""); if (olat.isEmpty() || olon.isEmpty()) { updateRadar(stage == 2 ? "Cadastre o ponto de saída do Galeão." : "Cadastre o ponto de saída de casa."); return; }
        double lat = Double.parseDouble(olat), lon = Double.parseDouble(olon);
        try {
            Map<String, RadarGtfs.VehicleSample> found = RadarGtfs.nearby(stage == 2, lat, lon); long now = System.currentTimeMillis();
            for (Map.Entry<String, RadarGtfs.VehicleSample> entry : found.entrySet()) {
                String key = stage + "/" + entry.getKey(); RadarGtfs.VehicleSample current = entry.getValue(); Sample old = last.get(key);
                // An alert needs a previous sample, a valid sample pair, an approaching trend, and
                // a first-time add to alerted.
                if (old != null && AlertPolicy.validPair(now, old.ts(), current.timestamp()) && Plan.approaching(old.km(), current.km(), old.ts(), current.timestamp()) && alerted.add(key)) {
                    String msg = "Mateus, " + (stage == 2 ? "o BRT " : "o ônibus ") + current.line() + " está se aproximando do seu ponto. Confira o sentido.";
                    int clip = RadarWindow.clip(current.line());
                    // Stage and tracking are checked again on the main thread, because the window
                    // may have closed since the poll began.
                    h.post(() -> { if (tracking && stageNow() == stage) enqueue(clip, msg); });
                }
                // A sample whose timestamp is not newer is not stored, so repeated GPS fixes leave
                // the comparison baseline unchanged.
                if (old == null || current.timestamp() > old.ts()) last.put(key, new Sample(current.km(), current.timestamp()));
            }
            updateRadar(found.size() + " veículos com GPS recente • " + (stage == 2 ? "Volta" : "Ida") + " • confirme o sentido.");
        } catch (Exception e) { updateRadar("GPS indisponível: sem aproximação confirmada."); }
    }
    /**
     * Returns the trimmed value of the first key with a non-blank value, or "" if none has one.
     */
    static String pick(Map<String, String> m, String... keys) { for (String k : keys) { String v = m.get(k); if (v != null && !v.isBlank()) return v.trim(); } return ""; }
    /**
     * Numbers below 10^12 are read as seconds; for example "42" becomes 42000 ms. Otherwise the
     * value is tried as an ISO instant, then as a local date-time in Plan.ZONE with a space
     * allowed before the time. Any error from that last parse propagates.
     */
    static long parseTime(String v) { try { long n = Long.parseLong(v); return n < 1_000_000_000_000L ? n * 1000 : n; } catch (Exception ignored) {} try { return Instant.parse(v).toEpochMilli(); } catch (Exception ignored) { return LocalDateTime.parse(v.replace(' ', 'T')).atZone(Plan.ZONE).toInstant().toEpochMilli(); } }
    /**
     * Replaces the foreground notification (id 10) with the new status, but only while tracking,
     * so a late poll cannot overwrite it after the radar ends.
     */
    void updateRadar(String text) { h.post(() -> { if (tracking) getSystemService(NotificationManager.class).notify(10, note(this, RADAR, text, true)); }); }
    /**
     * Cancels pending handler callbacks first, so no watchdog or playback callback runs on
     * released objects.
     */
    @Override public void onDestroy() { tracking = false; if (executor != null) executor.shutdownNow(); h.removeCallbacksAndMessages(null); if (tone != null) tone.release(); if (player != null) player.release(); if (tts != null) { tts.stop(); tts.shutdown(); } if (lock != null && lock.isHeld()) lock.release(); super.onDestroy(); }
    /**
     * Called when the system's foreground-service time limit runs out. The service then ends the
     * radar and stops.
     */
    @Override public void onTimeout(int startId, int fgsType) { endRadar(); stopSelf(); }
    @Override public IBinder onBind(Intent i) { return null; }
    record Alert(int id, String msg) {}
    record Sample(double km, long ts) {}
}
