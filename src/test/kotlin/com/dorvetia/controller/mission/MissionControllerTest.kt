package com.dorvetia.controller.mission

import android.view.accessibility.AccessibilityNodeInfo
import com.dorvetia.controller.FakeTransport
import com.dorvetia.controller.connectService
import com.dorvetia.controller.network.HttpResponse
import com.dorvetia.controller.node
import com.dorvetia.controller.runMission
import com.dorvetia.controller.runtime
import com.dorvetia.controller.runtimeWith
import com.dorvetia.controller.screen
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MissionControllerTest {

    private val click = """{"type":"click_node","text":"Wi-Fi"}"""

    @Test
    fun missionRunsThroughTheGatewayToCompleted() {
        val wifi = node("Wi-Fi", clickable = true)
        connectService(screen(wifi))
        val transport = FakeTransport.script(click, """{"action":{"type":"done","message":"Wi-Fi opened"}}""")
        val runtime = runtimeWith(transport).runMission("Open Wi-Fi settings")

        assertEquals(MissionState.COMPLETED, runtime.missionController.state)
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(wifi).performedActions)
        assertEquals(listOf("ok", "done"), runtime.missionController.stepLog.map { it.status })

        val first = transport.requests[0]
        assertEquals("POST", first.method)
        assertEquals("http://127.0.0.1:8765/v1/plan", first.url)
        assertEquals("Bearer secret", first.headers["Authorization"])
        val body = first.json()
        assertEquals("Open Wi-Fi settings", body.getString("prompt"))
        assertEquals(1, body.getInt("step"))
        assertEquals(25, body.getInt("max_steps"))
        assertEquals(runtime.preferencesManager.getDeviceId(), body.getString("device_id"))
        assertEquals("com.example.app", body.getJSONObject("screen").getString("package"))
        assertTrue(body.getJSONObject("screen").getString("text").contains("\"Wi-Fi\""))
        assertEquals(0, body.getJSONArray("history").length())
        val history = transport.requests[1].json().getJSONArray("history").getJSONObject(0)
        assertEquals("click_node", history.getJSONObject("action").getString("type"))
        assertEquals("ok", history.getString("status"))

        val console = runtime.consoleLines()
        assertTrue(console.any { it.contains("Step 1:") } && console.any { it.contains("Step 2:") })
        assertTrue(console.last().contains("Mission COMPLETED"))
        assertFalse(runtime.missionController.isMissionRunning)
    }

    @Test
    fun missionEndsFailedOnFailLoopMaxStepsAndHttpError() {
        connectService(screen(node("Wi-Fi", clickable = true)))
        val runtime = runtimeWith(FakeTransport.script("""{"type":"fail","reason":"No Wi-Fi here"}""")).runMission()
        assertEquals(MissionState.FAILED, runtime.missionController.state)
        assertTrue(runtime.consoleLines().last().contains("No Wi-Fi here"))

        runtime.plannerClient.transport = FakeTransport.script(click, click, click, click)
        runtime.runMission()
        assertEquals(MissionState.FAILED, runtime.missionController.state)
        assertEquals("loop", runtime.missionController.stepLog.last().status)
        assertEquals(3, runtime.missionController.stepLog.size)

        runtime.plannerClient.transport = FakeTransport.script(
            """{"type":"click_xy","x":1,"y":1}""", """{"type":"click_xy","x":2,"y":2}""", click
        )
        runtime.runMission(maxSteps = 2)
        assertEquals(MissionState.FAILED, runtime.missionController.state)
        assertEquals(2, runtime.missionController.stepLog.size)
        assertTrue(runtime.consoleLines().last().contains("Max steps (2)"))

        runtime.plannerClient.transport = FakeTransport { HttpResponse(500, "boom") }
        runtime.runMission()
        assertEquals(MissionState.FAILED, runtime.missionController.state)
        assertTrue(runtime.consoleLines().last().contains("HTTP 500"))

        runtime.plannerClient.transport = FakeTransport.script("""{"type":"teleport"}""")
        runtime.runMission()
        assertEquals(MissionState.FAILED, runtime.missionController.state)
        assertTrue(runtime.consoleLines().last().contains("Unknown action type"))
    }

    @Test
    fun failedActionIsLoggedAndTheMissionGoesOn() {
        connectService(screen(node("Wi-Fi", clickable = true)))
        val runtime = runtimeWith(FakeTransport.script("""{"type":"click_node","text":"Bluetooth"}""")).runMission()
        assertEquals(MissionState.COMPLETED, runtime.missionController.state)
        assertEquals(listOf("failed", "done"), runtime.missionController.stepLog.map { it.status })
    }

    @Test
    fun startIsRefusedWhenBlankUnconnectedOrBusy() {
        val runtime = runtimeWith(FakeTransport.script())
        assertFalse(runtime.missionController.startMission("Open settings"))
        assertTrue(runtime.consoleLines().last().contains("not connected"))

        connectService(screen(node("Wi-Fi")))
        assertFalse(runtime.missionController.startMission("   "))
        assertTrue(runtime.consoleLines().last().contains("prompt is empty"))

        val release = CountDownLatch(1)
        runtime.plannerClient.transport = FakeTransport {
            release.await(5, TimeUnit.SECONDS)
            HttpResponse(200, """{"type":"done"}""")
        }
        assertTrue(runtime.missionController.startMission("First"))
        assertFalse(runtime.missionController.startMission("Second"))
        release.countDown()
        runtime.missionController.awaitMissionEnd(5_000)
        assertEquals(MissionState.COMPLETED, runtime.missionController.state)
    }

    @Test
    fun emergencyStopAbortsBeforeTheNextAction() {
        val wifi = node("Wi-Fi", clickable = true)
        connectService(screen(wifi))
        val asked = CountDownLatch(1)
        val release = CountDownLatch(1)
        val runtime = runtimeWith(FakeTransport {
            asked.countDown()
            release.await(5, TimeUnit.SECONDS)
            HttpResponse(200, click)
        })
        assertTrue(runtime.missionController.startMission("Open Wi-Fi"))
        assertTrue(asked.await(5, TimeUnit.SECONDS))
        runtime.missionController.emergencyStop("user")
        release.countDown()
        runtime.missionController.awaitMissionEnd(5_000)

        assertEquals(MissionState.ABORTED, runtime.missionController.state)
        assertTrue(shadowOf(wifi).performedActions.isEmpty())
    }

    @Test
    fun missionWithNoActiveWindowSendsTheEmptyScreen() {
        connectService(null)
        val transport = FakeTransport.script()
        runtimeWith(transport).runMission()
        val screen = transport.requests[0].json().getJSONObject("screen")
        assertEquals("(Empty Screen: No active window root node)", screen.getString("text"))
    }

    @Test
    fun protectedAppIsWithheldAndCardsAndCodesAreMasked() {
        val service = connectService(screen(node("Balance 1200 USD", pkg = "com.bitwarden.mobile"), pkg = "com.bitwarden.mobile"))
        val transport = FakeTransport.script()
        val runtime = runtimeWith(transport).runMission()
        val withheld = transport.requests[0].json().getJSONObject("screen")
        assertTrue(withheld.getString("text").startsWith("[PRIVACY_REDACTED: com.bitwarden.mobile"))
        assertFalse(transport.requests[0].body!!.contains("Balance"))

        shadowOf(service).setRootInActiveWindow(
            screen(node("Pay with 4111 1111 1111 1111"), node("Your verification code is 482913"))
        )
        runtime.runMission()
        val sent = transport.requests[1].body!!
        assertTrue(sent.contains("[CARD_REDACTED]") && sent.contains("[OTP_REDACTED]"))
        assertFalse(sent.contains("4111") || sent.contains("482913"))

        runtime.preferencesManager.privacyDenylistCsv = "com.example.*"
        shadowOf(service).setRootInActiveWindow(screen(node("Secret", pkg = "com.example.notes"), pkg = "com.example.notes"))
        runtime.runMission()
        assertFalse(transport.requests[2].body!!.contains("Secret"))
    }
}
