/*
 * Two planner routes that PlannerConfig.mode chooses between, defaulting to GATEWAY.
 */
package com.dorvetia.controller.network

enum class PlannerMode {
    GATEWAY,
    DIRECT_LLM
}
