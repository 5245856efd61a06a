/*
 * Tests how Trigger schedules, describes itself and matches battery state, all against one fixed
 * UTC instant. The next helper builds TIME triggers, and nextOccurrence must return the first
 * matching hour on an allowed day at or after now.
 */
package com.norrafen.core

import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TriggerTest {
    // A Wednesday morning.
    private val wednesday = ZonedDateTime.of(2026, 12, 9, 8, 0, 0, 0, ZoneOffset.UTC)

    private fun next(hour: Int, days: DayPattern = DayPattern.EVERY_DAY, now: ZonedDateTime = wednesday) =
        Trigger(TriggerType.TIME, hour = hour, days = days).nextOccurrence(now)

    @Test fun nextOccurrenceFindsTheNextMatchingSlot() {
        assertEquals(wednesday.withHour(9), next(9))
        // At 08:00, hour 7 has already passed, so the slot rolls over to the next day.
        assertEquals(wednesday.plusDays(1).withHour(7), next(7))
        assertEquals(wednesday.plusDays(3).withHour(9), next(9, DayPattern.WEEKENDS))
        // Starting three days later, WEEKDAYS must skip two days to reach the next weekday.
        assertEquals(wednesday.plusDays(5).withHour(9), next(9, DayPattern.WEEKDAYS, wednesday.plusDays(3)))
        // A CHARGING trigger has no time slot, so nextOccurrence is expected to throw.
        assertTrue(runCatching { Trigger(TriggerType.CHARGING).nextOccurrence(wednesday) }.isFailure)
    }

    @Test fun describesItself() {
        assertEquals("Weekdays at 07:05", Trigger(TriggerType.TIME, 7, 5, DayPattern.WEEKDAYS).description())
        assertEquals("When battery drops below 15%", Trigger(TriggerType.BATTERY_BELOW, threshold = 15).description())
    }

    @Test fun matchesBatteryStatePerTrigger() {
        assertTrue(matchesBatteryState(Trigger(TriggerType.CHARGING), charging = true, percent = 50))
        assertFalse(matchesBatteryState(Trigger(TriggerType.UNPLUGGED), charging = true, percent = 50))
        assertFalse(matchesBatteryState(Trigger(TriggerType.BATTERY_BELOW), charging = false, percent = 20))
        // With the default threshold, 20% does not match but 19% does, so the comparison is
        // strict.
        assertTrue(matchesBatteryState(Trigger(TriggerType.BATTERY_BELOW), charging = false, percent = 19))
        // TIME triggers never match battery state, even when charging at 0%.
        assertFalse(matchesBatteryState(Trigger(TriggerType.TIME), charging = true, percent = 0))
    }
}
