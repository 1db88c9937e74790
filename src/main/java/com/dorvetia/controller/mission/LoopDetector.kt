package com.dorvetia.controller.mission

import com.dorvetia.controller.network.PlannerAction

/**
 * Detects when the autonomous mission loop has stopped making progress by tracking the
 * (screen signature, action) pair across planner iterations.
 *
 * A loop is declared when the most recent [threshold] steps share an identical
 * (screen signature, action type, action details) tuple — i.e. the agent is doing the same
 * thing on the same screen [threshold] times in a row.
 */
class LoopDetector(
    /** Number of consecutive identical steps needed to declare a loop. */
    val threshold: Int = DEFAULT_THRESHOLD
) {
    /**
     * Grows until reset. Only the last threshold entries are compared.
     */
    private val history = mutableListOf<LoopState>()

    /**
     * Record the current [screenSignature] and [action] pair, then check for a loop.
     * Returns true when the last [threshold] steps are all identical.
     */
    fun recordAndCheck(screenSignature: String, action: PlannerAction): Boolean {
        // Details make same-type actions with different parameters count as different steps.
        val state = LoopState(
            screenSignature = screenSignature,
            actionType = action::class.java.simpleName,
            actionDetails = action.toJson().toString()
        )

        history.add(state)

        if (history.size < threshold) {
            return false
        }

        // threshold must be at least 1. With 0 the window is empty and first() throws.
        val recentHistory = history.takeLast(threshold)
        val firstState = recentHistory.first()
        // With threshold 3, steps A, B, B, B return true on the fourth. Further identical steps
        // keep returning true.
        return recentHistory.all { it == firstState }
    }

    /** Clear loop history. */
    fun reset() {
        history.clear()
    }

    companion object {
        const val DEFAULT_THRESHOLD = 3
    }
}
