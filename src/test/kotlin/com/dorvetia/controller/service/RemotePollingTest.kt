package com.dorvetia.controller.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.dorvetia.controller.FakeTransport
import com.dorvetia.controller.connectService
import com.dorvetia.controller.mission.MissionState
import com.dorvetia.controller.network.HttpResponse
import com.dorvetia.controller.node
import com.dorvetia.controller.runtimeWith
import com.dorvetia.controller.screen
import com.dorvetia.controller.ui.PollingStatus
import com.dorvetia.controller.waitUntil
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class RemotePollingTest {

    private val mission = """{"has_mission":true,"mission_id":"m-1","prompt":"Open Wi-Fi","max_steps":5}"""
    private val missions = CopyOnWriteArrayList(listOf(mission))
    private var planAnswer: () -> HttpResponse = { HttpResponse(200, """{"type":"done"}""") }
    private val transport = FakeTransport { request ->
        if (request.url.contains("/v1/poll")) {
            HttpResponse(200, missions.removeFirstOrNull() ?: """{"has_mission":false}""")
        } else {
            planAnswer()
        }
    }
    private val runtime = runtimeWith(transport)
    private val controller: ServiceController<ControllerForegroundService> =
        Robolectric.buildService(ControllerForegroundService::class.java).create()

    @After
    fun stopPolling() = runtime.remotePollingManager.stopPolling()

    private fun command(action: String?): ControllerForegroundService =
        controller.withIntent(if (action == null) null else Intent(action)).startCommand(0, 1).get()

    private fun statusNotification(service: ControllerForegroundService): Notification =
        shadowOf(service.getSystemService(NotificationManager::class.java))
            .getNotification(ControllerForegroundService.NOTIFICATION_ID) ?: shadowOf(service).lastForegroundNotification

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun startPollingRunsTheQueuedMissionAndReturnsToIdle() {
        connectService(screen(node("Wi-Fi", clickable = true)))
        val seen = CopyOnWriteArrayList<PollingStatus>()
        runtime.onUiRefresh = { seen.add(runtime.remotePollingManager.status.value) }

        val service = command(ControllerForegroundService.ACTION_START_POLLING)
        waitUntil(what = "mission and idle") {
            runtime.missionController.state == MissionState.COMPLETED &&
                runtime.remotePollingManager.status.value == PollingStatus.IDLE
        }

        assertTrue(runtime.preferencesManager.remotePollingEnabled)
        assertTrue(service.isForegroundPromoted)
        val poll = transport.requests.first()
        assertEquals("GET", poll.method)
        assertEquals("http://127.0.0.1:8765/v1/poll?device_id=" + runtime.preferencesManager.getDeviceId(), poll.url)
        val plan = transport.requests.first { it.url.endsWith("/v1/plan") }.json()
        assertEquals("m-1", plan.getString("mission_id"))
        assertEquals(5, plan.getInt("max_steps"))
        assertEquals(
            listOf(PollingStatus.POLLING, PollingStatus.EXECUTING, PollingStatus.IDLE),
            seen.distinct().filter { it != PollingStatus.OFF }.take(3)
        )
        val notification = statusNotification(service)
        assertEquals("Listening for remote missions", notification.text())
        assertEquals("Pause", notification.actions[0].title)
    }

    @Test
    fun failedPollShowsErrorAndKeepsPolling() {
        missions.clear()
        val failing = FakeTransport { HttpResponse(503, "") }
        runtime.plannerClient.transport = failing
        command(ControllerForegroundService.ACTION_START_POLLING)
        waitUntil(what = "error") { runtime.remotePollingManager.status.value == PollingStatus.ERROR }
        assertTrue(runtime.remotePollingManager.isPollingActive)
        assertTrue(runtime.consoleLines().any { it.contains("Poll failed: HTTP 503") })
    }

    @Test
    fun pauseStopsPollingAndOffersResume() {
        missions.clear()
        command(ControllerForegroundService.ACTION_START_POLLING)
        val service = command(ControllerForegroundService.ACTION_PAUSE_POLLING)
        assertFalse(runtime.remotePollingManager.isPollingActive)
        assertEquals(PollingStatus.OFF, runtime.remotePollingManager.status.value)
        assertFalse(runtime.preferencesManager.remotePollingEnabled)
        val notification = statusNotification(service)
        assertEquals("Remote polling paused", notification.text())
        assertEquals("Resume", notification.actions[0].title)
    }

    @Test
    fun stickyRestartResumesOnlyWhenPollingWasLeftOn() {
        missions.clear()
        command(null)
        assertFalse(runtime.remotePollingManager.isPollingActive)
        runtime.preferencesManager.remotePollingEnabled = true
        command(null)
        assertTrue(runtime.remotePollingManager.isPollingActive)
    }

    @Test
    fun stopAllEndsPollingAndTheRunningMission() {
        connectService(screen(node("Wi-Fi", clickable = true)))
        val asked = CountDownLatch(1)
        val release = CountDownLatch(1)
        planAnswer = {
            asked.countDown()
            release.await(5, TimeUnit.SECONDS)
            HttpResponse(200, """{"type":"click_node","text":"Wi-Fi"}""")
        }
        command(ControllerForegroundService.ACTION_START_POLLING)
        assertTrue(asked.await(5, TimeUnit.SECONDS))
        assertEquals(PollingStatus.EXECUTING, runtime.remotePollingManager.status.value)

        val service = command(ControllerForegroundService.ACTION_STOP_ALL)
        release.countDown()
        runtime.missionController.awaitMissionEnd(5_000)

        assertEquals(MissionState.ABORTED, runtime.missionController.state)
        assertFalse(runtime.remotePollingManager.isPollingActive)
        assertEquals(PollingStatus.OFF, runtime.remotePollingManager.status.value)
        assertFalse(runtime.preferencesManager.remotePollingEnabled)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
