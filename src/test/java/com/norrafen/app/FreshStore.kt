package com.norrafen.app

import com.norrafen.app.data.AutomationStore
import org.junit.rules.ExternalResource

/**
 * Drops the process-wide store before a test, so each Robolectric test reads its own application's
 * preferences instead of the previous test's.
 */
class FreshStore : ExternalResource() {
    override fun before() {
        // Nulls the private static field named instance by reflection. If that field is renamed,
        // every test using this rule breaks at runtime.
        AutomationStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}
