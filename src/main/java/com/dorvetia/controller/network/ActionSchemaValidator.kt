/*
 * Turns a planner's JSON action object into a typed PlannerAction, throwing
 * ActionValidationException when a required field is missing or a value is out of range. validate
 * picks the action object, normalizes its type string, and then branches to one case per action
 * kind. Each case reads its fields from several accepted key spellings and applies defaults. The
 * open_url case calls isSafeHttpUrl, which screens a URL by scheme, authority and host before it
 * is accepted. The object holds no mutable state, so calls do not depend on each other or on call
 * order.
 */
package com.dorvetia.controller.network

import java.net.URI
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Validates planner action JSON and converts it into a [PlannerAction].
 * Invalid shapes throw [ActionValidationException].
 *
 * Tolerant inputs are normalized (trimmed action types, dash/underscore
 * variants, snake_case/camelCase keys).
 */
object ActionSchemaValidator {

    /**
     * Length cap in characters, applied here only to set_clipboard text.
     */
    private const val MAX_TEXT_LEN = 4096

    // Accepts only http/https URLs without embedded credentials whose host is
    // not a local, loopback or private address.
    fun isSafeHttpUrl(rawUrl: String): Boolean {
        val url = rawUrl.trim()
        if (url.isEmpty() || url.length > 2048) return false
        // Spaces, control characters and DEL are rejected before parsing, so text that
        // java.net.URI would mis-split never reaches the host checks.
        if (url.any { it.code <= 0x20 || it.code == 0x7f }) return false
        val uri = try {
            URI(url)
        } catch (_: Exception) {
            return false
        }
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        if (scheme != "http" && scheme != "https") return false
        // A null raw authority covers opaque forms such as "http:foo"; any '@' or user info
        // rejects URLs that carry credentials.
        if (uri.rawAuthority == null || '@' in uri.rawAuthority || !uri.userInfo.isNullOrEmpty()) {
            return false
        }
        // Brackets are stripped from IPv6 literals, and a trailing dot is stripped so that
        // "localhost." still matches the name checks below.
        val host = uri.host
            ?.lowercase(Locale.ROOT)
            ?.trimStart('[')
            ?.trimEnd(']')
            ?.trimEnd('.')
            ?: return false
        if (host.isEmpty()) return false
        if (host == "localhost" || host.endsWith(".localhost") || host.endsWith(".local") ||
            host.endsWith(".internal")
        ) {
            return false
        }

        // Reject unspecified and loopback literals.
        if (host == "0.0.0.0" || host == "::1" || host == "::" || host == "") return false
        // A colon means an IPv6 literal: unique-local (fc/fd), link-local (fe8 to feb) and
        // IPv4-mapped (::ffff:) prefixes are refused, and any other literal is accepted.
        if (':' in host) {
            return !(host.startsWith("fc") || host.startsWith("fd") ||
                host.startsWith("fe8") || host.startsWith("fe9") || host.startsWith("fea") ||
                host.startsWith("feb") || host.startsWith("::ffff:"))
        }
        // A host that is not four dot-separated numbers is treated as a name and accepted only if
        // it contains a dot, so a single label such as "router" fails.
        val ipv4 = IPV4_QUAD_REGEX.matchEntire(host) ?: return '.' in host
        val octets = ipv4.groupValues.drop(1).map {
            // Octets with leading zeros, such as "010", are refused rather than read as decimal.
            if (it.length > 1 && it.startsWith("0")) return false
            it.toIntOrNull() ?: return false
        }
        if (octets.any { it !in 0..255 }) return false
        val first = octets[0]
        val second = octets[1]
        return when {
            first == 0 || first == 10 || first == 127 -> false
            first == 169 && second == 254 -> false
            first == 172 && second in 16..31 -> false
            first == 192 && second == 168 -> false
            first == 100 && second in 64..127 -> false
            else -> true
        }
    }

    private val VALID_GLOBAL_ACTIONS = setOf("back", "home", "recents", "notifications")
    private val VALID_SCROLL_DIRECTIONS = setOf("forward", "backward", "up", "down")
    /**
     * Used with matchEntire, so the whole host must be the dotted quad, with four captured digit
     * groups.
     */
    private val IPV4_QUAD_REGEX = Regex("(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)")

