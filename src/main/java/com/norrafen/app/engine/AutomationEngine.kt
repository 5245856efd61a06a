/*
 * Runs routines and keeps their triggers armed. Each enabled time routine gets one alarm through
 * schedule, and AlarmReceiver turns that broadcast back into schedule plus run. Battery routines
 * rely on MonitorService, which reconcile starts or stops depending on whether any enabled
 * non-time routine exists. run checks access, performs the actions in order and logs one
 * RunRecord, whether the run was blocked, complete or partial.
 */
package com.norrafen.app.engine

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.provider.Settings
import com.norrafen.app.MainActivity
import com.norrafen.app.R
import com.norrafen.app.data.AutomationStore
import com.norrafen.app.data.RunRecord
import com.norrafen.core.ActionType
import com.norrafen.core.Automation
import com.norrafen.core.TriggerType
import java.time.ZonedDateTime
import kotlin.math.roundToInt

object AutomationEngine {
    const val REMINDERS = "routine_reminders"
    const val MONITOR = "routine_monitor"

    /**
     * Called at the start of every run and from MonitorService.onCreate, so both channels exist
     * before anything is posted on them.
     */
    fun channels(context: Context) {
        context.getSystemService(NotificationManager::class.java).createNotificationChannels(
            listOf(
                NotificationChannel(REMINDERS, "Routine reminders", NotificationManager.IMPORTANCE_DEFAULT),
                NotificationChannel(MONITOR, "Automation monitor", NotificationManager.IMPORTANCE_LOW)
            )
        )
    }

