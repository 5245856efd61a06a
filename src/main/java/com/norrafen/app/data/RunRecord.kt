/*
 * One history entry; time defaults to creation time in epoch milliseconds.
 */
package com.norrafen.app.data

data class RunRecord(
    val title: String,
    val detail: String,
    val success: Boolean,
    val time: Long = System.currentTimeMillis(),
    val manual: Boolean = false,
)
