package com.norrafen.core

import java.util.UUID

/** A saved rule the app will watch and run. */
data class Automation(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val prompt: String,                    // the plain-English wish it was made from
    val trigger: Trigger,
    val actions: List<AutomationAction>,
    val enabled: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
)
