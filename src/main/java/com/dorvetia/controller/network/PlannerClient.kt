package com.dorvetia.controller.network

import com.dorvetia.controller.apps.InstalledAppDirectory
import com.dorvetia.controller.mission.StepLogEntry
import com.dorvetia.controller.tree.UiSnapshot
import java.io.IOException
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Asks the planner for the next action: the gateway, or an LLM provider directly. Every answer
 * goes through [ActionSchemaValidator]; a non-2xx status throws an IOException "HTTP <code>".
 */
class PlannerClient(
    @Volatile var transport: HttpTransport,
    private val installedApps: InstalledAppDirectory
) {
    @Throws(IOException::class)
    fun requestNextAction(
        config: PlannerConfig,
        prompt: String,
        step: Int,
        maxSteps: Int,
        missionId: String?,
        activePackage: String?,
        snapshot: UiSnapshot,
        history: List<StepLogEntry>
    ): PlannerAction {
        val recent = history.takeLast(HISTORY_STEPS)
        val reply = when (config.mode) {
            PlannerMode.GATEWAY -> {
                val body = JSONObject()
                    .put("device_id", config.deviceId)
                    .put("mission_id", missionId ?: JSONObject.NULL)
                    .put("prompt", prompt)
                    .put("step", step)
                    .put("max_steps", maxSteps)
                    .put("model", config.directModelName)
                    .put(
                        "screen", JSONObject()
                            .put("package", activePackage ?: JSONObject.NULL)
                            .put("signature", snapshot.screenSignature)
                            .put("text", snapshot.promptText)
                            .put("nodes", snapshot.jsonArray)
                    )
                    .put("installed_apps", JSONArray(installedApps.getAppsSummary().map { JSONObject(it) }))
                    .put("history", JSONArray(recent.map { historyJson(it) }))
                JSONObject(send(config, "POST", "${config.gatewayUrl.trimEnd('/')}/v1/plan", gatewayHeaders(config), body))
            }
            PlannerMode.DIRECT_LLM -> parseReplyText(
                askLlm(config, userMessage(prompt, step, maxSteps, snapshot, recent))
            )
        }
        return ActionSchemaValidator.validate(reply)
    }

    @Throws(IOException::class)
    fun poll(config: PlannerConfig): PollResult {
        val url = "${config.gatewayUrl.trimEnd('/')}/v1/poll?device_id=" +
            URLEncoder.encode(config.deviceId, "UTF-8")
        val json = JSONObject(send(config, "GET", url, gatewayHeaders(config), null))
        return PollResult(
            hasMission = json.optBoolean("has_mission", false),
            missionId = json.optString("mission_id").takeUnless { json.isNull("mission_id") || it.isEmpty() },
            prompt = json.optString("prompt").takeUnless { json.isNull("prompt") || it.isEmpty() },
            maxSteps = json.optInt("max_steps", 25)
        )
    }

    private fun askLlm(config: PlannerConfig, user: String): String = when (config.directLlmProvider) {
        DirectLlmProvider.GEMINI -> {
            val base = config.directApiUrl.ifBlank { GEMINI_URL }.trimEnd('/')
            val body = JSONObject()
                .put("systemInstruction", JSONObject().put("parts", JSONArray().put(JSONObject().put("text", SYSTEM_PROMPT))))
                .put(
                    "contents", JSONArray().put(
                        JSONObject().put("role", "user").put("parts", JSONArray().put(JSONObject().put("text", user)))
                    )
                )
                .put("generationConfig", JSONObject().put("responseMimeType", "application/json"))
            val headers = mapOf("Content-Type" to "application/json", "x-goog-api-key" to config.directApiKey)
            JSONObject(send(config, "POST", "$base/models/${config.directModelName}:generateContent", headers, body))
                .getJSONArray("candidates").getJSONObject(0)
                .getJSONObject("content").getJSONArray("parts").getJSONObject(0)
                .getString("text")
        }
        DirectLlmProvider.OPENAI -> {
            val base = config.directApiUrl.ifBlank { OPENAI_URL }.trimEnd('/')
            val body = JSONObject()
                .put("model", config.directModelName)
                .put(
                    "messages", JSONArray()
                        .put(JSONObject().put("role", "system").put("content", SYSTEM_PROMPT))
                        .put(JSONObject().put("role", "user").put("content", user))
                )
                .put("response_format", JSONObject().put("type", "json_object"))
            val headers = mapOf("Content-Type" to "application/json", "Authorization" to "Bearer ${config.directApiKey}")
            JSONObject(send(config, "POST", "$base/chat/completions", headers, body))
                .getJSONArray("choices").getJSONObject(0)
                .getJSONObject("message").getString("content")
        }
    }

    private fun send(
        config: PlannerConfig,
        method: String,
        url: String,
        headers: Map<String, String>,
        body: JSONObject?
    ): String {
        val response = transport.execute(
            method, url, headers, body?.toString(), config.connectTimeoutMs, config.readTimeoutMs
        )
        if (response.statusCode !in 200..299) throw IOException("HTTP ${response.statusCode}")
        return response.body
    }

    private fun gatewayHeaders(config: PlannerConfig): Map<String, String> {
        val headers = mutableMapOf("Content-Type" to "application/json", "Accept" to "application/json")
        if (config.authToken.isNotBlank()) headers["Authorization"] = "Bearer ${config.authToken}"
        return headers
    }

    private fun historyJson(entry: StepLogEntry): JSONObject = JSONObject()
        .put("step", entry.step)
        .put("action", entry.action.toJson())
        .put("status", entry.status)
        .put("message", entry.message ?: JSONObject.NULL)

    private fun userMessage(
        prompt: String,
        step: Int,
        maxSteps: Int,
        snapshot: UiSnapshot,
        history: List<StepLogEntry>
    ): String = buildString {
        append("Task: ").append(prompt).append('\n')
        append("Step ").append(step).append(" of ").append(maxSteps).append('\n')
        append(snapshot.promptText).append('\n')
        append("Installed apps: ")
        append(installedApps.getAppsSummary().joinToString(", ") { "${it["name"]} (${it["package"]})" })
        append('\n')
        append("Recent steps:")
        if (history.isEmpty()) append(" none")
        history.forEach { append("\n").append(historyJson(it)) }
    }

    /** The reply's JSON object: the text from its first '{' to its last '}'. */
    private fun parseReplyText(text: String): JSONObject {
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        if (start < 0 || end < start) throw ActionValidationException("Planner reply holds no JSON object")
        return JSONObject(text.substring(start, end + 1))
    }

    companion object {
        const val HISTORY_STEPS = 10
        const val GEMINI_URL = "https://generativelanguage.googleapis.com/v1beta"
        const val OPENAI_URL = "https://api.openai.com/v1"

        val SYSTEM_PROMPT = """
            You control an Android phone to complete the user's task. Answer with exactly one JSON object, the next action, and nothing else.
            Actions ("type" and its fields):
            click_node: node_index (the [n] of a screen element), or id (view id), or text
            click_xy: x, y (screen pixels)
            swipe: start_x, start_y, end_x, end_y, duration_ms (100 to 3000)
            scroll: direction (forward, backward, up, down), node_index (optional)
            set_text: text, node_index or id (optional)
            set_clipboard: text
            launch_app: package_name (a package or an app name)
            open_url: url (public http or https), package_name (optional)
            open_file: uri, mime_type, package_name (optional)
            global_action: action (back, home, recents, notifications)
            wait: ms (50 to 60000)
            done: message
            fail: reason
        """.trimIndent()
    }
}
