/*
 * Holds a read-only record of one mission step's action, screen and outcome. The message defaults
 * to null and the duration to zero.
 */
package com.dorvetia.controller.mission

import com.dorvetia.controller.network.PlannerAction

data class StepLogEntry(
    val step: Int,
    val timestamp: Long,
    val screenSignature: String,
    val action: PlannerAction,
    val status: String,
    val message: String? = null,
    val durationMs: Long = 0
)
