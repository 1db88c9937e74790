package com.dorvetia.controller.service

import android.content.Context
import com.dorvetia.controller.apps.InstalledAppDirectory
import com.dorvetia.controller.mission.MissionController
import com.dorvetia.controller.network.DefaultHttpTransport
import com.dorvetia.controller.network.PlannerClient
import com.dorvetia.controller.notification.MissionNotificationManager
import com.dorvetia.controller.ui.PreferencesManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One per process: the parts that the activity, the accessibility service and the foreground
 * service share, built once by whichever of them starts first.
 */
class ControllerSessionRuntime private constructor(val context: Context) {
    val preferencesManager = PreferencesManager(context)
    val installedAppDirectory = InstalledAppDirectory(context)
    val plannerClient = PlannerClient(DefaultHttpTransport(), installedAppDirectory)
    val notificationManager = MissionNotificationManager(context)
    val missionController = MissionController(context, this)
    val remotePollingManager = RemotePollingManager(this)

    /** The connected accessibility service, or null while none is bound. */
    @Volatile
    var accessibilityService: AutonomousAccessibilityService? = null

    @Volatile
    var lastStepNumber: Int = 0

    private val console = mutableListOf<String>()

    @Volatile
    private var onServiceStateSync: (() -> Unit)? = null

    /** The main screen's refresh, called after every state change and console line. */
    @Volatile
    var onUiRefresh: (() -> Unit)? = null

    fun setOnServiceStateSync(callback: (() -> Unit)?) {
        onServiceStateSync = callback
    }

    /** Called after each change of mission step, mission state or polling status. */
    fun notifyStateChanged() {
        onServiceStateSync?.invoke()
        onUiRefresh?.invoke()
    }

    fun log(line: String) {
        val time = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        synchronized(console) {
            console.add("$time $line")
            if (console.size > MAX_CONSOLE_LINES) console.removeAt(0)
        }
        onUiRefresh?.invoke()
    }

    fun consoleLines(): List<String> = synchronized(console) { console.toList() }

    fun clearConsole() {
        synchronized(console) { console.clear() }
        onUiRefresh?.invoke()
    }

    companion object {
        private const val MAX_CONSOLE_LINES = 300

        @Volatile
        private var instance: ControllerSessionRuntime? = null

        fun getInstance(context: Context): ControllerSessionRuntime {
            val app = context.applicationContext
            synchronized(this) {
                // A process has one application; a new one (as each Robolectric test brings) gets
                // its own runtime.
                val current = instance
                if (current != null && current.context === app) return current
                return ControllerSessionRuntime(app).also { instance = it }
            }
        }
    }
}
