@file:JvmName("AutomationKt")

package com.norrafen.core

/** True when the current battery state matches what this automation is waiting for. */
fun matchesBatteryState(trigger: Trigger, charging: Boolean, percent: Int): Boolean =
    when (trigger.type) {
        TriggerType.CHARGING -> charging
        TriggerType.UNPLUGGED -> !charging
        // Strictly below: with threshold 20, a battery at 20% does not match but 19% does.
        TriggerType.BATTERY_BELOW -> percent < trigger.threshold
        // A TIME trigger always returns false here, whatever the battery reports.
        TriggerType.TIME -> false // time triggers never match on battery state
    }
