/*
 * Drives MainActivity under Robolectric through the Compose test rule, checking the screen against
 * AutomationStore and the shadowed alarm, audio and notification services. Each test clicks or
 * types on the screen and then checks both the visible text and the store or system state. The
 * helpers scroll before acting because the screen is one long scrolling column. saved only writes
 * to the store, so the tests that expect an alarm call reconcile themselves.
 */
package com.norrafen.app

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.media.AudioManager
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import com.norrafen.app.data.AutomationStore
import com.norrafen.app.data.RunRecord
import com.norrafen.app.engine.AutomationEngine
import com.norrafen.core.ActionType
import com.norrafen.core.Automation
import com.norrafen.core.AutomationAction
import com.norrafen.core.Trigger
import com.norrafen.core.TriggerType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    /**
     * Order 0 makes the store reset run before the order-1 rule launches the activity, so the
     * screen never reads the previous test's store.
     */
    @get:Rule(order = 0) val fresh = FreshStore()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val store get() = AutomationStore.get(compose.activity)
    /**
     * A getter, so each read returns the alarms scheduled at that moment.
     */
    private val alarms get() = shadowOf(compose.activity.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /**
     * waitForIdle lets the click's store writes and recomposition finish before the test asserts
     * anything.
     */
    private fun click(text: String) {
        compose.onNodeWithText(text).performScrollTo().performClick()
        compose.waitForIdle()
    }

    /**
     * performScrollTo fails when no node contains the text, so this helper also serves as an
     * existence check and brings the node on screen for position checks.
     */
    private fun shows(text: String) = compose.onNodeWithText(text, substring = true).performScrollTo()

    /**
     * Every routine is titled Focus. The default 9:00 TIME trigger is shown as Every day at 09:00.
     * The write runs on the UI thread, like the screen's own handlers.
     */
    private fun saved(vararg actions: AutomationAction, trigger: Trigger = Trigger(TriggerType.TIME, hour = 9)) =
        Automation(title = "Focus", prompt = "p", trigger = trigger, actions = actions.toList())
            .also { compose.runOnUiThread { store.save(it) } }

    /**
     * An empty wish is rejected and nothing is stored. A valid wish takes its title from the
     * notification text, clears the field and schedules one alarm through the Ready path.
     */
    @Test fun plansFromWishAndRejectsEmptyOne() {
        click("Create routine")
        shows("Describe a trigger and an action in 8–2,000 characters.")
        assertTrue(store.routines().isEmpty())

        compose.onNode(hasSetTextAction()).performTextInput("Every day at 9 am notify me \"Stretch\"")
        click("Create routine")
        assertEquals("Stretch", store.routines().single().title)
        shows("Every day at 09:00")
        assertEquals("", compose.onNode(hasSetTextAction()).fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
        assertEquals(1, alarms.size)
    }

    /**
     * Each starter is tapped and planned in turn. The expected list is the reverse of the tap
     * order because the store puts new routines first.
     */
    @Test fun startersFillTheWishAndPlan() {
        listOf("Morning focus", "Charging wind-down", "Low battery saver").forEach {
            click(it)
            click("Create routine")
        }
        assertEquals(
            listOf(TriggerType.BATTERY_BELOW, TriggerType.CHARGING, TriggerType.TIME),
            store.routines().map { it.trigger.type },
        )
    }

    /**
     * The charging routine is saved second, so it must sit higher on screen and have a smaller y
     * position.
     */
    @Test fun listsSavedRoutinesNewestFirst() {
        shows("No routines yet.")
        saved(AutomationAction(ActionType.MEDIA_VOLUME, 30))
        saved(AutomationAction(ActionType.DND_ON), trigger = Trigger(TriggerType.CHARGING))
        compose.onAllNodesWithText("Focus").assertCountEquals(2)
        shows("Set media volume to 30%")
        shows("Turn on Do Not Disturb")
        val older = shows("Every day at 09:00").fetchSemanticsNode().positionInRoot.y
        assertTrue(shows("When charging starts").fetchSemanticsNode().positionInRoot.y < older)
    }

    /**
     * The routine is reconciled by hand first so that an alarm exists for the switch to remove.
     */
    @Test fun switchDisablesAndDropsAlarm() {
        saved(AutomationAction(ActionType.MEDIA_VOLUME, 30))
        compose.runOnUiThread { AutomationEngine.reconcile(compose.activity) }
        assertEquals(1, alarms.size)
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNode(isToggleable()).assertIsOff()
        assertFalse(store.routines().single().enabled)
        assertTrue(alarms.isEmpty())
    }

    @Test fun deleteRemovesRoutineAndAlarm() {
        saved(AutomationAction(ActionType.MEDIA_VOLUME, 30))
        compose.runOnUiThread { AutomationEngine.reconcile(compose.activity) }
        click("Delete")
        assertTrue(store.routines().isEmpty())
        assertTrue(alarms.isEmpty())
        shows("No routines yet.")
    }

    /**
     * The detail text is counted twice: once under the routine and once in its history record. The
     * test also expects level 6 on the music stream for the 40% action.
     */
    @Test fun runNowShowsResult() {
        saved(AutomationAction(ActionType.MEDIA_VOLUME, 40))
        click("Run now")
        compose.onAllNodesWithText("1 action completed · manual run.").assertCountEquals(2)
        val audio = compose.activity.getSystemService(AudioManager::class.java)
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertTrue(store.history().single().manual)
    }

    /**
     * A TIME routine with NOTIFY and DND_ON lacks notifications and Do Not Disturb access, and
     * Precise timing is offered as well. After Do Not Disturb access is granted, taking the
     * activity through STARTED back to RESUMED is what makes the screen check again. Only that one
     * panel goes away.
     */
    @Test fun offersMissingAccessUntilGranted() {
        saved(AutomationAction(ActionType.NOTIFY, text = "Hi"), AutomationAction(ActionType.DND_ON))
        shows("Let Norrafen manage its Do Not Disturb rule.")
        shows("Allow Precise timing")
        click("Allow Do Not Disturb")
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, started.action)
        click("Allow Notifications")
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(compose.activity).lastRequestedPermission.requestedPermissions.single())

        shadowOf(compose.activity.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("Allow Do Not Disturb").assertDoesNotExist()
        shows("Allow Notifications")
    }

    /**
     * Read is logged after Walk, so it must appear above it. Its failed and manual flags must show
     * as Failed and Manual run.
     */
    @Test fun historyShowsRunsAndClears() {
        shows("No runs yet.")
        compose.runOnUiThread {
            store.log(RunRecord("Walk", "1 action completed.", true))
            store.log(RunRecord("Read", "Blocked: allow Notifications. No actions ran.", false, manual = true))
        }
        val walk = shows("Walk").fetchSemanticsNode().positionInRoot.y
        assertTrue(shows("Read").fetchSemanticsNode().positionInRoot.y < walk)
        shows("Failed")
        shows("Manual run")
        shows("Succeeded")
        shows("Automatic")
        click("Clear history")
        shows("No runs yet.")
        assertTrue(store.history().isEmpty())
    }
}
