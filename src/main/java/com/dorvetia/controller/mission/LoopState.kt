package com.dorvetia.controller.mission

/**
 * State used by [LoopDetector] to fingerprint a single planner iteration.
 */
data class LoopState(
    val screenSignature: String,
    val actionType: String,
    val actionDetails: String
)
