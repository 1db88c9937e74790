/*
 * Lists two provider choices, GEMINI and OPENAI, as enum constants.
 */
package com.dorvetia.controller.network

enum class DirectLlmProvider {
    GEMINI,
    OPENAI
}
