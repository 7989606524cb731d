/*
 * Holds the fixed morning schedule (zone, tracked lines, 06:40 boarding, 07:55 target) and pure
 * calculations over it. These cover the seven timed events of a day, arrival and lateness
 * estimates, great-circle distance, and freshness and approach tests. Nothing here keeps state, so
 * every input comes from the caller.
 */
package br.com.pelnero;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Set;

public final class Plan {
    public static final ZoneId ZONE = ZoneId.of("America/Sao_Paulo");
    public static final Set<String> BUS = Set.of("685","383","363","353");
    public static final Set<String> BRT = Set.of("42");
    public static final LocalTime BOARD = LocalTime.of(6, 40);
    public static final LocalTime TARGET = LocalTime.of(7, 55);
    /**
     * millis() reads the local time in the São Paulo zone, so a given LocalDateTime always maps to
     * the same instant whatever the device zone is.
     */
    public record Event(int id, LocalDateTime at, String message) { public long millis() { return at.atZone(ZONE).toInstant().toEpochMilli(); } }

    /**
     * Every duration must be 0 to 180 minutes. Times count back from 06:40. For example, transfer
     * 20, ride+wait+walk 30 and prep 40 give stop 06:20, leave 05:50 and wake 05:10.
     */
    public static List<Event> events(LocalDate day, int prep, int walk, int wait, int ride, int transfer) {
        // Every duration is checked before any arithmetic, so one negative or oversized value
        // throws rather than shifting the times.
        for (int i : new int[]{prep,walk,wait,ride,transfer}) if (i < 0 || i > 180) throw new IllegalArgumentException("Tempo inválido");
        LocalDateTime board = day.atTime(BOARD), stop = board.minusMinutes(transfer), leave = stop.minusMinutes(ride + wait + walk), wake = leave.minusMinutes(prep);
        // Reminders 2 and 3 fall 15 and 5 minutes before leaving; with leave at 05:50 they come at
        // 05:35 and 05:45, and ids run 1 to 7 in time order only when prep is at least 15 minutes.
        return List.of(new Event(1, wake, "Marcelo, acorda. Hora de fazer sua higiene, tomar café e se arrumar."),
                new Event(2, leave.minusMinutes(15), "Marcelo, faltam quinze minutos para sair de casa."),
                new Event(3, leave.minusMinutes(5), "Marcelo, faltam cinco minutos para sair."),
                new Event(4, leave, "Marcelo, está na hora de sair de casa. Confira o ônibus no sentido Manaceia."),
                new Event(5, stop, "Marcelo, horário planejado para estar na estação Manaceia. Confira o BRT quarenta e dois."),
                new Event(6, board, "Marcelo, são seis e quarenta, seu horário de referência para o BRT quarenta e dois. Confirme o embarque."),
                new Event(7, day.atTime(TARGET), "Marcelo, são sete e cinquenta e cinco, seu limite de chegada ao trabalho."));
    }

    /**
     * Adds the three legs to 06:40; for example 30 + 20 + 25 minutes gives 07:55.
     */
    public static LocalDateTime estimatedArrival(LocalDate day, int lagoa, int bus, int brt) { return day.atTime(BOARD).plusMinutes(lagoa + bus + brt); }

    /**
     * Only strictly after 07:55 counts as late, so legs summing to 75 minutes are on time and 76
     * are late.
     */
    public static boolean late(LocalDate day, int lagoa, int bus, int brt) { return estimatedArrival(day, lagoa, bus, brt).isAfter(day.atTime(TARGET)); }

    public static boolean eligible(String route, boolean brt) { return (brt ? BRT : BUS).contains(route); }

    // Haversine distance in kilometres.
    public static double distance(double aLat, double aLon, double bLat, double bLon) {
        // Inputs are in degrees and 6371 is the Earth radius in km; the min(1, q) clamp keeps
        // rounding from pushing asin outside its domain.
        double p = Math.PI / 180, dLat = (bLat - aLat) * p, dLon = (bLon - aLon) * p, q = Math.pow(Math.sin(dLat/2),2) + Math.cos(aLat*p)*Math.cos(bLat*p)*Math.pow(Math.sin(dLon/2),2);
        return 2 * 6371 * Math.asin(Math.sqrt(Math.min(1, q)));
    }

    /**
     * Needs time to move forward, current at or below 0.8 and a drop of more than 0.07; for
     * example 0.90 to 0.78 qualifies, while 0.80 to 0.75 does not.
     */
    public static boolean approaching(double previous, double current, long previousTime, long currentTime) { return currentTime > previousTime && current <= 0.8 && previous - current > 0.07; }

    /**
     * Both ends are inclusive; with millisecond inputs generated may be up to 5 minutes before now
     * or 1 minute after.
     */
    public static boolean fresh(long now, long generated) { return generated >= now - 300000L && generated <= now + 60000L; }
}
