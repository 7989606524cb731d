/*
 * Static predicates over the Plan schedule: whether a moment falls inside a day's window, whether
 * paired timestamps are fresh and ordered, and which integer codes pass.
 */
package br.com.pelnero;

import java.time.LocalDate;
import java.time.LocalDateTime;

public final class AlertPolicy {
    /**
     * True only on that same date, from anchor inclusive up to 07:55 exclusive, so 07:55 itself is
     * false.
     */
    public static boolean resume(LocalDateTime now, LocalDate day, LocalDateTime anchor) { return now.toLocalDate().equals(day) && !now.isBefore(anchor) && now.isBefore(day.atTime(Plan.TARGET)); }
    public static boolean validPair(long anchor, long start, long approach) { return Plan.fresh(anchor, start) && Plan.fresh(anchor, approach) && approach > start; }
    // Keeps only the known alert codes; anything else becomes 0.
    public static int clip(int reason) { return reason >= 1 && reason <= 7 || reason == 8 || reason >= 201 && reason <= 205 || reason == 98 || reason == 99 ? reason : 0; }
}
