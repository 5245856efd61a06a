/*
 * Turns a free-text routine request into either a ready Automation or a NeedsRevision message
 * saying what to change. plan normalises curly double quotes and checks the length. It then calls
 * parseTrigger to peel a leading trigger phrase off the front, splitActions to cut the remainder
 * into clauses, and parseAction on each clause. Each helper returns null on input it cannot
 * accept, and plan turns that null into a NeedsRevision, so no partial automation is built. A
 * title is picked last, from the parsed actions and trigger.
 */
package com.norrafen.core

class PromptPlanner {
    fun plan(prompt: String): PlanResult {
        // Curly double quotes become straight ones because the quote-aware splitter and the
        // notification pattern look only for straight quotes.
        val input = prompt.trim()
            .replace('“', '"')
            .replace('”', '"')
        // The length check runs on the trimmed copy, so surrounding whitespace does not count
        // toward the limit.
        if (input.length !in 8..2000) {
            return PlanResult.NeedsRevision("Describe a trigger and an action in 8–2,000 characters.")
        }

        val (trigger, afterTrigger) = parseTrigger(input) ?: return PlanResult.NeedsRevision(
            "I need a supported trigger: ‘Every day at 9 am’, ‘When I plug in my phone’, ‘When I unplug my phone’, or ‘When battery drops below 20%’. Location, app activity, messages, and custom conditions are not supported yet.",
        )
        // Removes leading commas, spaces and an optional "then", so a remainder of ", then notify
        // me" becomes "notify me".
        val actionText = afterTrigger
            .trim()
            .trimStart(',', ' ')
            .replace(Regex("^then\\s+", RegexOption.IGNORE_CASE), "")
        // Null here means a straight quote was left open.
        val clauses = splitActions(actionText) ?: return PlanResult.NeedsRevision(
            "Close the quotation marks around your notification message.",
        )
        if (clauses.size !in 1..8) return PlanResult.NeedsRevision("Use between one and eight actions per routine.")

        // The return inside map exits plan itself, so the first clause that fails rejects the
        // whole prompt. An empty clause left by a leading or doubled separator also fails here. A
        // trailing period is dropped before matching.
        val actions = clauses.map { raw ->
            parseAction(raw.trim().trimEnd('.')) ?: return PlanResult.NeedsRevision(
                "I couldn’t safely understand ‘${raw.take(120)}’. Try ‘set media volume to 30%’, ‘set brightness to 50%’, ‘turn on do not disturb’, or ‘notify me \"Time for a break\"’. Separate actions with ‘and’. Nothing has been saved.",
            )
        }
        // Branch order sets priority: a lone notification uses up to 45 characters of its text,
        // then any do-not-disturb-on action, then the trigger type. A charging trigger with DND on
        // plus a volume change gives "A little quiet time".
        val title = when {
            actions.size == 1 && actions.first().type == ActionType.NOTIFY -> actions.first().text.take(45)
            actions.any { it.type == ActionType.DND_ON } -> "A little quiet time"
            trigger.type == TriggerType.CHARGING -> "Plug in, settle in"
            trigger.type == TriggerType.UNPLUGGED -> "Ready to go"
            trigger.type == TriggerType.BATTERY_BELOW -> "Low battery companion"
            else -> "Your daily rhythm"
        }
        // prompt keeps the user's original quotes; only the trimmed copy used for parsing is
        // normalised.
        return PlanResult.Ready(Automation(title = title, prompt = prompt.trim(), trigger = trigger, actions = actions))
    }

