/*
 * Tests, on one fixed day, the plain-Java rules behind the jobs: Plan's event times and its
 * approach and freshness checks, RadarWindow's windows and clips, AlertPolicy's clip and pair
 * checks, and RadarGtfs's line names. Each test puts values on both sides of a boundary, so a
 * moved limit fails here.
 */
package br.com.pelnero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

import org.junit.Test;

/** The rules that the jobs rest on: plain Java, no Android host. */
public class RulesTest {
    static final LocalDate DAY = LocalDate.of(2026, 12, 17);

    @Test public void planEventsCountBackFromBoarding() {
        // The five counts sum to 90, and the first event at 05:10 lies exactly 90 minutes before
        // the 06:40 event; the fourth, at 05:50, lies 50 minutes before it, the sum of the last
        // four counts.
        List<Plan.Event> e = Plan.events(DAY, 40, 10, 10, 10, 20);
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7), e.stream().map(Plan.Event::id).toList());
        assertEquals(LocalTime.of(5, 10), e.get(0).at().toLocalTime());
        assertEquals(LocalTime.of(5, 35), e.get(1).at().toLocalTime());
        assertEquals(LocalTime.of(5, 45), e.get(2).at().toLocalTime());
        assertEquals(LocalTime.of(5, 50), e.get(3).at().toLocalTime());
        assertEquals(LocalTime.of(6, 20), e.get(4).at().toLocalTime());
        assertEquals(DAY.atTime(6, 40), e.get(5).at());
        assertEquals(DAY.atTime(7, 55), e.get(6).at());
        // 05:10 in Plan.ZONE is 08:10 UTC.
        assertEquals(java.time.Instant.parse("2026-12-17T08:10:00Z").toEpochMilli(), e.get(0).millis());
    }

    @Test public void planEventsTakeZeroTo180Minutes() {
        assertEquals(DAY.atTime(3, 40), Plan.events(DAY, 180, 0, 0, 0, 0).get(0).at());
        // The last four counts sum to 720 minutes, and 720 minutes before 06:40 falls on the
        // previous evening, so event times cross midnight into the prior date.
        assertEquals(DAY.minusDays(1).atTime(18, 40), Plan.events(DAY, 0, 180, 180, 180, 180).get(3).at());
        // Both ends of the range are closed: 0 and 180 are taken, while 181 in the first count and
        // -1 in the last throw.
        assertThrows(IllegalArgumentException.class, () -> Plan.events(DAY, 181, 0, 0, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> Plan.events(DAY, 0, 0, 0, 0, -1));
    }

    @Test public void radarWindowsIncludeStartAndExcludeEnd() {
        LocalDateTime start = DAY.atTime(4, 50), end = DAY.atTime(6, 25);
        assertEquals(1, RadarWindow.stage(start, DAY, start, end));
        assertEquals(0, RadarWindow.stage(start.minusSeconds(1), DAY, start, end));
        assertEquals(0, RadarWindow.stage(end, DAY, start, end));
        // A second window opens at 17:48 sharp and is over by 18:48; a time on the next day gives
        // 0 even at an in-window hour, so the date counts too.
        assertEquals(2, RadarWindow.stage(DAY.atTime(17, 48), DAY, start, end));
        assertEquals(0, RadarWindow.stage(DAY.atTime(17, 47, 59), DAY, start, end));
        assertEquals(0, RadarWindow.stage(DAY.atTime(18, 48), DAY, start, end));
        assertEquals(0, RadarWindow.stage(DAY.plusDays(1).atTime(5, 0), DAY, start, end));
        assertEquals(201, RadarWindow.clip("685"));
        assertEquals(205, RadarWindow.clip("42"));
        assertEquals(0, RadarWindow.clip("474"));
    }

    @Test public void alertPolicyKeepsKnownClipsAndFreshPairs() {
        // Each kept id has a rejected neighbour just outside it: 0 and 9 beside 1 and 8, 97 and
        // 100 beside 98 and 99, 200 and 206 beside 201 and 205.
        for (int id : new int[] {1, 7, 8, 98, 99, 201, 205}) assertEquals(id, AlertPolicy.clip(id));
        for (int id : new int[] {0, 9, 97, 100, 200, 206}) assertEquals(0, AlertPolicy.clip(id));
        long now = 1_000_000_000L;
        // A second time 1000 ms earlier passes; an equal one fails, and so does one 300 001 ms
        // back.
        assertTrue(AlertPolicy.validPair(now, now - 1000, now));
        assertFalse(AlertPolicy.validPair(now, now, now));
        assertFalse(AlertPolicy.validPair(now, now - 300_001, now));
    }

    @Test public void approachingNeedsLaterCloserAndNear() {
        // The passing drops, 1.0 to 0.8 and 0.5 to 0.4, are both exactly a fifth of the old
        // distance; smaller drops fail, and so does a third argument that is not below the fourth.
        assertTrue(Plan.approaching(1.0, 0.8, 1, 2));
        assertFalse(Plan.approaching(1.0, 0.81, 1, 2));
        assertFalse(Plan.approaching(1.0, 0.8, 2, 2));
        assertFalse(Plan.approaching(0.5, 0.43, 1, 2));
        assertTrue(Plan.approaching(0.5, 0.4, 1, 2));
        long now = 10_000_000L;
        assertTrue(Plan.fresh(now, now - 300_000));
        assertFalse(Plan.fresh(now, now - 300_001));
        assertTrue(Plan.fresh(now, now + 60_000));
        assertFalse(Plan.fresh(now, now + 60_001));
    }

    @Test public void normalizeLineDropsPrefixAndZeros() {
        // A brt prefix goes in any case, with a dash or space, and so do surrounding blanks and
        // the leading zero of 042 and 0685, yet 0474 keeps its zero.
        assertEquals("42", RadarGtfs.normalizeLine("brt-042"));
        assertEquals("42", RadarGtfs.normalizeLine(" BRT 42 "));
        assertEquals("685", RadarGtfs.normalizeLine("0685"));
        assertEquals("0474", RadarGtfs.normalizeLine("0474"));
        assertEquals("SV685", RadarGtfs.normalizeLine("sv685"));
        assertEquals("", RadarGtfs.normalizeLine(null));
    }
}
