package com.dorvetia.controller.ui

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import com.dorvetia.controller.R
import com.dorvetia.controller.network.PlannerMode
import com.dorvetia.controller.service.AutonomousAccessibilityService
import com.dorvetia.controller.service.ControllerForegroundService
import com.dorvetia.controller.service.ControllerSessionRuntime

/** Settings, a local mission's Run and Stop, the remote-polling switch, readiness and the console. */
class MainActivity : Activity() {

    private lateinit var runtime: ControllerSessionRuntime
    private lateinit var prefs: PreferencesManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        runtime = ControllerSessionRuntime.getInstance(this)
        prefs = runtime.preferencesManager

        val direct = prefs.plannerMode == PlannerMode.DIRECT_LLM
        findViewById<RadioButton>(R.id.rb_mode_gateway).isChecked = !direct
        findViewById<RadioButton>(R.id.rb_mode_direct_llm).isChecked = direct
        findViewById<EditText>(R.id.et_gateway_url).setText(prefs.gatewayUrl)
        findViewById<EditText>(R.id.et_model_name).setText(prefs.modelName)
        findViewById<EditText>(R.id.et_auth_token).setText(prefs.authToken)
        findViewById<EditText>(R.id.et_privacy_denylist).setText(prefs.privacyDenylistCsv)
        findViewById<TextView>(R.id.tv_device_id).text = prefs.getDeviceId()

        findViewById<Button>(R.id.btn_run).setOnClickListener { runMission() }
        findViewById<Button>(R.id.btn_stop).setOnClickListener {
            runtime.missionController.emergencyStop("Stopped from the app")
        }
        findViewById<Button>(R.id.btn_clear_log).setOnClickListener { runtime.clearConsole() }
        findViewById<Button>(R.id.btn_open_accessibility_settings).setOnClickListener {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
        findViewById<Button>(R.id.btn_open_battery_settings).setOnClickListener {
            startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))
            )
        }
        val pollingSwitch = findViewById<Switch>(R.id.switch_remote_polling)
        pollingSwitch.isChecked = prefs.remotePollingEnabled
        pollingSwitch.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                if (!saveSettings()) {
                    pollingSwitch.isChecked = false
                    return@setOnCheckedChangeListener
                }
                ControllerForegroundService.startPolling(this)
            } else {
                ControllerForegroundService.pausePolling(this)
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
        }
        runtime.onUiRefresh = { runOnUiThread { render() } }
    }

    override fun onResume() {
        super.onResume()
        render()
        renderReadiness()
    }

    override fun onDestroy() {
        runtime.onUiRefresh = null
        super.onDestroy()
    }

    private fun runMission() {
        val prompt = findViewById<EditText>(R.id.et_prompt_input).text.toString().trim()
        if (prompt.isEmpty()) {
            runtime.log("Enter a prompt before Run")
            return
        }
        if (!saveSettings()) {
            return
        }
        runtime.missionController.startMission(prompt)
    }

    /** Saves the form through the manual-pairing path; a refused pairing keeps every saved value. */
    private fun saveSettings(): Boolean {
        val mode = if (findViewById<RadioButton>(R.id.rb_mode_direct_llm).isChecked) {
            PlannerMode.DIRECT_LLM
        } else {
            PlannerMode.GATEWAY
        }
        val saved = prefs.applyPairingConfig(
            url = findViewById<EditText>(R.id.et_gateway_url).text.toString(),
            token = findViewById<EditText>(R.id.et_auth_token).text.toString(),
            model = findViewById<EditText>(R.id.et_model_name).text.toString(),
            mode = mode,
            requireUrlAndToken = true,
        )
        if (!saved) {
            runtime.log(
                "Settings not saved: a gateway URL and an auth token are required, " +
                    "and plain http only to a local or private host"
            )
            return false
        }
        prefs.privacyDenylistCsv = findViewById<EditText>(R.id.et_privacy_denylist).text.toString().trim()
        return true
    }

    private fun render() {
        val connected = runtime.accessibilityService != null
        val statusColor = getColor(if (connected) R.color.status_connected else R.color.status_disconnected)
        findViewById<TextView>(R.id.tv_status).apply {
            setText(if (connected) R.string.status_connected else R.string.status_disconnected)
            setTextColor(statusColor)
        }
        findViewById<View>(R.id.status_indicator).background.mutate().setTint(statusColor)

        findViewById<TextView>(R.id.tv_polling_status).setText(
            when (runtime.remotePollingManager.status.value) {
                PollingStatus.OFF -> R.string.polling_status_off
                PollingStatus.IDLE -> R.string.polling_status_idle
                PollingStatus.POLLING -> R.string.polling_status_polling
                PollingStatus.EXECUTING -> R.string.polling_status_executing
                PollingStatus.ERROR -> R.string.polling_status_error
            }
        )

        val running = runtime.missionController.isMissionRunning
        findViewById<Button>(R.id.btn_run).isEnabled = !running
        findViewById<Button>(R.id.btn_stop).isEnabled = running

        findViewById<TextView>(R.id.tv_console_log).text = runtime.consoleLines().joinToString("\n")
        val console = findViewById<ScrollView>(R.id.scroll_console)
        console.post { console.fullScroll(View.FOCUS_DOWN) }
    }

    /** The system settings change only while the user is away, so they are read on resume alone. */
    private fun renderReadiness() {
        val enabledServices = Settings.Secure.getString(
            contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ).orEmpty()
        val component = ComponentName(this, AutonomousAccessibilityService::class.java)
        val accessibilityOn = enabledServices.split(':').any {
            ComponentName.unflattenFromString(it) == component
        }
        val batteryIgnored = getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)
        val notificationsOn = getSystemService(NotificationManager::class.java).areNotificationsEnabled()
        findViewById<TextView>(R.id.tv_readiness_accessibility).text =
            "Accessibility service enabled: ${yesNo(accessibilityOn)}"
        findViewById<TextView>(R.id.tv_readiness_battery).text =
            "Battery optimisation ignored: ${yesNo(batteryIgnored)}"
        findViewById<TextView>(R.id.tv_readiness_notifications).text =
            "Notifications allowed: ${yesNo(notificationsOn)}"
    }

    private fun yesNo(value: Boolean) = if (value) "yes" else "no"

    companion object {
        private const val REQUEST_NOTIFICATIONS = 42
    }
}