    /**
     * Tries the time, battery, unplug and charging patterns in that order. Each is anchored at the
     * start and needs a space, comma or end after the phrase. Returns the trigger with the text
     * after the match, or null when nothing matches or a number is out of range.
     */
    private fun parseTrigger(input: String): Pair<Trigger, String>? {
        val options = setOf(RegexOption.IGNORE_CASE)
        val time = Regex(
            "^(?:please\\s+)?(?:every\\s+(day|weekday|weekend)|daily|on\\s+(weekdays|weekends))\\s+at\\s+(\\d{1,2})(?::(\\d{2}))?\\s*(am|pm)?(?=\\s|,|$)",
            options,
        ).find(input)
        if (time != null) {
            // Group 3 is one or two digits, so toInt cannot fail.
            var hour = time.groupValues[3].toInt()
            val minute = time.groupValues[4].toIntOrNull() ?: 0
            val period = time.groupValues[5].lowercase()
            if (minute !in 0..59) return null
            if (period.isNotEmpty()) {
                if (hour !in 1..12) return null
                // Converts 12-hour time to 24-hour: 12 am gives 0, 12 pm gives 12, 9 pm gives 21.
                hour = hour % 12 + if (period == "pm") 12 else 0
            } else if (hour !in 0..23 || time.groupValues[4].isEmpty()) return null
            // At most one day group is non-empty. "daily" and "every day" fall through to
            // EVERY_DAY, and singular and plural forms both match by prefix.
            val days = (time.groupValues[1] + time.groupValues[2]).lowercase()
            val pattern = when {
                days.startsWith("weekday") -> DayPattern.WEEKDAYS
                days.startsWith("weekend") -> DayPattern.WEEKENDS
                else -> DayPattern.EVERY_DAY
            }
            return Trigger(TriggerType.TIME, hour = hour, minute = minute, days = pattern) to input.substring(time.range.last + 1)
        }

        val battery = Regex(
            "^(?:please\\s+)?when\\s+(?:(?:my\\s+)?(?:phone\\s+)?battery\\s+(?:drops|falls|goes)\\s+below)\\s+(\\d{1,3})\\s*%(?=\\s|,|$)",
            options,
        ).find(input)
        if (battery != null) {
            val threshold = battery.groupValues[1].toInt()
            // The pattern allows up to three digits, so 0 and 101–999 are filtered here.
            if (threshold !in 1..100) return null
            return Trigger(TriggerType.BATTERY_BELOW, threshold = threshold) to input.substring(battery.range.last + 1)
        }

        val unplug = Regex(
            "^(?:please\\s+)?when\\s+(?:I\\s+unplug\\s+(?:my\\s+)?phone|(?:my\\s+)?phone\\s+(?:is\\s+)?unplugged|(?:the\\s+)?charger\\s+disconnects)(?=\\s|,|$)",
            options,
        ).find(input)
        if (unplug != null) return Trigger(TriggerType.UNPLUGGED) to input.substring(unplug.range.last + 1)

        val charging = Regex(
            "^(?:please\\s+)?when\\s+(?:I\\s+plug\\s+in\\s+(?:my\\s+)?phone|(?:my\\s+)?phone\\s+(?:starts\\s+charging|is\\s+plugged\\s+in)|charging\\s+starts)(?=\\s|,|$)",
            options,
        ).find(input)
        if (charging != null) return Trigger(TriggerType.CHARGING) to input.substring(charging.range.last + 1)
        return null
    }

    // Separators inside quoted notification text are not split on.
    private fun splitActions(input: String): List<String>? {
        val parts = mutableListOf<String>()
        var quoted = false
        var index = 0
        var start = 0
        // Flips quoted at each straight quote. Outside quotes, it tries the separator pattern at
        // the current index, so " and ", " and then ", " then " and ";" end a clause and are
        // consumed whole. Words such as "band" do not split, because "and" needs whitespace on
        // both sides.
        while (index < input.length) {
            if (input[index] == '"') quoted = !quoted
            if (!quoted) {
                val match = Regex("^(?:\\s+and(?:\\s+then)?\\s+|\\s+then\\s+|\\s*;\\s*)", RegexOption.IGNORE_CASE)
                    .find(input.substring(index))
                if (match != null) {
                    parts += input.substring(start, index)
                    index += match.value.length
                    start = index
                    continue
                }
            }
            index++
        }
        // An odd number of quotes leaves quoted set, and plan reports it.
        if (quoted) return null
        // The last segment is always added, so the list is never empty, though segments may be
        // empty strings.
        parts += input.substring(start)
        return parts
    }

    /**
     * Each pattern must match the whole clause. Patterns are tried in this order: volume or
     * brightness, on/off DND, enable/disable DND, then notification. Anything else gives null.
     */
    private fun parseAction(clause: String): AutomationAction? {
        fun match(pattern: String) = Regex(pattern, RegexOption.IGNORE_CASE).matchEntire(clause)

        // Plain "volume" counts as media volume, and only a phrase containing brightness maps to
        // BRIGHTNESS. Values above 100 give null.
        match("(?:set|change|lower|raise)\\s+(?:my\\s+|the\\s+)?(media\\s+volume|volume|(?:screen\\s+)?brightness)\\s+to\\s+(\\d{1,3})\\s*%")?.let {
            val value = it.groupValues[2].toInt()
            if (value !in 0..100) return null
            return AutomationAction(
                if (it.groupValues[1].contains("brightness", ignoreCase = true)) ActionType.BRIGHTNESS else ActionType.MEDIA_VOLUME,
                value,
            )
        }
        match("(?:turn|switch)\\s+(on|off)\\s+(?:do\\s+not\\s+disturb|dnd)")?.let {
            return AutomationAction(
                if (it.groupValues[1].equals("on", ignoreCase = true)) ActionType.DND_ON else ActionType.DND_OFF,
            )
        }
        if (match("(?:enable|disable)\\s+(?:do\\s+not\\s+disturb|dnd)") != null) {
            return AutomationAction(
                if (clause.startsWith("enable", ignoreCase = true)) ActionType.DND_ON else ActionType.DND_OFF,
            )
        }
        // The message is 1–300 characters with no straight quote inside, and only the text between
        // the quotes is stored.
        match("(?:notify\\s+me|send\\s+(?:me\\s+)?a\\s+notification|show\\s+(?:a\\s+)?notification|remind\\s+me)(?:\\s+(?:saying|to))?\\s+\"([^\"]{1,300})\"")?.let {
            // Whitespace-only text passes the length bound but is rejected here.
            if (it.groupValues[1].isBlank()) return null
            return AutomationAction(ActionType.NOTIFY, text = it.groupValues[1])
        }
        return null
    }
}
