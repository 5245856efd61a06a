/*
 * Tests AutomationStore against Robolectric's application context, with FreshStore making each
 * test start from a new store object. The cases cover routine ordering, cleanup on delete,
 * tolerance of damaged stored JSON, the history cap and the rule that a later alarm time must be
 * claimed before it counts.
 */
package com.norrafen.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.norrafen.app.FreshStore
import com.norrafen.core.Automation
import com.norrafen.core.Trigger
import com.norrafen.core.TriggerType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AutomationStoreTest {
    @get:Rule val fresh = FreshStore()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store get() = AutomationStore.get(context)

    private fun routine(title: String) =
        Automation(title = title, prompt = "p", trigger = Trigger(TriggerType.CHARGING), actions = emptyList())

    /**
     * Saving a then b gives [b, a]. Saving a again under the same id as a2 keeps its place, giving
     * [b, a2].
     */
    @Test fun savesNewFirstAndReplacesInPlace() {
        val first = routine("a").also(store::save)
        store.save(routine("b"))
        store.save(first.copy(title = "a2"))
        assertEquals(listOf("b", "a2"), store.routines().map { it.title })
    }

    /**
     * Delete must also clear the routine's edge flag and its alarm claim, which is why claiming
     * 100 again succeeds afterwards.
     */
    @Test fun deleteDropsEdgeAndAlarmToken() {
        val routine = routine("a").also(store::save)
        store.setEdge(routine.id, true)
        store.claimAlarm(routine.id, 100)
        store.delete(routine.id)
        assertTrue(store.routines().isEmpty())
        assertNull(store.edge(routine.id))
        assertTrue(store.claimAlarm(routine.id, 100))
    }

    @Test fun dropsCorruptOrUnknownEntries() {
        store.save(routine("kept"))
        val stored = context.getSharedPreferences("norrafen", Context.MODE_PRIVATE)
        val raw = stored.getString("routines", null)!!
        // Splices the stored array into three entries: the original, an entry holding only an id,
        // and a copy whose CHARGING trigger becomes LOCATION. Only the original should survive the
        // read.
        stored.edit().putString("routines", raw.dropLast(1) + ",{\"id\":\"x\"}," + raw.drop(1).replace("CHARGING", "LOCATION")).commit()
        assertEquals(listOf("kept"), store.routines().map { it.title })
        stored.edit().putString("routines", "not json").commit()
        assertTrue(store.routines().isEmpty())
    }

    @Test fun keepsNewestHundredRuns() {
        // 101 runs are logged, so the oldest, run 0, is dropped. The list runs from run 100 down
        // to run 1.
        repeat(101) { store.log(RunRecord("run $it", "", true)) }
        val history = store.history()
        assertEquals(100, history.size)
        assertEquals("run 100", history.first().title)
        assertEquals("run 1", history.last().title)
    }

    /**
     * A claim succeeds only for a time later than the last claimed one. 0 fails with nothing
     * claimed, 100 passes, then 100 and 50 fail, and 200 passes.
     */
    @Test fun claimsAlarmOnlyForLaterTime() {
        assertFalse(store.claimAlarm("a", 0))
        assertTrue(store.claimAlarm("a", 100))
        assertFalse(store.claimAlarm("a", 100))
        assertFalse(store.claimAlarm("a", 50))
        assertTrue(store.claimAlarm("a", 200))
    }
}
