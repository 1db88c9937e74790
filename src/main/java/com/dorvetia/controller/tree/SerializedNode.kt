/*
 * Holds one accessibility node's captured properties and renders them as a JSON object carrying
 * both short and long key names, so readers expecting either naming find the same values.
 */
package com.dorvetia.controller.tree

import android.graphics.Rect
import org.json.JSONArray
import org.json.JSONObject

/**
 * Represents a compact serialized accessibility node.
 */
data class SerializedNode(
    val index: Int,
    val className: String,
    val packageName: String?,
    val viewId: String?,         // resource-id
    val text: String?,
    val contentDescription: String?,
    val bounds: Rect,
    val isClickable: Boolean,
    val isScrollable: Boolean,
    val isEditable: Boolean,
    val isCheckable: Boolean,
    val isChecked: Boolean,
    val actions: List<String>
) {
    /**
     * Converts node to a compact JSON object.
     * Provides both short keys (e.g. index, class, id, text) and longer aliases.
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("index", index)
        json.put("node_id", index)
        
        // Short class name (e.g. "Button" instead of "android.widget.Button")
        val shortClass = className.substringAfterLast('.')
        json.put("class", shortClass)
        json.put("class_name", className)

        // Null id, text and description are left out entirely rather than written as JSON null.
        viewId?.let { 
            json.put("id", it)
            json.put("view_id", it)
        }
        text?.let { json.put("text", it) }
        contentDescription?.let { 
            json.put("desc", it)
            json.put("content_description", it)
        }
        
        // Bounds are written as a four-element array in left, top, right, bottom order.
        val boundsArr = JSONArray()
        boundsArr.put(bounds.left)
        boundsArr.put(bounds.top)
        boundsArr.put(bounds.right)
        boundsArr.put(bounds.bottom)
        json.put("bounds", boundsArr)

        json.put("clickable", isClickable)
        json.put("is_clickable", isClickable)
        json.put("scrollable", isScrollable)
        json.put("is_scrollable", isScrollable)
        json.put("editable", isEditable)
        json.put("is_editable", isEditable)
        // Check state appears only for checkable nodes; a non-checkable node has neither key, not
        // checked=false.
        if (isCheckable) {
            json.put("checkable", true)
            json.put("checked", isChecked)
        }
        json.put("actions", JSONArray(actions))

        return json
    }
}
