/*
 * Holds immutable planner connection settings: a gateway address and token, or a direct LLM
 * provider, endpoint, key and model, plus timeouts.
 */
package com.dorvetia.controller.network

data class PlannerConfig(
    val mode: PlannerMode = PlannerMode.GATEWAY,
    val gatewayUrl: String = "http://10.0.2.2:8765",
    val authToken: String = "",
    val directLlmProvider: DirectLlmProvider = DirectLlmProvider.GEMINI,
    val directApiUrl: String = "",
    val directApiKey: String = "",
    val directModelName: String = "gemini-3.5-flash",
    val connectTimeoutMs: Int = DEFAULT_CONNECT_TIMEOUT_MS,
    val readTimeoutMs: Int = DEFAULT_READ_TIMEOUT_MS,
    val deviceId: String = ""
) {
    companion object {
        /**
         * Values are in milliseconds, and the constructor's timeout parameters fall back to them
         * when omitted.
         */
        const val DEFAULT_CONNECT_TIMEOUT_MS = 10_000
        const val DEFAULT_READ_TIMEOUT_MS = 30_000
    }
}
