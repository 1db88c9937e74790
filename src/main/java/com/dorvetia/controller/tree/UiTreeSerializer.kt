package com.dorvetia.controller.tree

import android.graphics.Rect
import android.util.Log
import android.view.accessibility.AccessibilityNodeInfo
import java.security.MessageDigest
import org.json.JSONArray

/**
 * UI Tree Serializer — converts AccessibilityNodeInfo trees into index-addressable
 * JSON, a compact text description, and a signature of the screen state.
 */
object UiTreeSerializer {

    /**
     * Log tag for the bounds-query warning in traverseTree.
     */
    private const val TAG = "UiTreeSerializer"

    /**
     * Stops traversal once this many nodes are kept; skipped nodes do not count toward it.
     */
    const val DEFAULT_MAX_NODES = 250
    /**
     * Root is depth 0, so the default visits depths 0 through 32 inclusive.
     */
    const val DEFAULT_MAX_DEPTH = 32

    /**
     * Serializes the entire AccessibilityNodeInfo tree under [root].
     */
    fun serialize(
        root: AccessibilityNodeInfo?,
        maxDepth: Int = DEFAULT_MAX_DEPTH,
        maxNodes: Int = DEFAULT_MAX_NODES
    ): UiSnapshot {
        // A null root gives the same "empty" signature as a root with no relevant nodes, so both
        // read as one screen state.
        if (root == null) {
            return UiSnapshot(
                nodes = emptyList(),
                jsonArray = JSONArray(),
                json = "[]",
                promptText = "(Empty Screen: No active window root node)",
                screenSignature = "empty",
                nodeMap = emptyMap()
            )
        }

        val serializedNodes = mutableListOf<SerializedNode>()
        // Keys are the same indices as in the node list and the JSON array, so an index read from
        // promptText or JSON finds its live node here.
        val localNodeMap = mutableMapOf<Int, AccessibilityNodeInfo>()
        // One rect is reused for every node to avoid an allocation per node; extractNode copies it
        // before storing.
        val tempRect = Rect()

        traverseTree(
            node = root,
            depth = 0,
            maxDepth = maxDepth,
            maxNodes = maxNodes,
            nodes = serializedNodes,
            nodeMap = localNodeMap,
            tempRect = tempRect
        )

        val finalJson = JSONArray()
        for (serialized in serializedNodes) {
            finalJson.put(serialized.toJson())
        }

        val promptText = formatPromptText(serializedNodes)
        val signature = computeSignature(serializedNodes)

        return UiSnapshot(
            nodes = serializedNodes,
            jsonArray = finalJson,
            json = finalJson.toString(),
            promptText = promptText,
            screenSignature = signature,
            nodeMap = localNodeMap
        )
    }

    private fun traverseTree(
        node: AccessibilityNodeInfo,
        depth: Int,
        maxDepth: Int,
        maxNodes: Int,
        nodes: MutableList<SerializedNode>,
        nodeMap: MutableMap<Int, AccessibilityNodeInfo>,
        tempRect: Rect
    ) {
        // Checked before anything is read from the node, so nodes past the depth or count limit
        // are never queried.
        if (depth > maxDepth || nodes.size >= maxNodes) return

        // Query the node's on-screen bounds into the shared rect
        val bounds = try {
            // Cleared first so a failed query leaves an empty rect, which isNodeRelevant then
            // rejects.
            tempRect.setEmpty()
            node.getBoundsInScreen(tempRect)
            tempRect
        } catch (e: Exception) {
            Log.w(TAG, "Error querying bounds for node at depth $depth", e)
            tempRect
        }

        if (isNodeRelevant(node, bounds)) {
            if (nodes.size < maxNodes) {
                // The index is the list position, so indices run 0, 1, 2… without gaps in document
                // order.
                val index = nodes.size
                val serialized = extractNode(node, index, bounds)
                nodes.add(serialized)
                nodeMap[index] = node
            }
        }

        // Traverse children
        val childCount = try { node.childCount } catch (e: Exception) { 0 }
        for (i in 0 until childCount) {
            // Stops visiting further siblings once the cap is reached inside a subtree.
            if (nodes.size >= maxNodes) break
            
            val child = try {
                node.getChild(i)
            } catch (e: Exception) {
                null
            }
            
            if (child != null) {
                traverseTree(
                    node = child,
                    depth = depth + 1,
                    maxDepth = maxDepth,
                    maxNodes = maxNodes,
                    nodes = nodes,
                    nodeMap = nodeMap,
                    tempRect = tempRect
                )
            }
        }
    }

