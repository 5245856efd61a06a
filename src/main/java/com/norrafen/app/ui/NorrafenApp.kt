/*
 * Builds the app's only screen, which turns a typed wish into a saved routine and lists starters,
 * missing access, routines and run history. A button press sends the wish through PromptPlanner. A
 * Ready plan goes to AutomationStore and then AutomationEngine.reconcile, while a NeedsRevision
 * plan only shows its message. Each handler that changes routines writes to the store first and
 * then calls into the engine. The routines, history and access lists are read only inside remember
 * blocks keyed on the two revisions, so the handlers never touch them directly. Requests for
 * access are handed to the caller through onRequestAccess.
 */
package com.norrafen.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.norrafen.app.data.AutomationStore
import com.norrafen.app.engine.Access
import com.norrafen.app.engine.AutomationEngine
import com.norrafen.app.engine.Permissions
import com.norrafen.core.PlanResult
import com.norrafen.core.PromptPlanner
import com.norrafen.core.TriggerType
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Tapping a starter only copies its prompt into the wish field, and the user still presses Create
 * routine. StartTest's sibling ScreenTest shows the three prompts plan to TIME, CHARGING and
 * BATTERY_BELOW triggers.
 */
private val starters = listOf(
    Starter(
        "Morning focus",
        "Weekdays at 7:30 am",
        "On weekdays at 7:30 am, set media volume to 30% and notify me \"Plan your day\"",
        Icons.Filled.DateRange,
        Lime,
    ),
    Starter(
        "Charging wind-down",
        "When you plug in",
        "When I plug in my phone, turn on do not disturb and set brightness to 20%",
        Icons.Filled.Star,
        Lavender,
    ),
    Starter(
        "Low battery saver",
        "Below 20%",
        "When battery drops below 20%, set brightness to 30% and notify me \"Find a charger\"",
        Icons.Filled.Warning,
        Peach,
    ),
)

/**
 * Renders a run time such as 5 Mar, 07:30, with the month name taken from the default locale.
 */
private val timeFormat = DateTimeFormatter.ofPattern("d MMM, HH:mm")

/**
 * The app's one screen. Everything is re-read from the store whenever its revision or the
 * permission revision changes, so nothing is cached past a change.
 */
