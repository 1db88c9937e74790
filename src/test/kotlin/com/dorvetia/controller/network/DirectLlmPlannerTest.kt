package com.dorvetia.controller.network

import com.dorvetia.controller.FakeTransport
import com.dorvetia.controller.connectService
import com.dorvetia.controller.mission.MissionState
import com.dorvetia.controller.node
import com.dorvetia.controller.runMission
import com.dorvetia.controller.runtimeWith
import com.dorvetia.controller.screen
import com.dorvetia.controller.tree.UiTreeSerializer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DirectLlmPlannerTest {

    private fun gemini(text: String) = HttpResponse(
        200, JSONObject().put(
            "candidates", JSONArray().put(
                JSONObject().put("content", JSONObject().put("parts", JSONArray().put(JSONObject().put("text", text))))
            )
        ).toString()
    )

    private fun openAi(text: String) = HttpResponse(
        200, JSONObject().put(
            "choices", JSONArray().put(JSONObject().put("message", JSONObject().put("content", text)))
        ).toString()
    )

    @Test
    fun geminiMissionStepUsesTheKeyModelAndReplyShape() {
        connectService(screen(node("Wi-Fi", clickable = true)))
        val replies = ArrayDeque(listOf("""{"type":"click_node","text":"Wi-Fi"}""", """{"type":"done","message":"ok"}"""))
        val transport = FakeTransport { gemini(replies.removeFirst()) }
        val runtime = runtimeWith(transport, token = "gemini-key")
        runtime.preferencesManager.plannerMode = PlannerMode.DIRECT_LLM
        runtime.preferencesManager.modelName = "gemini-test"
        runtime.runMission("Open Wi-Fi")

        assertEquals(MissionState.COMPLETED, runtime.missionController.state)
        val request = transport.requests[0]
        assertEquals("https://generativelanguage.googleapis.com/v1beta/models/gemini-test:generateContent", request.url)
        assertEquals("gemini-key", request.headers["x-goog-api-key"])
        val body = request.json()
        assertTrue(body.getJSONObject("systemInstruction").toString().contains("click_node"))
        val user = body.getJSONArray("contents").getJSONObject(0).getJSONArray("parts").getJSONObject(0).getString("text")
        assertTrue(user.contains("Open Wi-Fi") && user.contains("Step 1 of 25") && user.contains("\"Wi-Fi\""))
        assertEquals("application/json", body.getJSONObject("generationConfig").getString("responseMimeType"))
        assertTrue(transport.requests[1].json().toString().contains("click_node"))

        runtime.plannerClient.transport = FakeTransport { gemini("I would rather not.") }
        runtime.runMission("Open Wi-Fi")
        assertEquals(MissionState.FAILED, runtime.missionController.state)
        assertTrue(runtime.consoleLines().last().contains("holds no JSON object"))
    }

    @Test
    fun openAiStepUsesItsEndpointAndAcceptsAFencedReply() {
        val runtime = runtimeWith(FakeTransport.script())
        val transport = FakeTransport { openAi("Sure:\n```json\n{\"type\":\"scroll\",\"direction\":\"up\"}\n```") }
        val client = PlannerClient(transport, runtime.installedAppDirectory)
        val config = PlannerConfig(
            mode = PlannerMode.DIRECT_LLM, directLlmProvider = DirectLlmProvider.OPENAI,
            directApiUrl = "http://127.0.0.1:8765/v1/", directApiKey = "sk-test", directModelName = "gpt-test"
        )
        val snapshot = UiTreeSerializer.serialize(screen(node("List")))

        val action = client.requestNextAction(config, "Scroll up", 2, 9, null, "com.example.app", snapshot, emptyList())
        assertEquals(PlannerAction.Scroll("up"), action)
        val request = transport.requests.single()
        assertEquals("http://127.0.0.1:8765/v1/chat/completions", request.url)
        assertEquals("Bearer sk-test", request.headers["Authorization"])
        val body = request.json()
        assertEquals("gpt-test", body.getString("model"))
        assertEquals("json_object", body.getJSONObject("response_format").getString("type"))
        val messages = body.getJSONArray("messages")
        assertEquals("system", messages.getJSONObject(0).getString("role"))
        assertTrue(messages.getJSONObject(1).getString("content").contains("Step 2 of 9"))

        val refused = PlannerClient(FakeTransport { openAi("""{"type":"dance"}""") }, runtime.installedAppDirectory)
        val error = assertThrows(ActionValidationException::class.java) {
            refused.requestNextAction(config, "Dance", 1, 9, null, null, snapshot, emptyList())
        }
        assertTrue(error.message!!.contains("Unknown action type"))
    }
}
