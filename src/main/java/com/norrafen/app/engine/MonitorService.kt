/*
 * Keeps a foreground service running while any enabled routine has a non-time trigger, listening
 * to battery broadcasts and running a routine when its battery condition starts to match. Each
 * routine's last matching state is kept in the store through edge and setEdge, so a run happens on
 * a transition rather than on every broadcast. The notification's pause action sends STOP_MONITOR
 * back here, which disables those routines and stops the service.
 */
package com.norrafen.app.engine

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import com.norrafen.app.R
import com.norrafen.app.data.AutomationStore
import com.norrafen.core.TriggerType
import com.norrafen.core.matchesBatteryState

class MonitorService : Service() {
    /**
     * Prevents a second registration, since onStartCommand runs again on every start request.
     */
    private var registered = false
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Missing extras default to -1 and are ignored, and a zero scale would divide by zero.
            if (level < 0 || scale <= 0) return
            // Integer percent: a level of 45 on a scale of 50 gives 90.
            val percent = level * 100 / scale
            val charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
            val store = AutomationStore.get(context)
            store.routines().filter {
                it.enabled && it.trigger.type != TriggerType.TIME
            }.forEach {
                val active = matchesBatteryState(it.trigger, charging, percent)
                val previous = store.edge(it.id)
                // The new state is stored before running, and a null previous state only seeds the
                // store without a run.
                store.setEdge(it.id, active)
                // Run only when the state changes from not matching to matching
                if (previous == false && active) AutomationEngine.run(context, it)
            }
        }
    }

    /**
     * Creates the MONITOR channel before startForeground posts on it.
     */
    override fun onCreate() { super.onCreate(); AutomationEngine.channels(this) }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val store = AutomationStore.get(this)
        if (intent?.action == "STOP_MONITOR") {
            store.routines().filter {
                it.enabled && it.trigger.type != TriggerType.TIME
            }.forEach {
                // Disables each battery routine in storage; nothing here reschedules anything or
                // restarts the monitor.
                store.save(it.copy(enabled = false))
            }
            @Suppress("DEPRECATION")
            stopForeground(true)
            stopSelf()
            return START_NOT_STICKY
        }
        val count = store.routines().count {
            it.enabled && it.trigger.type != TriggerType.TIME
        }
        // With nothing to watch or no notification access, the service stops instead of showing
        // its notice.
        if (count == 0 || !Permissions.granted(this, Access.NOTIFICATIONS)) {
            stopSelf()
            return START_NOT_STICKY
        }
        val stop = PendingIntent.getService(
            this,
            1,
            Intent(this, MonitorService::class.java).setAction("STOP_MONITOR"),
            PendingIntent.FLAG_IMMUTABLE
        )
        val notification = Notification.Builder(this, AutomationEngine.MONITOR)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Norrafen is listening for your triggers")
            .setContentText("$count battery & charging routine${if (count == 1) "" else "s"} enabled")
            .setContentIntent(AutomationEngine.openApp(this))
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Pause monitoring", stop).build())
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(90, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(90, notification)
        }
        if (!registered) {
            registered = true
            // Battery-changed is a sticky broadcast, so registering delivers the current state at
            // once and seeds each routine's edge.
            val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(receiver, filter)
            }
        }
        // Sticky, so the system restarts the service after killing it.
        return START_STICKY
    }

    override fun onDestroy() {
        if (registered) unregisterReceiver(receiver)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
