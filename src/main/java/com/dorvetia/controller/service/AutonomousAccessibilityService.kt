package com.dorvetia.controller.service

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Path
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.dorvetia.controller.apps.InstalledAppDirectory
import com.dorvetia.controller.killswitch.HardwareKillSwitchDetector
import com.dorvetia.controller.network.PlannerAction
import com.dorvetia.controller.notification.MissionNotificationManager
import com.dorvetia.controller.tree.NodeFinder
import com.dorvetia.controller.tree.SerializedNode
import com.dorvetia.controller.tree.UiSnapshot

/**
 * Reads the screen for the mission loop and performs each planner action on it. Volume keys feed
 * the hardware kill switch while a mission runs.
 */
class AutonomousAccessibilityService : AccessibilityService() {

    /** Whether an action reached the screen, and why not when it didn't. */
    data class ActionResult(val success: Boolean, val message: String)

    private val runtime: ControllerSessionRuntime
        get() = ControllerSessionRuntime.getInstance(applicationContext)

    private val killSwitch = HardwareKillSwitchDetector(
        isArmed = { runtime.missionController.isMissionRunning },
        onKillSwitchTriggered = { runtime.missionController.emergencyStop("Hardware kill switch") }
    )

    override fun onServiceConnected() {
        super.onServiceConnected()
        runtime.accessibilityService = this
        runtime.log("Accessibility service connected")
        runtime.notifyStateChanged()
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    override fun onKeyEvent(event: KeyEvent): Boolean = killSwitch.onKeyEvent(event)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == MissionNotificationManager.ACTION_EMERGENCY_STOP) {
            runtime.missionController.emergencyStop("STOP from notification")
        }
        return START_NOT_STICKY
    }

    override fun onUnbind(intent: Intent?): Boolean {
        disconnect()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        disconnect()
        super.onDestroy()
    }

    private fun disconnect() {
        if (runtime.accessibilityService === this) {
            runtime.accessibilityService = null
            runtime.log("Accessibility service disconnected")
            runtime.notifyStateChanged()
        }
    }

    /** Performs [action] on the screen that [snapshot] was read from. Done, Fail and Wait are the loop's. */
    fun perform(action: PlannerAction, snapshot: UiSnapshot): ActionResult = when (action) {
        is PlannerAction.ClickNode -> clickNode(action, snapshot)
        is PlannerAction.ClickXy -> gesture(stroke(action.x, action.y, action.x, action.y, TAP_MS), "tap")
        is PlannerAction.Swipe -> gesture(
            stroke(action.startX, action.startY, action.endX, action.endY, action.durationMs), "swipe"
        )
        is PlannerAction.Scroll -> scroll(action, snapshot)
        is PlannerAction.SetText -> setText(action, snapshot)
        is PlannerAction.SetClipboard -> {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("mission", action.text))
            ActionResult(true, "clipboard set")
        }
        is PlannerAction.LaunchApp -> launchApp(action.packageName)
        is PlannerAction.OpenUrl -> startView(
            Intent(Intent.ACTION_VIEW, Uri.parse(action.url)), action.packageName, action.url
        )
        is PlannerAction.OpenFile -> startView(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(action.uri), action.mimeType)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            action.packageName, action.uri
        )
        is PlannerAction.GlobalAction -> {
            val id = when (action.action) {
                "back" -> GLOBAL_ACTION_BACK
                "home" -> GLOBAL_ACTION_HOME
                "recents" -> GLOBAL_ACTION_RECENTS
                else -> GLOBAL_ACTION_NOTIFICATIONS
            }
            if (performGlobalAction(id)) ActionResult(true, action.action)
            else ActionResult(false, "global action ${action.action} refused")
        }
        is PlannerAction.Wait, is PlannerAction.Done, is PlannerAction.Fail ->
            ActionResult(false, "not a screen action")
    }

    private fun clickNode(action: PlannerAction.ClickNode, snapshot: UiSnapshot): ActionResult {
        val root = rootInActiveWindow
        val node = action.nodeIndex?.let { snapshot.nodeMap[it] }
            ?: action.nodeId?.let { NodeFinder.findNodeByViewId(root, it) }
            ?: action.textHint?.let { NodeFinder.findNodeByText(root, it) ?: NodeFinder.findNodeByDescription(root, it) }
            ?: return ActionResult(false, "node not found")
        if (node.performAction(AccessibilityNodeInfo.ACTION_CLICK)) return ActionResult(true, "clicked")
        val bounds = NodeFinder.getBounds(node)
        val x = bounds.exactCenterX()
        val y = bounds.exactCenterY()
        return gesture(stroke(x, y, x, y, TAP_MS), "tap at node centre")
    }

    private fun scroll(action: PlannerAction.Scroll, snapshot: UiSnapshot): ActionResult {
        val node = action.nodeIndex?.let { snapshot.nodeMap[it] }
            ?: firstNode(snapshot) { it.isScrollable }
            ?: return ActionResult(false, "no scrollable node")
        val id = when (action.direction) {
            "forward", "down" -> AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
            else -> AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
        }
        return if (node.performAction(id)) ActionResult(true, "scrolled ${action.direction}")
        else ActionResult(false, "scroll ${action.direction} refused")
    }

    private fun setText(action: PlannerAction.SetText, snapshot: UiSnapshot): ActionResult {
        val node = action.nodeIndex?.let { snapshot.nodeMap[it] }
            ?: action.nodeId?.let { NodeFinder.findNodeByViewId(rootInActiveWindow, it) }
            ?: firstNode(snapshot) { it.isEditable }
            ?: return ActionResult(false, "no editable node")
        val args = Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, action.text)
        }
        return if (node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)) ActionResult(true, "text set")
        else ActionResult(false, "set text refused")
    }

    private fun firstNode(snapshot: UiSnapshot, test: (SerializedNode) -> Boolean) =
        snapshot.nodes.firstOrNull(test)?.let { snapshot.nodeMap[it.index] }

    private fun launchApp(name: String): ActionResult {
        val pkg = runtime.installedAppDirectory.resolvePackage(name)
            ?: return ActionResult(false, "no installed app matches '$name'")
        val intent = if (pkg == InstalledAppDirectory.CAMERA_SENTINEL) {
            Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
        } else {
            packageManager.getLaunchIntentForPackage(pkg)
                ?: return ActionResult(false, "$pkg has no launch activity")
        }
        return start(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), "launched $pkg")
    }

    private fun startView(intent: Intent, packageName: String?, target: String): ActionResult {
        packageName?.let { intent.setPackage(it) }
        return start(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), "opened $target")
    }

    private fun start(intent: Intent, success: String): ActionResult = try {
        startActivity(intent)
        ActionResult(true, success)
    } catch (e: ActivityNotFoundException) {
        ActionResult(false, "no activity can open it")
    }

    private fun stroke(x1: Float, y1: Float, x2: Float, y2: Float, durationMs: Long): GestureDescription {
        val path = Path().apply {
            moveTo(x1, y1)
            lineTo(x2, y2)
        }
        return GestureDescription.Builder()
            .addStroke(GestureDescription.StrokeDescription(path, 0, durationMs))
            .build()
    }

    private fun gesture(gesture: GestureDescription, what: String): ActionResult =
        if (dispatchGesture(gesture, null, null)) ActionResult(true, what)
        else ActionResult(false, "$what refused")

    companion object {
        private const val TAP_MS = 60L
    }
}
