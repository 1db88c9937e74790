package com.dorvetia.controller.service

import com.dorvetia.controller.ui.PollingStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Asks the gateway for remote missions at a fixed interval on its own thread and runs each one
 * it gets, waiting for it to end before the next poll.
 */
class RemotePollingManager(
    private val runtime: ControllerSessionRuntime,
    private val intervalMs: Long = DEFAULT_INTERVAL_MS
) {
    private val statusFlow = MutableStateFlow(PollingStatus.OFF)
    val status: StateFlow<PollingStatus> = statusFlow

    @Volatile
    var isPollingActive: Boolean = false
        private set

    private var thread: Thread? = null

    @Synchronized
    fun startPolling() {
        if (isPollingActive) return
        isPollingActive = true
        runtime.log("Remote polling started")
        thread = Thread(::pollLoop, "remote-polling").apply {
            isDaemon = true
            start()
        }
    }

    fun stopPolling() {
        synchronized(this) {
            if (!isPollingActive) return
            isPollingActive = false
            thread?.interrupt()
            thread = null
            statusFlow.value = PollingStatus.OFF
        }
        runtime.log("Remote polling stopped")
        runtime.notifyStateChanged()
    }

    private fun pollLoop() {
        while (isPollingActive) {
            try {
                setStatus(PollingStatus.POLLING)
                val result = runtime.plannerClient.poll(runtime.preferencesManager.toPlannerConfig())
                val prompt = result.prompt
                if (result.hasMission && prompt != null) {
                    setStatus(PollingStatus.EXECUTING)
                    runtime.log("Remote mission ${result.missionId ?: ""} received")
                    if (runtime.missionController.startMission(prompt, result.maxSteps, result.missionId)) {
                        runtime.missionController.awaitMissionEnd()
                    }
                }
                setStatus(PollingStatus.IDLE)
            } catch (e: InterruptedException) {
                return
            } catch (e: Exception) {
                runtime.log("Poll failed: ${e.message ?: e.javaClass.simpleName}")
                setStatus(PollingStatus.ERROR)
            }
            try {
                Thread.sleep(intervalMs)
            } catch (e: InterruptedException) {
                return
            }
        }
    }

    /** A status from a loop that has been stopped is dropped, so OFF stays. */
    private fun setStatus(value: PollingStatus) {
        synchronized(this) {
            if (!isPollingActive || thread !== Thread.currentThread()) return
            statusFlow.value = value
        }
        runtime.notifyStateChanged()
    }

    companion object {
        const val DEFAULT_INTERVAL_MS = 5_000L
    }
}
