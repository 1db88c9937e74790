/*
 * Poll outcome; missionId and prompt default to null, maxSteps to 25.
 */
package com.dorvetia.controller.network

data class PollResult(
    val hasMission: Boolean,
    val missionId: String? = null,
    val prompt: String? = null,
    val maxSteps: Int = 25
)
