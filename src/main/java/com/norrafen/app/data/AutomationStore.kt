/*
 * Persists automations, run history, and per-automation edge and alarm values in one private
 * SharedPreferences file, with lists stored as JSON array strings. One process-wide instance is
 * obtained through get. Every read decodes the whole array, and every list write rewrites it.
 * save, delete, log and clearHistory bump a Compose-observed revision so the UI can query again.
 * save, delete, log and claimAlarm are synchronized on the instance so their read-modify-write
 * steps do not interleave.
 */
package com.norrafen.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.norrafen.core.ActionType
import com.norrafen.core.Automation
import com.norrafen.core.AutomationAction
import com.norrafen.core.DayPattern
import com.norrafen.core.Trigger
import com.norrafen.core.TriggerType
import org.json.JSONArray
import org.json.JSONObject

class AutomationStore private constructor(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("norrafen", Context.MODE_PRIVATE)
    /**
     * Not bumped by the edge setters or by claimAlarm.
     */
    var revision by mutableIntStateOf(0)
        private set

    /**
     * An entry that fails to parse, such as one with an unknown enum name, is skipped rather than
     * failing the whole list.
     */
    fun routines(): List<Automation> = decodeArray(prefs.getString("routines", "[]")!!)
        .mapNotNull { runCatching { it.toAutomation() }.getOrNull() }

    fun history(): List<RunRecord> = decodeArray(prefs.getString("history", "[]")!!)
        .mapNotNull {
            // A missing title, detail, success or time drops the record; a missing manual reads as
            // false through optBoolean.
            runCatching {
                RunRecord(
                    title = it.getString("title"),
                    detail = it.getString("detail"),
                    success = it.getBoolean("success"),
                    time = it.getLong("time"),
                    manual = it.optBoolean("manual"),
                )
            }.getOrNull()
        }

    @Synchronized
    fun save(routine: Automation) {
        val next = routines().toMutableList()
        // An existing id is replaced in place and keeps its position; a new routine is prepended,
        // so new routines appear first.
        val index = next.indexOfFirst { it.id == routine.id }
        if (index >= 0) next[index] = routine else next.add(0, routine)
        // commit is synchronous; on failure this throws IllegalStateException before the revision
        // is bumped.
        if (!prefs.edit().putString("routines", JSONArray(next.map { it.toJson() }).toString()).commit()) {
            error("Could not save routine")
        }
        revision++
    }

    @Synchronized
    fun delete(id: String) {
        // Rewrites the list and removes that routine's edge and alarm keys in one commit; check
        // throws if the commit fails. An unknown id still rewrites the list and removes both keys.
        check(
            prefs.edit().putString(
                "routines",
                JSONArray(routines().filterNot { it.id == id }.map { it.toJson() }).toString(),
            )
                .remove("edge_$id")
                .remove("alarm_$id")
                .commit(),
        )
        revision++
    }

    @Synchronized
    fun log(record: RunRecord) {
        // Newest first and capped at 100, so with 100 stored the oldest entry is dropped.
        val next = (listOf(record) + history()).take(100)
        val value = JSONArray(
            next.map { item ->
                JSONObject()
                    .put("title", item.title)
                    .put("detail", item.detail)
                    .put("success", item.success)
                    .put("time", item.time)
                    .put("manual", item.manual)
            },
        ).toString()
        prefs.edit().putString("history", value).commit()
        revision++
    }

    /**
     * Uses asynchronous apply and is not synchronized.
     */
    fun clearHistory() {
        prefs.edit().remove("history").apply()
        revision++
    }

    /**
     * null means no stored state, which is different from false; the false default is never used
     * because the key is checked first.
     */
    fun edge(id: String): Boolean? = if (prefs.contains("edge_$id")) {
        prefs.getBoolean("edge_$id", false)
    } else null

    fun setEdge(id: String, state: Boolean) {
        prefs.edit().putBoolean("edge_$id", state).commit()
    }

    fun resetEdge(id: String) {
        prefs.edit().remove("edge_$id").commit()
    }

    @Synchronized
    fun claimAlarm(id: String, scheduledAt: Long): Boolean {
        // Only a strictly later time claims the alarm, and a missing key reads as 0. With 1000
        // stored, a call with 1000 returns false, while a call with 1500 writes the new value.
        // Synchronization stops two callers from claiming the same time.
        if (scheduledAt <= prefs.getLong("alarm_$id", 0)) return false
        // Only a successfully persisted token counts as a claim.
        return prefs.edit().putLong("alarm_$id", scheduledAt).commit()
    }

    companion object {
        @Volatile private var instance: AutomationStore? = null

        /**
         * Double-checked locking on a volatile field; only the first caller's application context
         * is used.
         */
        fun get(context: Context): AutomationStore = instance ?: synchronized(this) {
            instance ?: AutomationStore(context).also { instance = it }
        }

        /**
         * Any failure, including an element that is not an object, makes the whole value read as
         * empty.
         */
        private fun decodeArray(value: String): List<JSONObject> = try {
            val array = JSONArray(value)
            (0 until array.length()).map(array::getJSONObject)
        } catch (_: Throwable) {
            // A corrupt stored value reads as empty.
            emptyList()
        }

        /**
         * Field names must match those read by toAutomation, and enums are stored by name.
         */
        private fun Automation.toJson(): JSONObject = JSONObject()
            .put("id", id)
            .put("title", title)
            .put("prompt", prompt)
            .put("enabled", enabled)
            .put("createdAt", createdAt)
            .put(
                "trigger",
                JSONObject()
                    .put("type", trigger.type.name)
                    .put("hour", trigger.hour)
                    .put("minute", trigger.minute)
                    .put("days", trigger.days.name)
                    .put("threshold", trigger.threshold),
            )
            .put(
                "actions",
                JSONArray(
                    actions.map { action ->
                        JSONObject()
                            .put("type", action.type.name)
                            .put("value", action.value)
                            .put("text", action.text)
                    },
                ),
            )

        /**
         * A missing field or an unknown enum name throws here; routines() catches this for each
         * entry.
         */
        private fun JSONObject.toAutomation(): Automation {
            val trigger = getJSONObject("trigger")
            val actions = getJSONArray("actions")
            return Automation(
                id = getString("id"),
                title = getString("title"),
                prompt = getString("prompt"),
                enabled = getBoolean("enabled"),
                createdAt = getLong("createdAt"),
                trigger = Trigger(
                    type = TriggerType.valueOf(trigger.getString("type")),
                    hour = trigger.getInt("hour"),
                    minute = trigger.getInt("minute"),
                    days = DayPattern.valueOf(trigger.getString("days")),
                    threshold = trigger.getInt("threshold"),
                ),
                actions = (0 until actions.length()).map { index ->
                    val action = actions.getJSONObject(index)
                    AutomationAction(
                        type = ActionType.valueOf(action.getString("type")),
                        value = action.getInt("value"),
                        text = action.getString("text"),
                    )
                },
            )
        }
    }
}