    /**
     * Zero-area nodes are dropped even when clickable. Others are kept if they have text, a
     * description, any interactive flag, or a view id.
     */
    private fun isNodeRelevant(node: AccessibilityNodeInfo, bounds: Rect): Boolean {
        // Must have physical area on screen
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return false
        }

        val text = try { node.text?.toString() } catch (e: Exception) { null }
        val desc = try { node.contentDescription?.toString() } catch (e: Exception) { null }
        val isClickable = try { node.isClickable } catch (e: Exception) { false }
        val isLongClickable = try { node.isLongClickable } catch (e: Exception) { false }
        val isEditable = try { node.isEditable } catch (e: Exception) { false }
        val isScrollable = try { node.isScrollable } catch (e: Exception) { false }
        val isCheckable = try { node.isCheckable } catch (e: Exception) { false }
        val viewId = try { node.viewIdResourceName } catch (e: Exception) { null }

        val hasMeaningfulContent = !text.isNullOrBlank() || !desc.isNullOrBlank()
        val isInteractive = isClickable || isLongClickable || isEditable || isScrollable || isCheckable
        
        // We keep node if it is interactive, has content, or has a view id
        if (!hasMeaningfulContent && !isInteractive) {
            // Nodes with a view id are kept, except the generic root content wrappers
            val isMeaningfulLayout = viewId != null && (
                !viewId.endsWith(":id/content") && 
                !viewId.endsWith(":id/decor_content_parent")
            )
            // A bare container with no id, or only a content wrapper id such as
            // "android:id/content", is dropped, but its children are still visited.
            if (!isMeaningfulLayout) {
                return false
            }
        }