    /**
     * Validates [json] and returns a normalized [PlannerAction]. Accepts
     * both `{"type":"click_node","node_id":3}` and the wrapped shape
     * `{"action":{"type":"click_node","node_index":3}}`.
     *
     * @throws ActionValidationException when the action is malformed.
     */
    @Throws(JSONException::class)
    fun validate(json: JSONObject): PlannerAction {
        // Unwraps only when "action" holds an object, so a global_action whose "action" is a
        // string like "home" is read from the top level.
        val obj = if (json.has("action") && json.optJSONObject("action") != null) {
            json.getJSONObject("action")
        } else {
            json
        }
        val rawType = obj.optString("type", "").trim()
        if (rawType.isEmpty()) {
            throw ActionValidationException("Missing required field 'type' in action object")
        }
        // "Click-Node" becomes "click_node"; the cases also list the forms without underscores,
        // such as "clicknode".
        val type = rawType.lowercase(Locale.ROOT).replace("-", "_")

        return when (type) {
            "click_node", "clicknode" -> {
                val idx: Int? = when {
                    obj.has("node_index") && !obj.isNull("node_index") -> obj.getInt("node_index")
                    // A string or number in node_id is parsed as an index when node_index is
                    // absent, so {"node_id":"3"} gives index 3 and also resource id "3" below.
                    obj.has("node_id") && !obj.isNull("node_id") -> obj.optString("node_id").toIntOrNull()
                    else -> null
                }
                val resourceId = obj.optString("id").takeIf { it.isNotBlank() }
                    ?: obj.optString("node_id").takeIf { it.isNotBlank() }
                val text = obj.optString("text").takeIf { it.isNotBlank() }
                    ?: obj.optString("text_hint").takeIf { it.isNotBlank() }
                // Any one selector is enough; all three null means there is nothing to target.
                if (idx == null && resourceId == null && text == null) {
                    throw ActionValidationException(
                        "click_node requires at least one selector: node_index, id, or text"
                    )
                }
                PlannerAction.ClickNode(nodeIndex = idx, nodeId = resourceId, textHint = text)
            }

            "wait" -> {
                // Duration comes from either key; defaults to 1000 ms.
                val ms = when {
                    // getLong throws JSONException for non-numeric values; a value such as 30
                    // passes parsing but fails the range check below.
                    obj.has("ms") -> obj.getLong("ms")
                    obj.has("duration_ms") -> obj.getLong("duration_ms")
                    else -> 1000L
                }
                if (ms !in 50..60_000) {
                    throw ActionValidationException(
                        "wait duration ms must be between 50 and 60000, got $ms"
                    )
                }
                PlannerAction.Wait(ms)
            }

            "done" -> {
                val msg = obj.optString("message").takeIf { it.isNotBlank() }
                    ?: obj.optString("summary").takeIf { it.isNotBlank() }
                    ?: "Mission completed"
                PlannerAction.Done(msg)
            }

            "fail" -> {
                val msg = obj.optString("reason").takeIf { it.isNotBlank() }
                    ?: obj.optString("message").takeIf { it.isNotBlank() }
                    ?: "Mission failed"
                PlannerAction.Fail(msg)
            }

            "global_action", "globalaction" -> {
                val action = obj.optString("action", "")
                    .lowercase(Locale.ROOT).trim()
                if (action !in VALID_GLOBAL_ACTIONS) {
                    throw ActionValidationException(
                        "global_action 'action' must be one of $VALID_GLOBAL_ACTIONS, got '$action'"
                    )
                }
                PlannerAction.GlobalAction(action)
            }

            "scroll" -> {
                val dir = obj.optString("direction", "")
                    .lowercase(Locale.ROOT).trim()
                if (dir !in VALID_SCROLL_DIRECTIONS) {
                    throw ActionValidationException(
                        "scroll direction must be one of $VALID_SCROLL_DIRECTIONS, got '$dir'"
                    )
                }
                val idx: Int? = when {
                    obj.has("node_index") && !obj.isNull("node_index") -> obj.getInt("node_index")
                    // The node selector is optional for scroll, so a direction alone yields a
                    // scroll with a null index.
                    obj.has("node_id") && !obj.isNull("node_id") -> obj.optString("node_id").toIntOrNull()
                    else -> null
                }
                PlannerAction.Scroll(dir, idx)
            }

            "set_text", "settext" -> {
                // Only the key's presence is checked before getString, whose result is stored
                // without a length check.
                if (!obj.has("text")) {
                    throw ActionValidationException("set_text requires 'text' field")
                }
                val text = obj.getString("text")
                val idx: Int? = when {
                    obj.has("node_index") && !obj.isNull("node_index") -> obj.getInt("node_index")
                    obj.has("node_id") && !obj.isNull("node_id") -> obj.optString("node_id").toIntOrNull()
                    else -> null
                }
                val rid = obj.optString("id").takeIf { it.isNotBlank() }
                    ?: obj.optString("node_id").takeIf { it.isNotBlank() }
                PlannerAction.SetText(text = text, nodeIndex = idx, nodeId = rid)
            }

            "set_clipboard", "setclipboard" -> {
                // isNull is also true for a missing key, so this rejects both an absent and an
                // explicit null "text".
                if (!obj.has("text") || obj.isNull("text")) {
                    throw ActionValidationException("set_clipboard requires 'text' field")
                }
                // get returns the raw value, so a number such as 42 fails the String check instead
                // of being coerced as optString would.
                val text = obj.get("text")
                // Only non-empty strings are accepted.
                if (text !is String || text.isEmpty()) {
                    throw ActionValidationException("set_clipboard requires non-empty string 'text'")
                }
                if (text.length > MAX_TEXT_LEN) {
                    throw ActionValidationException(
                        "set_clipboard 'text' exceeds $MAX_TEXT_LEN characters"
                    )
                }
                PlannerAction.SetClipboard(text)
            }

            "launch_app", "launchapp" -> {
                // The first non-blank of four keys wins; for example, {"app":"x"} is used only
                // when the three earlier keys are blank or absent.
                val pkg = obj.optString("package_name").takeIf { it.isNotBlank() }
                    ?: obj.optString("packageName").takeIf { it.isNotBlank() }
                    ?: obj.optString("app_name").takeIf { it.isNotBlank() }
                    ?: obj.optString("app").takeIf { it.isNotBlank() }
                    ?: ""
                if (pkg.isBlank()) {
                    throw ActionValidationException("launch_app requires non-empty 'package_name'")
                }
                PlannerAction.LaunchApp(pkg)
            }

            "open_url", "openurl" -> {
                val url = obj.optString("url", "").trim()
                if (!isSafeHttpUrl(url)) {
                    throw ActionValidationException("open_url requires a valid public http/https URL")
                }
                val pkg = when {
                    // isNull is true for missing keys as well, so these branches run only when the
                    // key holds a non-null value.
                    !obj.isNull("package_name") -> obj.optString("package_name")
                    !obj.isNull("packageName") -> obj.optString("packageName")
                    else -> null
                }?.trim()
                // A literal "null" string is treated the same as no package.
                val safePkg = if (pkg.isNullOrBlank() || pkg == "null") null else pkg
                PlannerAction.OpenUrl(url, safePkg)
            }

            "open_file", "openfile" -> {
                val uri = obj.optString("uri", "").trim()
                if (uri.isEmpty() || uri == "null") {
                    throw ActionValidationException("open_file requires non-empty 'uri'")
                }
                val mime = when {
                    !obj.isNull("mime_type") -> obj.optString("mime_type")
                    !obj.isNull("mimeType") -> obj.optString("mimeType")
                    else -> null
                }?.trim()
                val safeMime = if (mime.isNullOrBlank() || mime == "null") "*/*" else mime
                val pkg = when {
                    !obj.isNull("package_name") -> obj.optString("package_name")
                    !obj.isNull("packageName") -> obj.optString("packageName")
                    else -> null
                }?.trim()
                val safePkg = if (pkg.isNullOrBlank() || pkg == "null") null else pkg
                PlannerAction.OpenFile(uri, safeMime, safePkg)
            }

            "click_xy", "clickxy" -> {
                if (!obj.has("x") || !obj.has("y")) {
                    throw ActionValidationException("click_xy requires both 'x' and 'y' coordinates")
                }
                // getDouble accepts integers and numeric strings; the values are narrowed to Float
                // and only negative values are refused.
                val x = obj.getDouble("x").toFloat()
                val y = obj.getDouble("y").toFloat()
                if (x < 0f || y < 0f) {
                    throw ActionValidationException(
                        "click_xy coordinates must be non-negative: x=$x, y=$y"
                    )
                }
                PlannerAction.ClickXy(x, y)
            }

            "swipe" -> {
                // Unlike click_xy, a coordinate must be a JSON number, so a string like "100" is
                // refused. The message names the snake_case key even when the camelCase key was
                // read.
                fun readCoordinate(snake: String, camel: String): Float {
                    val raw = when {
                        obj.has(snake) && !obj.isNull(snake) -> obj.get(snake)
                        obj.has(camel) && !obj.isNull(camel) -> obj.get(camel)
                        else -> throw ActionValidationException("swipe requires '$snake'")
                    }
                    val value = (raw as? Number)?.toFloat()
                        ?: throw ActionValidationException("swipe '$snake' must be numeric")
                    // Rejects NaN and infinities, which would otherwise pass the negative check.
                    if (!value.isFinite() || value < 0f) {
                        throw ActionValidationException(
                            "swipe '$snake' must be finite and non-negative, got $value"
                        )
                    }
                    return value
                }

                val startX = readCoordinate("start_x", "startX")
                val startY = readCoordinate("start_y", "startY")
                val endX = readCoordinate("end_x", "endX")
                val endY = readCoordinate("end_y", "endY")
                // The 350 default falls inside the allowed range, so a swipe without a duration is
                // accepted.
                val durationRaw = when {
                    obj.has("duration_ms") && !obj.isNull("duration_ms") -> obj.get("duration_ms")
                    obj.has("durationMs") && !obj.isNull("durationMs") -> obj.get("durationMs")
                    else -> 350L
                }
                // toLong truncates fractional values, so 350.9 becomes 350 before the range check.
                val duration = (durationRaw as? Number)?.toLong()
                    ?: throw ActionValidationException("swipe 'duration_ms' must be an integer")
                if (duration !in 100..3_000) {
                    throw ActionValidationException(
                        "swipe 'duration_ms' must be between 100 and 3000 ms, got $duration"
                    )
                }
                PlannerAction.Swipe(startX, startY, endX, endY, duration)
            }

            else -> throw ActionValidationException(
                "Unknown action type: '$rawType'"
            )
        }
    }
}
