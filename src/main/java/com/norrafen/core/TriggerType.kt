/*
 * Names the four trigger kinds PromptPlanner can produce.
 */
package com.norrafen.core

enum class TriggerType { TIME, CHARGING, UNPLUGGED, BATTERY_BELOW }
