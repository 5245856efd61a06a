/*
 * Holds a parsed trigger and answers display and scheduling questions about it. description
 * renders readable text, and matchesDay filters by day pattern. nextOccurrence relies on
 * matchesDay to find when a TIME trigger fires next.
 */
package com.norrafen.core

import java.time.DayOfWeek
import java.time.ZonedDateTime

/**
 * hour, minute and days matter only for TIME, and threshold only for BATTERY_BELOW.
 */
data class Trigger(
    val type: TriggerType,
    val hour: Int = 0,
    val minute: Int = 0,
    val days: DayPattern = DayPattern.EVERY_DAY,
    val threshold: Int = 20,
) {
    fun description(): String = when (type) {
        // Time is shown zero-padded in 24-hour form: hour 7, minute 5 gives "07:05".
        TriggerType.TIME -> "${when (days) {
            DayPattern.EVERY_DAY -> "Every day"
            DayPattern.WEEKDAYS -> "Weekdays"
            DayPattern.WEEKENDS -> "Weekends"
        }} at ${"%02d:%02d".format(hour, minute)}"

        TriggerType.CHARGING -> "When charging starts"
        TriggerType.UNPLUGGED -> "When the charger disconnects"
        TriggerType.BATTERY_BELOW -> "When battery drops below $threshold%"
    }

    fun matchesDay(day: DayOfWeek): Boolean = when (days) {
        DayPattern.EVERY_DAY -> true
        DayPattern.WEEKDAYS -> day !in setOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY)
        DayPattern.WEEKENDS -> day in setOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY)
    }

    fun nextOccurrence(now: ZonedDateTime): ZonedDateTime {
        // Throws IllegalArgumentException for non-TIME triggers or out-of-range times.
        require(type == TriggerType.TIME && hour in 0..23 && minute in 0..59)
        // Checks today through seven days ahead at the trigger's clock time in now's zone, and
        // takes the first allowed day strictly after now. If now is exactly the trigger time,
        // today is skipped.
        return (0..7).asSequence()
            .map { now.toLocalDate().plusDays(it.toLong()).atTime(hour, minute).atZone(now.zone) }
            .firstOrNull { matchesDay(it.dayOfWeek) && it.isAfter(now) }
            ?: error("No next occurrence")
    }
}