        return true
    }

    private fun extractNode(
        node: AccessibilityNodeInfo,
        index: Int,
        bounds: Rect
    ): SerializedNode {
        // A null class name falls back to the generic View name, so className is never null
        // downstream.
        val className = try { node.className?.toString() } catch (e: Exception) { null } ?: "android.view.View"
        val packageName = try { node.packageName?.toString() } catch (e: Exception) { null }
        val viewId = try { node.viewIdResourceName } catch (e: Exception) { null }
        
        val text = try { node.text?.toString()?.takeIf { it.isNotBlank() } } catch (e: Exception) { null }
        val contentDescription = try { node.contentDescription?.toString()?.takeIf { it.isNotBlank() } } catch (e: Exception) { null }
        
        val isClickable = try { node.isClickable } catch (e: Exception) { false }
        val isScrollable = try { node.isScrollable } catch (e: Exception) { false }
        val isEditable = try { node.isEditable } catch (e: Exception) { false }
        val isCheckable = try { node.isCheckable } catch (e: Exception) { false }
        val isChecked = try { node.isChecked } catch (e: Exception) { false }

        // Determine available actions
        val actions = mutableListOf<String>()
        try {
            for (actionCompat in node.actionList) {
                // Action ids not listed here are dropped from the output.
                when (actionCompat.id) {
                    AccessibilityNodeInfo.ACTION_CLICK -> actions.add("click")
                    AccessibilityNodeInfo.ACTION_LONG_CLICK -> actions.add("long_click")
                    AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> actions.add("scroll_forward")
                    AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> actions.add("scroll_backward")
                    AccessibilityNodeInfo.ACTION_SET_TEXT -> actions.add("set_text")
                    AccessibilityNodeInfo.ACTION_FOCUS -> actions.add("focus")
                    AccessibilityNodeInfo.ACTION_CLEAR_FOCUS -> actions.add("clear_focus")
                }
            }
        } catch (e: Exception) {
            // ignore API query failures
        }

        // Default actions if action list is empty but node is clickable
        if (actions.isEmpty() && isClickable) {
            // Keeps a clickable node actionable when the action list failed or held none of the
            // mapped ids.
            actions.add("click")
        }

        return SerializedNode(
            index = index,
            className = className,
            packageName = packageName,
            viewId = viewId,
            text = text,
            contentDescription = contentDescription,
            bounds = Rect(bounds),
            isClickable = isClickable,
            isScrollable = isScrollable,
            isEditable = isEditable,
            isCheckable = isCheckable,
            isChecked = isChecked,
            actions = actions.distinct()
        )
    }

    /**
     * Formats the serialized list into compact text suitable for prompt inputs.
     */
    fun formatPromptText(nodes: List<SerializedNode>): String {
        if (nodes.isEmpty()) {
            return "(Empty Screen: No interactive or text elements detected)"
        }

        val builder = StringBuilder()
        builder.append("Screen UI Elements:\n")

        for (node in nodes) {
            builder.append("[${node.index}] ")
            
            // Simple name extraction (strip package prefix if present)
            val displayClass = node.className.substringAfterLast('.')
            builder.append(displayClass)
            
            // Add text and content description
            val label = node.text
            if (!label.isNullOrBlank()) {
                // Truncate long text
                val truncatedText = label.replace("\n", " ").take(60)
                builder.append(" \"$truncatedText\"")
            }
            
            val desc = node.contentDescription
            // Omitted when it repeats the text, to avoid printing the same label twice.
            if (!desc.isNullOrBlank() && desc != node.text) {
                val truncatedDesc = desc.replace("\n", " ").take(60)
                builder.append(" desc=\"$truncatedDesc\"")
            }
            
            // View ID
            if (node.viewId != null) {
                // Keeps only the part after ":id/", so "pkg:id/ok_btn" prints as ok_btn.
                val shortId = node.viewId.substringAfterLast(":id/")
                builder.append(" id=\"$shortId\"")
            }
            
            builder.append(" bounds=[${node.bounds.left},${node.bounds.top},${node.bounds.right},${node.bounds.bottom}]")
            
            // Interactive flags
            val flags = mutableListOf<String>()
            if (node.isClickable) flags.add("clickable")
            if (node.isEditable) flags.add("editable")
            if (node.isScrollable) flags.add("scrollable")
            if (node.isChecked) flags.add("checked")
            
            if (flags.isNotEmpty()) {
                builder.append(" (${flags.joinToString(", ")})")
            }
            
            builder.append("\n")
        }

        // Drops the newline after the last node.
        return builder.toString().trimEnd()
    }

    /**
     * Generates a deterministic MD5 signature of the serialized nodes.
     * Considers indices, class names, IDs, text strings, coordinates and checked state.
     */
    fun computeSignature(nodes: List<SerializedNode>): String {
        if (nodes.isEmpty()) {
            return "empty"
        }

        val builder = StringBuilder()
        for (node in nodes) {
            builder.append(node.index).append(':')
            builder.append(node.className).append(':')
            // A null id or text is written as "null". The content description is not part of the
            // signature, so changes to it alone leave the signature unchanged.
            builder.append(node.viewId).append(':')
            builder.append(node.text).append(':')
            builder.append(node.bounds.left).append(',')
                .append(node.bounds.top).append(',')
                .append(node.bounds.right).append(',')
                .append(node.bounds.bottom).append(':')
            builder.append(if (node.isChecked) "1" else "0").append(';')
        }

        return try {
            val md = MessageDigest.getInstance("MD5")
            val digestBytes = md.digest(builder.toString().toByteArray(Charsets.UTF_8))
            // Each byte prints as two hex digits, giving a 32-character string.
            digestBytes.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            // The fallback is a decimal hash, possibly negative, not a hex digest.
            builder.toString().hashCode().toString()
        }
    }
}
