package com.norrafen.core

/** One thing to do when the trigger fires. Deliberately tiny set. */
data class AutomationAction(
    val type: ActionType,
    val value: Int = 0,          // 0-100 for volume/brightness
    val text: String = "",       // for NOTIFY
) {
    /**
     * The when lists every ActionType with no else branch, so adding a new type fails to compile
     * until it gets a description here.
     */
    fun description(): String = when (type) {
        ActionType.NOTIFY -> "Notify me: $text"
        ActionType.MEDIA_VOLUME -> "Set media volume to $value%"
        ActionType.BRIGHTNESS -> "Set brightness to $value%"
        ActionType.DND_ON -> "Turn on Do Not Disturb"
        ActionType.DND_OFF -> "Turn off Norrafen\u2019s Do Not Disturb"
    }
}
