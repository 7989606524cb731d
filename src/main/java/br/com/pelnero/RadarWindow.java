/*
 * Decides which radar phase applies at a given moment and maps a line code to an alert clip
 * number. Stage 1 is the morning window passed in by the caller. Stage 2 is a fixed evening
 * window.
 */
package br.com.pelnero;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

public final class RadarWindow {
    public static final LocalTime RETURN_START = LocalTime.of(17, 48);
    public static final LocalTime RETURN_END = LocalTime.of(18, 48);

    /**
     * Returns 0 on any other day. The morning range [morningStart, morningEnd) is checked first
     * and wins if it overlaps. Example: at 18:00 on the planned day, with the morning ending at
     * 08:00, the result is 2.
     */
    public static int stage(LocalDateTime now, LocalDate day, LocalDateTime morningStart, LocalDateTime morningEnd) {
        if (!now.toLocalDate().equals(day)) return 0;
        if (!now.isBefore(morningStart) && now.isBefore(morningEnd)) return 1;
        if (!now.toLocalTime().isBefore(RETURN_START) && now.toLocalTime().isBefore(RETURN_END)) return 2;
        return 0;
    }
    /**
     * Any line not listed maps to 0.
     */
    public static int clip(String line) {
        return switch (line) {
            case "353" -> 204;
            case "383" -> 202;
            case "363" -> 203;
            case "685" -> 201;
            case "42" -> 205;
            default -> 0;
        };
    }
}
