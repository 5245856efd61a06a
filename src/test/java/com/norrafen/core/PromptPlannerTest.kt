/*
 * Tests PromptPlanner's parsing of plain-English wishes on the plain JVM. The ready and revision
 * helpers cast the result, so an unexpected result type fails the test with a ClassCastException.
 */
package com.norrafen.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PromptPlannerTest {
    private val planner = PromptPlanner()

    private fun ready(prompt: String) = (planner.plan(prompt) as PlanResult.Ready).automation

    private fun revision(prompt: String) = (planner.plan(prompt) as PlanResult.NeedsRevision).message

    /**
     * 7:05 pm becomes 19:05, 12 am becomes 0:00 and 18:45 is read as a 24-hour time. The cases
     * also show that a leading "Please" and connectors such as a comma or "then" are accepted.
     */
    @Test fun parsesEachTriggerForm() {
        val notify = " notify me \"Hi\""
        assertEquals(Trigger(TriggerType.TIME, 19, 5), ready("Every day at 7:05 pm$notify").trigger)
        assertEquals(Trigger(TriggerType.TIME, 0, 0), ready("Daily at 12 am,$notify").trigger)
        assertEquals(Trigger(TriggerType.TIME, 18, 45, DayPattern.WEEKDAYS), ready("Every weekday at 18:45$notify").trigger)
        assertEquals(DayPattern.WEEKENDS, ready("On weekends at 9 am$notify").trigger.days)
        assertEquals(TriggerType.CHARGING, ready("When my phone starts charging,$notify").trigger.type)
        assertEquals(TriggerType.UNPLUGGED, ready("When the charger disconnects then$notify").trigger.type)
        assertEquals(Trigger(TriggerType.BATTERY_BELOW, threshold = 15), ready("Please when battery drops below 15%$notify").trigger)
    }

    /**
     * and, then, semicolons and "and then" split the actions, but not inside curly quotes. The
     * five actions keep the order they were written in, and the prompt is stored exactly as typed.
     */
    @Test fun parsesEachActionFormAndKeepsSeparatorsInQuotes() {
        val prompt = "When I unplug my phone, set media volume to 30% and change screen brightness to 80% then " +
            "turn off dnd; enable do not disturb and then remind me to \u201cPack up; and go\u201d."
        val automation = ready(prompt)
        assertEquals(
            listOf(
                AutomationAction(ActionType.MEDIA_VOLUME, 30),
                AutomationAction(ActionType.BRIGHTNESS, 80),
                AutomationAction(ActionType.DND_OFF),
                AutomationAction(ActionType.DND_ON),
                AutomationAction(ActionType.NOTIFY, text = "Pack up; and go"),
            ),
            automation.actions,
        )
        assertEquals(prompt, automation.prompt)
    }

    /**
     * Blank input fails the length check. Rejected times include 13 pm, minute 60, 24:00 and a
     * bare hour with no am or pm, and 0% is rejected as a threshold.
     */
    @Test fun rejectsWhatItCannotParse() {
        assertEquals("Describe a trigger and an action in 8–2,000 characters.", revision("  notify  "))
        listOf(
            "When I get home notify me \"Hi\"",
            "Every day at 13 pm notify me \"Hi\"",
            "Every day at 9:60 am notify me \"Hi\"",
            "Every day at 24:00 notify me \"Hi\"",
            "Every day at 9 notify me \"Hi\"",
            "When battery drops below 0% notify me \"Hi\"",
        ).forEach { assertTrue(it, revision(it).startsWith("I need a supported trigger")) }
        assertEquals("Close the quotation marks around your notification message.", revision("Daily at 9 am notify me \"Hi"))
        // Removing the first " and" from nine copies leaves nine clauses, one more than the eight
        // allowed.
        assertEquals("Use between one and eight actions per routine.", revision("Daily at 9 am" + " and turn on dnd".repeat(9).removePrefix(" and")))
        listOf("dance", "set volume to 150%", "notify me \"  \"").forEach {
            // The message quotes the clause that could not be understood.
            assertTrue(it, revision("Daily at 9 am $it").startsWith("I couldn\u2019t safely understand \u2018$it"))
        }
    }

    /**
     * A notification's text becomes the title, cut to 45 characters. As the cases show, turning Do
     * Not Disturb on outranks that text, and the text outranks the titles chosen by trigger.
     */
    @Test fun titlesFollowPrecedence() {
        assertEquals("x".repeat(45), ready("Daily at 9 am notify me \"${"x".repeat(60)}\"").title)
        assertEquals("A little quiet time", ready("Daily at 9 am notify me \"Hi\" and turn on dnd").title)
        assertEquals("Plug in, settle in", ready("When I plug in my phone, turn off dnd").title)
        assertEquals("Ready to go", ready("When my phone is unplugged, turn off dnd").title)
        assertEquals("Low battery companion", ready("When battery falls below 20% set brightness to 10%").title)
        assertEquals("Your daily rhythm", ready("Daily at 9 am set volume to 10%").title)
    }
}
