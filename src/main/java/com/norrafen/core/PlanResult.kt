package com.norrafen.core

/** Result of planning: a ready automation or a message asking to revise. */
sealed interface PlanResult {
    /**
     * Ready carries a complete automation; NeedsRevision carries only a message for the user.
     */
    data class Ready(val automation: Automation) : PlanResult
    data class NeedsRevision(val message: String) : PlanResult
}
