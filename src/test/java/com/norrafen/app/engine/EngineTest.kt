/*
 * Tests AutomationEngine end to end under Robolectric: alarm scheduling and delivery, the monitor
 * service for charging triggers, the effect of each action type, and how blocked or partly failed
 * runs are logged. Routines are saved through the real store. Broadcasts go through deliver, which
 * idles the main looper so that receivers finish before each assertion.
 */
package com.norrafen.app.engine

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.norrafen.app.FreshStore
import com.norrafen.app.data.AutomationStore
import com.norrafen.core.ActionType
import com.norrafen.core.Automation
import com.norrafen.core.AutomationAction
import com.norrafen.core.Trigger
import com.norrafen.core.TriggerType
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    @get:Rule val fresh = FreshStore()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store get() = AutomationStore.get(app)
    private val notifications = app.getSystemService(NotificationManager::class.java)

    private fun routine(trigger: Trigger, vararg actions: AutomationAction) =
        Automation(title = "Focus", prompt = "p", trigger = trigger, actions = actions.toList()).also(store::save)

    private fun deliver(intent: Intent) {
        app.sendBroadcast(intent)
        // Without idling, the broadcast would still be queued and the store would not yet show the
        // run.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * reconcile schedules one alarm at the trigger's next occurrence. Delivering its intent runs
     * the routine once and keeps one alarm scheduled. Delivering the same intent again adds no
     * history, and neither does a later scheduledAt once the routine is disabled.
     */
    @Test fun timeRoutineFiresOncePerScheduledTime() {
        val trigger = Trigger(TriggerType.TIME, hour = 7, minute = 30)
        val routine = routine(trigger, AutomationAction(ActionType.MEDIA_VOLUME, 50))
        AutomationEngine.reconcile(app)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(trigger.nextOccurrence(ZonedDateTime.now()).toInstant().toEpochMilli(), alarm.triggerAtMs)

        val fired = shadowOf(alarm.operation).savedIntent
        deliver(fired)
        assertEquals("1 action completed.", store.history().single().detail)
        assertEquals(1, alarms.scheduledAlarms.size)
        deliver(fired)
        assertEquals(1, store.history().size)

        store.save(routine.copy(enabled = false))
        deliver(Intent(fired).putExtra("scheduledAt", alarm.triggerAtMs + 1))
        assertEquals(1, store.history().size)
    }

    @Test fun monitorRunsBatteryRoutinesOnEdgesAndPauses() {
        // Notifications are granted first because battery and charging triggers need them, as
        // PermissionsTest shows. Without that grant the monitor would not be expected to start.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        routine(Trigger(TriggerType.CHARGING), AutomationAction(ActionType.MEDIA_VOLUME, 20))
        AutomationEngine.reconcile(app)
        val started = shadowOf(app).nextStartedService
        assertEquals(MonitorService::class.java.name, started.component?.className)

        // The service is built from the intent reconcile started, and the same controller is
        // reused below for the stop command.
        val controller = Robolectric.buildService(MonitorService::class.java, started).create().startCommand(0, 1)
        val ongoing = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("1 battery & charging routine enabled", ongoing.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Pause monitoring", ongoing.actions.single().title)

        fun battery(plugged: Int) = deliver(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged),
        )
        // The first reading produces no run. Only a change from unplugged to plugged runs the
        // routine, and switching from AC to USB is not a new edge, so one record results.
        battery(BatteryManager.BATTERY_PLUGGED_AC)
        assertTrue(store.history().isEmpty())
        battery(0)
        battery(BatteryManager.BATTERY_PLUGGED_AC)
        battery(BatteryManager.BATTERY_PLUGGED_USB)
        assertEquals(1, store.history().size)

        // STOP_MONITOR both disables the routine in the store and stops the service.
        controller.withIntent(Intent(app, MonitorService::class.java).setAction("STOP_MONITOR")).startCommand(0, 2)
        assertFalse(store.routines().single().enabled)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    /**
     * With notification and Do Not Disturb access granted, all four actions run. Brightness 40%
     * becomes 102 on the 0–255 system scale, and the brightness mode is set to manual.
     */
    @Test fun actionsTakeEffect() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(notifications).setNotificationPolicyAccessGranted(true)
        val record = AutomationEngine.run(
            app,
            routine(
                Trigger(TriggerType.TIME, hour = 8),
                AutomationAction(ActionType.NOTIFY, text = "Stretch"),
                AutomationAction(ActionType.MEDIA_VOLUME, 40),
                AutomationAction(ActionType.BRIGHTNESS, 40),
                AutomationAction(ActionType.DND_ON),
            ),
        )
        assertEquals("4 actions completed.", record.detail)
        val posted = shadowOf(notifications).allNotifications.single()
        assertEquals(AutomationEngine.REMINDERS, posted.channelId)
        assertEquals("Focus", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Stretch", posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(6, app.getSystemService(AudioManager::class.java).getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE))
        assertEquals(102, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS))
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.currentInterruptionFilter)
    }

    /**
     * DND_OFF without policy access is blocked before any action runs. In the second run, volume
     * succeeds and NOTIFY then fails on the muted reminders channel, which is reported as 1 of 2
     * with no rollback. Both runs are logged as failures.
     */
    @Test fun blockedAndFailingRunsAreLogged() {
        val dnd = routine(Trigger(TriggerType.TIME, hour = 8), AutomationAction(ActionType.DND_OFF))
        assertEquals("Blocked: allow Do Not Disturb. No actions ran.", AutomationEngine.run(app, dnd).detail)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The channels must exist before the reminders channel can be fetched and muted.
        AutomationEngine.channels(app)
        notifications.getNotificationChannel(AutomationEngine.REMINDERS).importance = NotificationManager.IMPORTANCE_NONE
        val failing = routine(
            Trigger(TriggerType.TIME, hour = 8),
            AutomationAction(ActionType.MEDIA_VOLUME, 10),
            AutomationAction(ActionType.NOTIFY, text = "Hi"),
        )
        assertEquals(
            "1 of 2 actions completed. Routine reminders channel is disabled. Earlier actions are not rolled back.",
            AutomationEngine.run(app, failing).detail,
        )
        assertEquals(2, store.history().count { !it.success })
    }
}
