/*
 * Names each access a routine may need, pairing a title used in blocked-run messages with a
 * sentence on what that access enables.
 */
package com.norrafen.app.engine

enum class Access(val title: String, val explanation: String) {
    NOTIFICATIONS("Notifications", "Show your reminders and the battery monitoring status."),
    SYSTEM_SETTINGS("System settings", "Change screen brightness when your routine runs."),
    DO_NOT_DISTURB("Do Not Disturb", "Let Norrafen manage its Do Not Disturb rule."),
    EXACT_ALARMS("Precise timing", "Run time routines precisely. Without this, Android may delay them.")
}
