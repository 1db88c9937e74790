/*
 * Models the planner's action requests as a closed set of data classes, each of which builds a
 * JSONObject tagged with a snake_case "type" string plus its own fields. Callers pick a variant,
 * fill its properties and call toJson; instances share no state and no call order matters.
 * Optional properties left null are skipped entirely rather than written as JSON null, so
 * consumers must treat a missing key as absent.
 */
package com.dorvetia.controller.network

import org.json.JSONObject

/**
 * Actions the planner can request; each one serializes itself to JSON.
 */
sealed class PlannerAction {
    /**
     * Every implementation builds a new object on each call, so the caller can change the result
     * without affecting the action or later calls.
     */
    abstract fun toJson(): JSONObject

    data class ClickNode(
        val nodeIndex: Int? = null,
        val nodeId: String? = null,
        val textHint: String? = null
    ) : PlannerAction() {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("type", "click_node")
            // Any mix of index, id and text may be set; with all three null the JSON carries only
            // the type key.
            nodeIndex?.let { put("node_index", it) }
            nodeId?.let { put("id", it) }
            textHint?.let { put("text", it) }
        }
    }

    data class ClickXy(
        val x: Float,
        val y: Float
    ) : PlannerAction() {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("type", "click_xy")
            put("x", x)
            put("y", y)
        }
    }

    data class LaunchApp(
        val packageName: String
    ) : PlannerAction() {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("type", "launch_app")
            put("package_name", packageName)
        }
    }

    data class OpenUrl(
        val url: String,
        val packageName: String? = null
    ) : PlannerAction() {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("type", "open_url")
            put("url", url)
            // The package key appears only when a name was given.
            packageName?.let { put("package_name", it) }
        }
    }

    data class OpenFile(
        val uri: String,
        val mimeType: String,
        val packageName: String? = null
    ) : PlannerAction() {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("type", "open_file")
            put("uri", uri)
            put("mime_type", mimeType)
            packageName?.let { put("package_name", it) }
        }
    }

    data class SetText(
        val text: String,
        val nodeIndex: Int? = null,
        val nodeId: String? = null
    ) : PlannerAction() {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("type", "set_text")
            put("text", text)
            nodeIndex?.let { put("node_index", it) }
            // Either target may be omitted, but text is always written, even when empty.
            nodeId?.let { put("id", it) }
        }
    }

    data class SetClipboard(
        val text: String
    ) : PlannerAction() {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("type", "set_clipboard")
            put("text", text)
        }
    }

    data class Swipe(
        val startX: Float,
        val startY: Float,
        val endX: Float,
        val endY: Float,
        val durationMs: Long = 350L
    ) : PlannerAction() {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("type", "swipe")
            put("start_x", startX)
            put("start_y", startY)
            put("end_x", endX)
            put("end_y", endY)
            // The duration defaults to 350 ms when the caller omits it, and it is always written,
            // unlike the nullable fields elsewhere.
            put("duration_ms", durationMs)
        }
    }

    data class Scroll(
        val direction: String,
        val nodeIndex: Int? = null
    ) : PlannerAction() {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("type", "scroll")
            // The direction is passed through unchecked, so any string is written as given.
            put("direction", direction)
            nodeIndex?.let { put("node_index", it) }
        }
    }

    data class GlobalAction(
        val action: String
    ) : PlannerAction() {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("type", "global_action")
            put("action", action)
        }
    }

    data class Wait(
        val durationMs: Long
    ) : PlannerAction() {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("type", "wait")
            // This is written under the key ms, not duration_ms as in Swipe, so readers must look
            // for different keys for the two durations.
            put("ms", durationMs)
        }
    }

    data class Done(
        val summary: String
    ) : PlannerAction() {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("type", "done")
            // The summary property goes out under the key message.
            put("message", summary)
        }
    }

    data class Fail(
        val reason: String
    ) : PlannerAction() {
        override fun toJson(): JSONObject = JSONObject().apply {
            put("type", "fail")
            put("reason", reason)
        }
    }
}