    fun openApp(context: Context): PendingIntent = PendingIntent.getActivity(
        context,
        0,
        Intent(context, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    fun run(context: Context, routine: Automation, manual: Boolean = false): RunRecord {
        channels(context)
        // If any access is missing, no action is attempted, and a failed record naming each
        // missing access by title is logged and returned.
        val missing = Permissions.missing(context, routine)
        if (missing.isNotEmpty()) {
            val record = RunRecord(
                routine.title,
                "Blocked: allow ${missing.joinToString { it.title }}. No actions ran.",
                false,
                manual = manual
            )
            AutomationStore.get(context).log(record)
            return record
        }

        var completed = 0
        val record = try {
            routine.actions.forEachIndexed { index, action ->
                when (action.type) {
                    ActionType.NOTIFY -> {
                        val manager = context.getSystemService(NotificationManager::class.java)
                        // A channel the user has switched off would hide the reminder, so it
                        // counts as a failure.
                        if (manager.getNotificationChannel(REMINDERS)?.importance ==
                            NotificationManager.IMPORTANCE_NONE
                        ) throw IllegalStateException("Routine reminders channel is disabled")
                        manager.notify(
                            "${routine.id}:$index",
                            1,
                            Notification.Builder(context, REMINDERS)
                                .setSmallIcon(R.drawable.ic_notification)
                                .setContentTitle(routine.title)
                                .setContentText(action.text)
                                .setStyle(Notification.BigTextStyle().bigText(action.text))
                                .setContentIntent(openApp(context))
                                .setAutoCancel(true)
                                .build()
                        )
                    }
                    ActionType.MEDIA_VOLUME -> with(context.getSystemService(AudioManager::class.java)) {
                        if (isVolumeFixed) throw IllegalStateException("This device has fixed volume")
                        // Maps a 0–100 value onto the stream's range: with a maximum of 15 and a
                        // value of 50 this gives 7.5, which rounds to 8.
                        val level = (getStreamMaxVolume(AudioManager.STREAM_MUSIC) *
                            action.value / 100f).roundToInt()
                        setStreamVolume(AudioManager.STREAM_MUSIC, level, 0)
                        // Reading the volume back catches a request that the system clamped or
                        // ignored.
                        if (getStreamVolume(AudioManager.STREAM_MUSIC) != level)
                            throw IllegalStateException("Android limited the requested volume")
                    }
                    ActionType.BRIGHTNESS -> {
                        val resolver = context.contentResolver
                        // Manual mode is set first, because in automatic mode the system keeps
                        // choosing the level itself.
                        if (!Settings.System.putInt(
                                resolver,
                                Settings.System.SCREEN_BRIGHTNESS_MODE,
                                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                            )
                        ) throw IllegalStateException("Could not disable automatic brightness")
                        // Integer math: 50 gives 12750 / 100 = 127, 0 gives 0, which is raised to
                        // 1, and anything above 100 is capped at 255.
                        val brightness = (action.value * 255 / 100).coerceIn(1, 255)
                        if (!Settings.System.putInt(
                                resolver,
                                Settings.System.SCREEN_BRIGHTNESS,
                                brightness
                            )
                        ) throw IllegalStateException("Could not change brightness")
                    }
                    // On means priority-only interruptions and off restores all of them; if the
                    // system refuses, it throws, and the catch below handles it.
                    ActionType.DND_ON, ActionType.DND_OFF -> context.getSystemService(NotificationManager::class.java)
                        .setInterruptionFilter(
                            if (action.type == ActionType.DND_ON) NotificationManager.INTERRUPTION_FILTER_PRIORITY
                            else NotificationManager.INTERRUPTION_FILTER_ALL
                        )
                }
                completed++
            }
            // Pluralises the count and marks manual runs, so one action run by hand gives "1
            // action completed · manual run."
            RunRecord(
                routine.title,
                "${routine.actions.size} action${if (routine.actions.size == 1) "" else "s"} completed" +
                    (if (manual) " · manual run" else "") + ".",
                true,
                manual = manual
            )
        } catch (e: Exception) {
            // Any exception stops the remaining actions: with 3 actions and a failure on the
            // second, the text begins "1 of 3 actions completed."
            RunRecord(
                routine.title,
                "$completed of ${routine.actions.size} actions completed. ${e.message ?: "Android blocked this action"}. Earlier actions are not rolled back.",
                false,
                manual = manual
            )
        }
        AutomationStore.get(context).log(record)
        return record
    }

    /**
     * Every routine uses request code 0, but the per-routine data URI keeps their PendingIntents
     * apart. Extras are not part of that match, so cancel finds the alarm using the default at,
     * and FLAG_UPDATE_CURRENT stores the new scheduledAt.
     */
    private fun alarmIntent(context: Context, id: String, at: Long = 0L): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, AlarmReceiver::class.java).setAction("com.norrafen.RUN")
                .setData(Uri.parse("norrafen://routine/$id")).putExtra("id", id)
                .putExtra("scheduledAt", at),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    fun cancel(context: Context, id: String) {
        context.getSystemService(AlarmManager::class.java).cancel(alarmIntent(context, id))
    }

    fun schedule(context: Context, routine: Automation) {
        // Cancelling first means a routine that was disabled or moved off a time trigger loses its
        // old alarm before the early return.
        cancel(context, routine.id)
        if (!routine.enabled || routine.trigger.type != TriggerType.TIME) return
        val at = routine.trigger.nextOccurrence(ZonedDateTime.now()).toInstant().toEpochMilli()
        val pending = alarmIntent(context, routine.id, at)
        val manager = context.getSystemService(AlarmManager::class.java)
        try {
            // Exact alarms need the precise-timing access. Without it, or if the system rejects
            // the exact request, an inexact alarm that is allowed while idle is set for the same
            // time.
            if (Permissions.granted(context, Access.EXACT_ALARMS)) {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
            } else {
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
            }
        } catch (_: SecurityException) {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        }
    }

    /**
     * Rearms every routine and then starts or stops MonitorService. With startMonitor false the
     * start is skipped, but the service is still stopped when no non-time routine is enabled.
     */
    fun reconcile(context: Context, startMonitor: Boolean = true) {
        val routines = AutomationStore.get(context).routines()
        routines.forEach { schedule(context, it) }
        val monitorNeeded = routines.any { it.enabled && it.trigger.type != TriggerType.TIME }
        if (!monitorNeeded) {
            context.stopService(Intent(context, MonitorService::class.java))
        } else if (startMonitor && Permissions.granted(context, Access.NOTIFICATIONS)) {
            try {
                context.startForegroundService(Intent(context, MonitorService::class.java))
            } catch (e: Exception) {
                // A refused foreground start is logged as a failed entry, with the exception
                // message cut to 100 characters.
                AutomationStore.get(context).log(RunRecord(
                    "Monitoring needs attention",
                    "Open Norrafen to resume battery routines. ${e.message.orEmpty().take(100)}",
                    false
                ))
            }
        }
    }
}
