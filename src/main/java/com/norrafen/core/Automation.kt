package com.norrafen.core

import java.util.UUID

/** A saved rule the app will watch and run. */
data class Automation(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val prompt: String,                    // the plain-English wish it was made from
    val trigger: Trigger,
    val actions: List<AutomationAction>,
    val enabled: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
)

/** True when the current battery state matches what this automation is waiting for. */
fun matchesBatteryState(trigger: Trigger, charging: Boolean, percent: Int): Boolean =
    when (trigger.type) {
        TriggerType.CHARGING -> charging
        TriggerType.UNPLUGGED -> !charging
        // Strictly below: with threshold 20, a battery at 20% does not match but 19% does.
        TriggerType.BATTERY_BELOW -> percent < trigger.threshold
        // A TIME trigger always returns false here, whatever the battery reports.
        TriggerType.TIME -> false
    }
