/*
 * Enumerates the five states a mission can be in.
 */
package com.dorvetia.controller.mission

enum class MissionState {
    IDLE,
    RUNNING,
    ABORTED,
    COMPLETED,
    FAILED
}
