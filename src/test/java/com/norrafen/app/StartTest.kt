/*
 * Checks the launch state in one test. It expects MainActivity to reach RESUMED with both of the
 * engine's notification channels created, and the screen's title to be on display.
 */
package com.norrafen.app

import android.app.NotificationManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import com.norrafen.app.engine.AutomationEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun launchesResumedWithChannelsAndScreen() {
        val activity = compose.activity
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        val manager = activity.getSystemService(NotificationManager::class.java)
        assertNotNull(manager.getNotificationChannel(AutomationEngine.REMINDERS))
        assertNotNull(manager.getNotificationChannel(AutomationEngine.MONITOR))
        compose.onNodeWithText("Norrafen").assertIsDisplayed()
    }
}
