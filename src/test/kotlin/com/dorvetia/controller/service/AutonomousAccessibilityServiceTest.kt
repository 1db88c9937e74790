package com.dorvetia.controller.service

import android.accessibilityservice.AccessibilityService
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.os.Looper
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.dorvetia.controller.FakeTransport
import com.dorvetia.controller.connectService
import com.dorvetia.controller.mission.MissionState
import com.dorvetia.controller.network.HttpResponse
import com.dorvetia.controller.network.PlannerAction
import com.dorvetia.controller.node
import com.dorvetia.controller.notification.MissionNotificationManager
import com.dorvetia.controller.runtime
import com.dorvetia.controller.runtimeWith
import com.dorvetia.controller.screen
import com.dorvetia.controller.tree.UiTreeSerializer
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AutonomousAccessibilityServiceTest {

    private fun AutonomousAccessibilityService.act(action: PlannerAction) =
        perform(action, UiTreeSerializer.serialize(rootInActiveWindow))

    @Test
    fun clickNodeByTextClicksThatNode() {
        val other = node("Bluetooth", clickable = true)
        val wifi = node("Wi-Fi", clickable = true)
        val service = connectService(screen(other, wifi))

        assertTrue(service.act(PlannerAction.ClickNode(textHint = "wi-fi")).success)
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(wifi).performedActions)
        assertTrue(shadowOf(other).performedActions.isEmpty())
        assertTrue(runtime().accessibilityService === service)
    }

    @Test
    fun clickNodeLooksUpByIndexThenIdThenTextOrDescription() {
        val first = node("First", id = "com.example.app:id/first", clickable = true)
        val second = node("Second", id = "com.example.app:id/second", clickable = true)
        val icon = node(desc = "Search", clickable = true)
        val service = connectService(screen(first, second, icon))
        val snapshot = UiTreeSerializer.serialize(service.rootInActiveWindow)
        val secondIndex = snapshot.nodes.first { it.text == "Second" }.index

        service.perform(PlannerAction.ClickNode(nodeIndex = secondIndex, nodeId = "first", textHint = "First"), snapshot)
        assertEquals(1, shadowOf(second).performedActions.size)
        service.perform(PlannerAction.ClickNode(nodeId = "first", textHint = "Second"), snapshot)
        assertEquals(1, shadowOf(first).performedActions.size)
        service.perform(PlannerAction.ClickNode(textHint = "Search"), snapshot)
        assertEquals(1, shadowOf(icon).performedActions.size)
        val missing = service.perform(PlannerAction.ClickNode(textHint = "Nowhere"), snapshot)
        assertFalse(missing.success)
        assertEquals("node not found", missing.message)
    }

    @Test
    fun refusedClickFallsBackToATapAtTheNodeCentre() {
        val stubborn = node("Pay", bounds = Rect(100, 200, 300, 400), clickable = true)
        shadowOf(stubborn).setOnPerformActionListener(ShadowAccessibilityNodeInfo.OnPerformActionListener { _, _ -> false })
        val service = connectService(screen(stubborn))

        assertTrue(service.act(PlannerAction.ClickNode(textHint = "Pay")).success)
        val gesture = shadowOf(service).gesturesDispatched.single().description()
        val bounds = android.graphics.RectF()
        gesture.getStroke(0).path.computeBounds(bounds, true)
        assertEquals(200f, bounds.centerX(), 0.01f)
        assertEquals(300f, bounds.centerY(), 0.01f)
    }

    @Test
    fun scrollMapsDirectionsOnTheFirstScrollableNode() {
        val label = node("Header")
        val list = node(id = "com.example.app:id/list", scrollable = true)
        val service = connectService(screen(label, list))

        service.act(PlannerAction.Scroll("down"))
        service.act(PlannerAction.Scroll("forward"))
        service.act(PlannerAction.Scroll("up"))
        service.act(PlannerAction.Scroll("backward"))
        assertEquals(
            listOf(
                AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, AccessibilityNodeInfo.ACTION_SCROLL_FORWARD,
                AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
            ),
            shadowOf(list).performedActions
        )
        assertFalse(connectService(screen(label)).act(PlannerAction.Scroll("down")).success)
    }

    @Test
    fun setTextTargetsTheGivenNodeElseTheFirstEditable() {
        val name = node("Name", id = "com.example.app:id/name", editable = true)
        val note = node("Note", id = "com.example.app:id/note", editable = true)
        val service = connectService(screen(node("Title"), name, note))

        service.act(PlannerAction.SetText("hello"))
        service.act(PlannerAction.SetText("world", nodeId = "note"))
        fun typed(target: AccessibilityNodeInfo) = shadowOf(target).performedActionsWithArgs.single().let {
            assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, it.first)
            it.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString()
        }
        assertEquals("hello", typed(name))
        assertEquals("world", typed(note))
    }

    @Test
    fun launchAppResolvesAliasesAndFailsWhenNothingMatches() {
        val app = RuntimeEnvironment.getApplication()
        val pm = shadowOf(app.packageManager)
        val launcher = ComponentName("org.telegram.messenger", "org.telegram.ui.LaunchActivity")
        pm.addActivityIfNotPresent(launcher)
        pm.addIntentFilterForActivity(
            launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
        pm.getInternalMutablePackageInfo("org.telegram.messenger").applicationInfo!!.nonLocalizedLabel = "Telegram"
        val service = connectService(screen(node("Home")))

        assertTrue(service.act(PlannerAction.LaunchApp("телеграм")).success)
        assertEquals("org.telegram.messenger", shadowOf(service).nextStartedActivity.`package`)
        assertTrue(service.act(PlannerAction.LaunchApp("camera")).success)
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(service).nextStartedActivity.action)
        val missing = service.act(PlannerAction.LaunchApp("no such app"))
        assertFalse(missing.success)
        assertNull(shadowOf(service).nextStartedActivity)
    }

    @Test
    fun otherActionsReachTheScreen() {
        val service = connectService(screen(node("Home")))
        assertTrue(service.act(PlannerAction.ClickXy(10f, 20f)).success)
        assertTrue(service.act(PlannerAction.Swipe(500f, 1500f, 500f, 300f, 400)).success)
        assertEquals(2, shadowOf(service).gesturesDispatched.size)
        assertEquals(400L, shadowOf(service).gesturesDispatched[1].description().getStroke(0).duration)

        service.act(PlannerAction.SetClipboard("copied"))
        val clipboard = service.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("copied", clipboard.primaryClip!!.getItemAt(0).text.toString())

        service.act(PlannerAction.OpenUrl("https://example.com/a", "com.android.chrome"))
        val view = shadowOf(service).nextStartedActivity
        assertEquals("https://example.com/a", view.dataString)
        assertEquals("com.android.chrome", view.`package`)
        service.act(PlannerAction.OpenFile("content://files/report.pdf", "application/pdf"))
        val file = shadowOf(service).nextStartedActivity
        assertEquals("application/pdf", file.type)
        assertTrue(file.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        service.act(PlannerAction.GlobalAction("back"))
        service.act(PlannerAction.GlobalAction("notifications"))
        assertEquals(
            listOf(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS),
            shadowOf(service).globalActionsPerformed
        )
    }

    @Test
    fun killSwitchAndStopIntentAbortOnlyARunningMission() {
        val service = connectService(screen(node("Home")))
        fun volumeDown(): Boolean {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val event = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)
            return ReflectionHelpers.callInstanceMethod(
                service, "onKeyEvent", ReflectionHelpers.ClassParameter.from(KeyEvent::class.java, event)
            )
        }
        assertFalse(volumeDown())

        var release = CountDownLatch(1)
        val runtime = runtimeWith(FakeTransport {
            release.await(5, TimeUnit.SECONDS)
            HttpResponse(200, """{"type":"wait","ms":50}""")
        })
        assertTrue(runtime.missionController.startMission("Wait"))
        assertTrue(volumeDown())
        assertTrue(volumeDown())
        release.countDown()
        runtime.missionController.awaitMissionEnd(5_000)
        assertEquals(MissionState.ABORTED, runtime.missionController.state)

        release = CountDownLatch(1)
        assertTrue(runtime.missionController.startMission("Wait again"))
        service.onStartCommand(Intent(MissionNotificationManager.ACTION_EMERGENCY_STOP), 0, 1)
        release.countDown()
        runtime.missionController.awaitMissionEnd(5_000)
        assertEquals(MissionState.ABORTED, runtime.missionController.state)
        assertTrue(runtime.consoleLines().any { it.contains("STOP from notification") })
    }
}
