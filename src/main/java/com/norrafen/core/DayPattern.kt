/*
 * Defines three day sets: every day, weekdays only, or weekends only.
 */
package com.norrafen.core

enum class DayPattern {
    EVERY_DAY, WEEKDAYS, WEEKENDS
}
