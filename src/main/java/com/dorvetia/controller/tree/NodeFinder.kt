/*
 * Locates one accessibility node under a root by resource-id, visible text or content description,
 * and reads a node's screen bounds. The id and text lookups ask the framework's own search first
 * and walk the tree themselves only when that yields nothing usable, while the description lookup
 * always walks. Every walk goes through one depth-first helper that returns the first pre-order
 * match, so the root itself can match. Failures are swallowed: a throwing accessor counts as no
 * match, and each finder logs and returns null instead of propagating.
 */
package com.dorvetia.controller.tree

import android.graphics.Rect
import android.util.Log
import android.view.accessibility.AccessibilityNodeInfo

object NodeFinder {
    private const val TAG = "NodeFinder"

    /**
     * Finds a node by its resource-id.
     * Tries the system lookup first, then falls back to a recursive search.
     */
    fun findNodeByViewId(root: AccessibilityNodeInfo?, targetViewId: String): AccessibilityNodeInfo? {
        if (root == null) return null
        try {
            // A bare id is qualified with the root's package, e.g. "send" under package
            // com.example becomes "com.example:id/send"; an already qualified id passes through
            // unchanged.
            val resolvedId: String = if (targetViewId.contains(":id/")) {
                targetViewId
            } else {
                val pkg: CharSequence? = try { root.packageName } catch (e: Exception) { null }
                "$pkg:id/$targetViewId"
            }

            val foundNodes: MutableList<AccessibilityNodeInfo>? = try {
                root.findAccessibilityNodeInfosByViewId(resolvedId)
            } catch (e: Exception) {
                null
            }

            // Only the first system hit is used; any later hits in the list are ignored.
            if (!foundNodes.isNullOrEmpty()) {
                return foundNodes[0]
            }

            return recursiveSearch(root) { node ->
                val nodeViewId: String? = try { node.viewIdResourceName } catch (e: Exception) { null }
                // The fallback accepts an exact resource name or one ending in "/" plus the
                // target, so "send" also matches "com.other:id/send" from another package.
                nodeViewId == targetViewId || nodeViewId?.endsWith("/$targetViewId") == true
            }
        } catch (e: Exception) {
            Log.w(TAG, "Exception during findNodeByViewId for $targetViewId", e)
        }
        return null
    }

    /**
     * Finds a node by its visible text.
     */
    fun findNodeByText(root: AccessibilityNodeInfo?, targetText: String, exactMatch: Boolean = false, ignoreCase: Boolean = true): AccessibilityNodeInfo? {
        if (root == null) return null
        try {
            // First try the built-in system method for speed
            val systemMatches: MutableList<AccessibilityNodeInfo>? = try {
                root.findAccessibilityNodeInfosByText(targetText)
            } catch (e: Exception) {
                null
            }

            if (!systemMatches.isNullOrEmpty()) {
                // Without exactMatch the first system hit is returned as is; its text is not
                // re-checked against targetText or ignoreCase.
                if (!exactMatch) {
                    return systemMatches[0]
                } else {
                    // In exact mode system hits are filtered for full equality; if none qualifies,
                    // control falls through to the tree walk rather than returning null.
                    for (node in systemMatches) {
                        val nodeText = try { node.text?.toString() } catch (e: Exception) { null }
                        if (nodeText != null && nodeText.equals(targetText, ignoreCase = ignoreCase)) {
                            return node
                        }
                    }
                }
            }

            // Fall back to a recursive search over the whole tree
            return recursiveSearch(root) { node ->
                try {
                    val text = node.text?.toString()
                    if (text != null) {
                        // Exact mode needs the whole text to equal the target; otherwise
                        // containment suffices, e.g. "Save" matches "Save draft".
                        if (exactMatch) text.equals(targetText, ignoreCase = ignoreCase)
                        else text.contains(targetText, ignoreCase = ignoreCase)
                    } else {
                        false
                    }
                } catch (e: Exception) {
                    false
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Exception during findNodeByText for $targetText", e)
        }
        return null
    }

    /**
     * Finds a node by its content description.
     */
    fun findNodeByDescription(root: AccessibilityNodeInfo?, targetDesc: String, ignoreCase: Boolean = true): AccessibilityNodeInfo? {
        if (root == null) return null
        try {
            // No system lookup is tried here, and only full equality of the description counts,
            // never containment.
            return recursiveSearch(root) { node ->
                try {
                    val desc = node.contentDescription?.toString()
                    desc != null && desc.equals(targetDesc, ignoreCase = ignoreCase)
                } catch (e: Exception) {
                    false
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Exception during findNodeByDescription for $targetDesc", e)
        }
        return null
    }

    /**
     * Retrieves the rect bounds of a node.
     */
    fun getBounds(node: AccessibilityNodeInfo): Rect {
        val rect = Rect()
        try {
            // If the read throws, the Rect keeps its default zeros, so the result alone cannot
            // tell a failed read from an empty node.
            node.getBoundsInScreen(rect)
        } catch (e: Exception) {
            Log.w(TAG, "Exception getting bounds in screen for node", e)
        }
        return rect
    }

    /**
     * Depth-first search for a node matching a predicate.
     * Prevents runaway recursion by limiting depth.
     */
    private fun recursiveSearch(
        node: AccessibilityNodeInfo,
        depth: Int = 0,
        predicate: (AccessibilityNodeInfo) -> Boolean
    ): AccessibilityNodeInfo? {
        // Past the cap the branch reports no match, so nodes deeper than the limit are never
        // found.
        if (depth > UiTreeSerializer.DEFAULT_MAX_DEPTH) return null // Recursion safety cap

        val matches = try {
            predicate(node)
        } catch (e: Exception) {
            false
        }

        if (matches) {
            return node
        }

        val count = try {
            node.childCount
        } catch (e: Exception) {
            0
        }

        // Children are tried in index order; the first subtree yielding a match ends the search,
        // and null or throwing children are skipped.
        for (i in 0 until count) {
            val child = try {
                node.getChild(i)
            } catch (e: Exception) {
                null
            }
            if (child != null) {
                val result = recursiveSearch(child, depth + 1, predicate)
                if (result != null) {
                    return result
                }
            }
        }

        return null
    }
}
