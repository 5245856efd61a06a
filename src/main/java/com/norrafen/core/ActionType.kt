/*
 * Names the five action kinds an AutomationAction can perform.
 */
package com.norrafen.core

enum class ActionType {
    NOTIFY, MEDIA_VOLUME, BRIGHTNESS, DND_ON, DND_OFF
}
