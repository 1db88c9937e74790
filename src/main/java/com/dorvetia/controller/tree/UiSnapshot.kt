/*
 * Bundles one UI capture: serialized nodes, their JSON and prompt text, a screen signature, and
 * live nodes by integer key.
 */
package com.dorvetia.controller.tree

import android.view.accessibility.AccessibilityNodeInfo
import org.json.JSONArray

data class UiSnapshot(
    val nodes: List<SerializedNode>,
    val jsonArray: JSONArray,
    val json: String,
    val promptText: String,
    val screenSignature: String,
    val nodeMap: Map<Int, AccessibilityNodeInfo>
)
