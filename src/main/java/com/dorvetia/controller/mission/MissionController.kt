package com.dorvetia.controller.mission

import android.content.Context
import com.dorvetia.controller.network.PlannerAction
import com.dorvetia.controller.privacy.PrivacyFilter
import com.dorvetia.controller.service.ControllerForegroundService
import com.dorvetia.controller.service.ControllerSessionRuntime
import com.dorvetia.controller.tree.UiTreeSerializer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Runs one mission at a time on its own thread: read the screen, withhold or mask what is private,
 * ask the planner, act, until the planner says done or fail, a loop is seen, the steps run out or
 * the mission is stopped.
 */
class MissionController(
    private val context: Context,
    private val runtime: ControllerSessionRuntime
) {
    @Volatile
    var state: MissionState = MissionState.IDLE
        private set

    @Volatile
    var isMissionRunning: Boolean = false
        private set

    val stepLog: MutableList<StepLogEntry> = CopyOnWriteArrayList()

    private val loopDetector = LoopDetector()
    private val lock = Any()

    @Volatile
    private var abortReason: String? = null

    @Volatile
    private var missionThread: Thread? = null

    fun startMission(prompt: String, maxSteps: Int = 25, missionId: String? = null): Boolean {
        synchronized(lock) {
            when {
                isMissionRunning -> {
                    runtime.log("Mission refused: another mission is running")
                    return false
                }
                prompt.isBlank() -> {
                    runtime.log("Mission refused: the prompt is empty")
                    return false
                }
                runtime.accessibilityService == null -> {
                    runtime.log("Mission refused: the accessibility service is not connected")
                    return false
                }
            }
            isMissionRunning = true
            abortReason = null
            stepLog.clear()
            runtime.lastStepNumber = 0
            state = MissionState.RUNNING
            loopDetector.reset()
            missionThread = Thread({ runMission(prompt, maxSteps, missionId) }, "mission").apply { start() }
        }
        return true
    }

    /** Stops the running mission before its next action; does nothing when none runs. */
    fun emergencyStop(reason: String) {
        if (!isMissionRunning) return
        abortReason = reason
        runtime.log("Emergency stop: $reason")
        missionThread?.interrupt()
    }

    /** Waits until the running mission, if any, has ended. */
    fun awaitMissionEnd(timeoutMs: Long = 0) {
        missionThread?.join(timeoutMs)
    }

    private fun runMission(prompt: String, maxSteps: Int, missionId: String?) {
        runtime.log("Mission started: $prompt")
        runtime.notificationManager.showRunning(prompt)
        ControllerForegroundService.notifyMissionStarted(context)
        runtime.notifyStateChanged()

        var finalState = MissionState.FAILED
        var finalMessage = "Max steps ($maxSteps) reached"
        try {
            for (step in 1..maxSteps) {
                if (abortReason != null) break
                runtime.lastStepNumber = step
                runtime.notifyStateChanged()
                val outcome = runStep(prompt, step, maxSteps, missionId) ?: continue
                finalState = outcome.first
                finalMessage = outcome.second
                break
            }
        } catch (e: InterruptedException) {
            finalMessage = "Interrupted"
        } catch (e: Exception) {
            finalMessage = e.message ?: e.javaClass.simpleName
        }
        abortReason?.let {
            finalState = MissionState.ABORTED
            finalMessage = it
        }

        runtime.notificationManager.dismiss()
        synchronized(lock) {
            state = finalState
            isMissionRunning = false
        }
        runtime.log("Mission $finalState: $finalMessage")
        runtime.notifyStateChanged()
    }

    /** One step; returns the mission's end state and message, or null to go on. */
    private fun runStep(prompt: String, step: Int, maxSteps: Int, missionId: String?): Pair<MissionState, String>? {
        val started = System.currentTimeMillis()
        val service = runtime.accessibilityService
            ?: throw IllegalStateException("Accessibility service disconnected")
        val root = service.rootInActiveWindow
        val raw = UiTreeSerializer.serialize(root)
        val activePackage = PrivacyFilter.extractActivePackage(root, raw)
        val snapshot = if (activePackage != null &&
            PrivacyFilter.isProtectedPackage(activePackage, runtime.preferencesManager.privacyDenylistCsv)
        ) {
            PrivacyFilter.redactSnapshot(raw, activePackage)
        } else {
            PrivacyFilter.scrubSnapshotContent(raw).snapshot
        }

        val action = runtime.plannerClient.requestNextAction(
            runtime.preferencesManager.toPlannerConfig(), prompt, step, maxSteps, missionId,
            activePackage, snapshot, stepLog.toList()
        )
        if (abortReason != null) return null

        fun record(status: String, message: String) {
            stepLog.add(
                StepLogEntry(
                    step, started, snapshot.screenSignature, action, status, message,
                    System.currentTimeMillis() - started
                )
            )
            runtime.log("Step $step: ${action.toJson()} -> $status${if (message.isEmpty()) "" else " ($message)"}")
        }

        if (loopDetector.recordAndCheck(snapshot.screenSignature, action)) {
            record("loop", "Same action on the same screen ${loopDetector.threshold} times")
            return MissionState.FAILED to "Loop detected"
        }
        return when (action) {
            is PlannerAction.Done -> {
                record("done", action.summary)
                MissionState.COMPLETED to action.summary
            }
            is PlannerAction.Fail -> {
                record("fail", action.reason)
                MissionState.FAILED to action.reason
            }
            is PlannerAction.Wait -> {
                Thread.sleep(action.durationMs)
                record("ok", "waited ${action.durationMs} ms")
                null
            }
            else -> {
                val result = service.perform(action, snapshot)
                record(if (result.success) "ok" else "failed", result.message)
                null
            }
        }
    }
}
