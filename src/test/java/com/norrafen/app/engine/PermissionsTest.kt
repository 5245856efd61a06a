/*
 * Checks, on the plain JVM, which Access items each trigger and action need. A time trigger with
 * volume needs none. NOTIFY or a battery trigger needs NOTIFICATIONS, brightness needs
 * SYSTEM_SETTINGS and turning Do Not Disturb off needs DO_NOT_DISTURB.
 */
package com.norrafen.app.engine

import com.norrafen.core.ActionType
import com.norrafen.core.Automation
import com.norrafen.core.AutomationAction
import com.norrafen.core.Trigger
import com.norrafen.core.TriggerType
import org.junit.Assert.assertEquals
import org.junit.Test

class PermissionsTest {
    private fun required(type: TriggerType, vararg actions: ActionType) =
        Permissions.required(Automation(title = "t", prompt = "p", trigger = Trigger(type), actions = actions.map { AutomationAction(it) }))

    @Test fun requiresAccessPerTriggerAndAction() {
        assertEquals(emptySet<Access>(), required(TriggerType.TIME, ActionType.MEDIA_VOLUME))
        assertEquals(setOf(Access.NOTIFICATIONS), required(TriggerType.TIME, ActionType.NOTIFY))
        assertEquals(setOf(Access.NOTIFICATIONS), required(TriggerType.BATTERY_BELOW, ActionType.MEDIA_VOLUME))
        assertEquals(
            setOf(Access.SYSTEM_SETTINGS, Access.DO_NOT_DISTURB),
            required(TriggerType.TIME, ActionType.BRIGHTNESS, ActionType.DND_OFF),
        )
    }
}
