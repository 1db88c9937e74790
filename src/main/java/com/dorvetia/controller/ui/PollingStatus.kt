package com.dorvetia.controller.ui

/**
 * Declaration order sets each ordinal; reordering changes ordinal and compareTo.
 */
enum class PollingStatus {
    OFF,
    IDLE,
    POLLING,
    EXECUTING,
    ERROR
}
