/*
 * Handles the run broadcast from a time alarm: it finds the enabled time routine with the intent's
 * id, claims that id and scheduled time in the store, arms the next occurrence and then runs the
 * routine.
 */
package com.norrafen.app.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.norrafen.app.data.AutomationStore
import com.norrafen.core.TriggerType

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.norrafen.RUN") return
        val id = intent.getStringExtra("id") ?: return
        val store = AutomationStore.get(context)
        val routine = store.routines().firstOrNull {
            it.id == id && it.enabled && it.trigger.type == TriggerType.TIME
        } ?: return
        val scheduledAt = intent.getLongExtra("scheduledAt", 0L)
        // Nothing is rescheduled or run unless the store accepts this claim.
        if (!store.claimAlarm(id, scheduledAt)) return
        AutomationEngine.schedule(context, routine)
        AutomationEngine.run(context, routine)
    }
}
