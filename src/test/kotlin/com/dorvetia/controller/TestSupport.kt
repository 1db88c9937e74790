package com.dorvetia.controller

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import com.dorvetia.controller.network.HttpResponse
import com.dorvetia.controller.network.HttpTransport
import com.dorvetia.controller.service.AutonomousAccessibilityService
import com.dorvetia.controller.service.ControllerSessionRuntime
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Records each request and answers it through [answer]. */
class FakeTransport(private val answer: (Request) -> HttpResponse) : HttpTransport {
    data class Request(val method: String, val url: String, val headers: Map<String, String>, val body: String?) {
        fun json() = JSONObject(body!!)
    }

    val requests = CopyOnWriteArrayList<Request>()

    override fun execute(
        method: String, url: String, headers: Map<String, String>, body: String?,
        connectTimeoutMs: Int, readTimeoutMs: Int
    ): HttpResponse {
        val request = Request(method, url, headers, body)
        requests.add(request)
        return answer(request)
    }

    companion object {
        /** A gateway that answers each plan request with the next action, then done. */
        fun script(vararg actions: String): FakeTransport {
            val queue = ArrayDeque(actions.toList())
            return FakeTransport {
                HttpResponse(200, synchronized(queue) { queue.removeFirstOrNull() } ?: """{"type":"done","message":"ok"}""")
            }
        }
    }
}

fun runtime(): ControllerSessionRuntime = ControllerSessionRuntime.getInstance(RuntimeEnvironment.getApplication())

/** The runtime with its gateway on this machine and [transport] under the planner client. */
fun runtimeWith(transport: HttpTransport, token: String = "secret"): ControllerSessionRuntime = runtime().apply {
    preferencesManager.gatewayUrl = "http://127.0.0.1:8765"
    preferencesManager.authToken = token
    plannerClient.transport = transport
}

fun node(
    text: String? = null,
    id: String? = null,
    desc: String? = null,
    pkg: String = "com.example.app",
    bounds: Rect = Rect(0, 0, 200, 100),
    clickable: Boolean = false,
    editable: Boolean = false,
    scrollable: Boolean = false,
    vararg children: AccessibilityNodeInfo
): AccessibilityNodeInfo = AccessibilityNodeInfo.obtain().apply {
    this.text = text
    viewIdResourceName = id
    contentDescription = desc
    packageName = pkg
    className = "android.widget.TextView"
    setBoundsInScreen(bounds)
    isClickable = clickable
    isEditable = editable
    isScrollable = scrollable
    isVisibleToUser = true
    children.forEach { shadowOf(this).addChild(it) }
}

fun screen(vararg children: AccessibilityNodeInfo, pkg: String = "com.example.app") =
    node(pkg = pkg, bounds = Rect(0, 0, 1080, 1920), children = children)

/** Starts the accessibility service as Android does and gives it [root] as the active window. */
fun connectService(root: AccessibilityNodeInfo?): AutonomousAccessibilityService {
    val service = Robolectric.setupService(AutonomousAccessibilityService::class.java)
    shadowOf(service).setRootInActiveWindow(root)
    ReflectionHelpers.callInstanceMethod<Any>(service, "onServiceConnected")
    return service
}

fun waitUntil(timeoutMs: Long = 10_000, what: String = "condition", test: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!test()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(10)
    }
}

/** Runs a mission to its end and returns the runtime. */
fun ControllerSessionRuntime.runMission(prompt: String = "Open settings", maxSteps: Int = 25): ControllerSessionRuntime {
    check(missionController.startMission(prompt, maxSteps)) { "mission refused" }
    missionController.awaitMissionEnd(20_000)
    return this
}
