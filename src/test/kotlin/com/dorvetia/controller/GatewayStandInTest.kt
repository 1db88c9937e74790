package com.dorvetia.controller

import com.dorvetia.controller.mission.MissionState
import com.dorvetia.controller.network.DefaultHttpTransport
import com.dorvetia.controller.service.ControllerForegroundService
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app over real HTTP against the stand-in in stubs/, started as the README starts it. */
@RunWith(RobolectricTestRunner::class)
class GatewayStandInTest {

    @Test
    fun polledMissionRunsToDoneAgainstTheStandIn() {
        val port = ServerSocket(0).use { it.localPort }
        val script = File.createTempFile("actions", ".jsonl").apply {
            writeText("""{"type":"click_node","text":"Wi-Fi"}""" + "\n")
            deleteOnExit()
        }
        val stub = ProcessBuilder(
            "python3", "stubs/gateway_stub.py", "--port", "$port", "--token", "secret",
            "--script", script.path, "--mission", "Open Wi-Fi"
        ).redirectErrorStream(true).start()
        val output = stub.inputStream.bufferedReader()
        try {
            assertTrue(output.readLine().contains("listening on http://127.0.0.1:$port"))
            connectService(screen(node("Wi-Fi", clickable = true)))
            val runtime = runtimeWith(DefaultHttpTransport())
            runtime.preferencesManager.gatewayUrl = "http://127.0.0.1:$port"
            Robolectric.buildService(ControllerForegroundService::class.java).create()
                .withIntent(android.content.Intent(ControllerForegroundService.ACTION_START_POLLING)).startCommand(0, 1)

            waitUntil(what = "mission done") { runtime.missionController.state == MissionState.COMPLETED }
            runtime.remotePollingManager.stopPolling()
            assertEquals(listOf("ok", "done"), runtime.missionController.stepLog.map { it.status })
            assertTrue(output.readLine().startsWith("GET /v1/poll?device_id="))
            val plan = output.readLine()
            assertTrue(plan.startsWith("POST /v1/plan ") && plan.contains("\"mission_id\":\"mission-1\""))
        } finally {
            stub.destroy()
        }
    }
}