@Composable
fun NorrafenApp(revision: Int, onRequestAccess: (Access) -> Unit) {
    val context = LocalContext.current
    // remember keeps one store object for the life of this composition, and the tests reset the
    // store between runs with FreshStore.
    val store = remember { AutomationStore.get(context) }
    // Both keys are compared on each recomposition, so a change to either the caller's revision or
    // the store's revision rebuilds this list and the two below it.
    val routines = remember(revision, store.revision) { store.routines() }
    val history = remember(revision, store.revision) { store.history() }
    // Only enabled routines add to the list, so a disabled routine's missing access is never
    // offered. For example, two enabled routines that each lack NOTIFICATIONS add it twice here,
    // and distinct below leaves one panel.
    val access = remember(revision, store.revision) {
        val enabled = routines.filter { it.enabled }
        val needed = enabled.flatMap { Permissions.missing(context, it) }.toMutableList()
        // Exact alarms are optional, so they are only offered, never required.
        if (enabled.any { it.trigger.type == TriggerType.TIME } &&
            !Permissions.granted(context, Access.EXACT_ALARMS)
        ) needed += Access.EXACT_ALARMS
        // distinct keeps the first place of each item, so EXACT_ALARMS is listed last unless a
        // routine already needed it.
        needed.distinct()
    }
    // rememberSaveable lets a half-typed wish survive activity recreation. The message and the
    // last run result use plain remember and are lost.
    var wish by rememberSaveable { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    // Holds the id of the routine that ran and the run's detail text. Only one result is kept, so
    // running another routine replaces it.
    var lastRun by remember { mutableStateOf<Pair<String, String>?>(null) }

    NorrafenTheme {
        Column(
            Modifier
                .fillMaxSize()
                .background(Canvas)
                .systemBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("Norrafen", style = MaterialTheme.typography.displaySmall)
            Text("Describe a routine in plain English.", color = Muted)
            OutlinedTextField(
                value = wish,
                onValueChange = { wish = it },
                label = { Text("Your wish") },
                modifier = Modifier.fillMaxWidth(),
            )
            // A new planner is built on each press. A NeedsRevision result leaves the wish in
            // place so the user can edit it, and the message stays until the next press.
            Button(onClick = {
                when (val result = PromptPlanner().plan(wish)) {
                    is PlanResult.NeedsRevision -> message = result.message
                    is PlanResult.Ready -> {
                        // The store puts a new routine first. The save has to come before
                        // reconcile so the engine schedules from the updated list, and ScreenTest
                        // expects one alarm right after this path.
                        store.save(result.automation)
                        AutomationEngine.reconcile(context)
                        wish = ""
                        message = "Saved \u201c${result.automation.title}\u201d."
                    }
                }
            }) { Text("Create routine") }
            message?.let { Text(it, color = Forest) }

            Text("Starters", style = MaterialTheme.typography.titleLarge)
            // The clickable is passed into Panel, so a tap anywhere on the card replaces whatever
            // the user had typed.
            starters.forEach { starter ->
                Panel(starter.color, Modifier.clickable { wish = starter.prompt }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(starter.icon, contentDescription = null, tint = Ink)
                        Column(Modifier.padding(start = 12.dp)) {
                            Text(starter.title, style = MaterialTheme.typography.titleMedium)
                            Text(starter.subtitle, color = Muted)
                        }
                    }
                }
            }

            // The heading appears only when at least one access item is listed, and the panels
            // below it follow the order of the access list.
            if (access.isNotEmpty()) Text("Access needed", style = MaterialTheme.typography.titleLarge)
            access.forEach { item ->
                Panel(Peach) {
                    Text(item.title, style = MaterialTheme.typography.titleMedium)
                    Text(item.explanation)
                    // The screen does not ask for access itself. ScreenTest shows that the caller
                    // opens the notification-policy settings for Do Not Disturb and requests the
                    // POST_NOTIFICATIONS runtime permission for Notifications.
                    Button(onClick = { onRequestAccess(item) }) { Text("Allow ${item.title}") }
                }
            }

            Text("Your routines", style = MaterialTheme.typography.titleLarge)
            if (routines.isEmpty()) Text("No routines yet. Describe one above or pick a starter.", color = Muted)
            // Routines appear in the store's order, which ScreenTest checks is newest first.
            routines.forEach { routine ->
                Panel(Color.White) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(routine.title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                        // checked follows the stored routine, so the switch moves only after the
                        // save and a new read from the store. The reconcile that follows is what
                        // drops the alarm of a disabled time routine in ScreenTest.
                        Switch(checked = routine.enabled, onCheckedChange = {
                            store.save(routine.copy(enabled = it))
                            AutomationEngine.reconcile(context)
                        })
                    }
                    Text(routine.trigger.description(), color = Forest)
                    routine.actions.forEach { Text("\u2022 ${it.description()}") }
                    Row {
                        // manual = true marks the history record as a manual run. The detail
                        // appears both here under the routine and in the History section.
                        OutlinedButton(onClick = {
                            lastRun = routine.id to AutomationEngine.run(context, routine, manual = true).detail
                        }) { Text("Run now") }
                        // The cancel uses the id directly because the routine has already left the
                        // store. The reconcile that follows then runs on the remaining routines.
                        TextButton(onClick = {
                            store.delete(routine.id)
                            AutomationEngine.cancel(context, routine.id)
                            AutomationEngine.reconcile(context)
                        }, modifier = Modifier.padding(start = 8.dp)) { Text("Delete") }
                    }
                    // The stored result is shown only under the routine whose id matches, so other
                    // cards show nothing.
                    lastRun?.takeIf { it.first == routine.id }?.let { Text(it.second, color = Muted) }
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("History", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                // The clear button is offered only when there is something to clear.
                if (history.isNotEmpty()) TextButton(onClick = { store.clearHistory() }) { Text("Clear history") }
            }
            if (history.isEmpty()) Text("No runs yet.", color = Muted)
            // Records appear in the store's order, newest first and at most 100, as
            // AutomationStoreTest checks.
            history.forEach { record ->
                Panel(Color.White) {
                    Text(record.title, style = MaterialTheme.typography.titleMedium)
                    Text(record.detail)
                    Row {
                        Text(
                            if (record.success) "Succeeded" else "Failed",
                            color = if (record.success) Forest else MaterialTheme.colorScheme.error,
                        )
                        Text(if (record.manual) "Manual run" else "Automatic", color = Muted, modifier = Modifier.padding(start = 12.dp))
                        // record.time is epoch milliseconds and is shown in the device's current
                        // time zone.
                        Text(
                            timeFormat.format(Instant.ofEpochMilli(record.time).atZone(ZoneId.systemDefault())),
                            color = Muted,
                            modifier = Modifier.padding(start = 12.dp),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws the shared card: full width, rounded 20dp corners, a 1dp border and Ink as the default
 * content colour. The caller's modifier is applied before fillMaxWidth, so a clickable passed in
 * covers the whole card.
 */
@Composable
private fun Panel(color: Color, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        color = color,
        contentColor = Ink,
        shape = RoundedCornerShape(20.dp),
        border = BorderStroke(1.dp, Line),
        modifier = modifier.fillMaxWidth(),
    ) {
        // Children are stacked with 16dp padding and 6dp gaps. Because the lambda has a
        // ColumnScope receiver, callers can lay out rows and text directly inside the card.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}
