package com.dorvetia.controller.ui

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.dorvetia.controller.FakeTransport
import com.dorvetia.controller.R
import com.dorvetia.controller.connectService
import com.dorvetia.controller.mission.MissionState
import com.dorvetia.controller.node
import com.dorvetia.controller.runtimeWith
import com.dorvetia.controller.screen
import com.dorvetia.controller.service.ControllerForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val transport = FakeTransport.script()
    private val runtime = runtimeWith(transport)

    private fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.type(id: Int, value: String) = findViewById<EditText>(id).setText(value)
    private fun MainActivity.tap(id: Int) = findViewById<Button>(id).performClick()

    @Test
    fun runFromTheScreenStartsTheMissionWithTheSavedSettings() {
        connectService(screen(node("Wi-Fi", clickable = true)))
        val activity = launch().get()
        assertEquals(runtime.preferencesManager.getDeviceId(), activity.text(R.id.tv_device_id))
        assertEquals("http://127.0.0.1:8765", activity.text(R.id.et_gateway_url))
        assertEquals(activity.getString(R.string.status_connected), activity.text(R.id.tv_status))
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])

        activity.type(R.id.et_model_name, "gemini-test")
        activity.type(R.id.et_privacy_denylist, "com.example.notes")
        activity.type(R.id.et_prompt_input, "Open Wi-Fi")
        activity.tap(R.id.btn_run)
        runtime.missionController.awaitMissionEnd(10_000)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(MissionState.COMPLETED, runtime.missionController.state)
        assertEquals("gemini-test", runtime.preferencesManager.modelName)
        assertEquals("com.example.notes", runtime.preferencesManager.privacyDenylistCsv)
        assertEquals("gemini-test", transport.requests.single().json().getString("model"))
        assertTrue(activity.text(R.id.tv_console_log).lines().last().contains("Mission COMPLETED"))

        activity.tap(R.id.btn_clear_log)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", activity.text(R.id.tv_console_log))
    }

    @Test
    fun refusedPairingAndBlankPromptKeepEverythingStartNothingAndSayWhy() {
        connectService(screen(node("Wi-Fi", clickable = true)))
        val activity = launch().get()
        activity.type(R.id.et_prompt_input, "   ")
        activity.tap(R.id.btn_run)
        assertTrue(runtime.consoleLines().last().contains("Enter a prompt"))

        activity.type(R.id.et_prompt_input, "Open Wi-Fi")
        activity.type(R.id.et_auth_token, "")
        activity.type(R.id.et_model_name, "other-model")
        activity.tap(R.id.btn_run)
        activity.type(R.id.et_auth_token, "secret")
        activity.type(R.id.et_gateway_url, "http://example.com:8765")
        activity.tap(R.id.btn_run)
        val pollingSwitch = activity.findViewById<Switch>(R.id.switch_remote_polling)
        pollingSwitch.performClick()

        assertEquals(3, runtime.consoleLines().count { it.contains("Settings not saved") })
        assertEquals(MissionState.IDLE, runtime.missionController.state)
        assertTrue(transport.requests.isEmpty())
        assertFalse(pollingSwitch.isChecked)
        val started = generateSequence { shadowOf(activity).nextStartedService }.map { it.action }.toList()
        assertFalse(ControllerForegroundService.ACTION_START_POLLING in started)
        assertEquals("secret", runtime.preferencesManager.authToken)
        assertEquals("http://127.0.0.1:8765", runtime.preferencesManager.gatewayUrl)
        assertEquals(PreferencesManager.DEFAULT_MODEL_NAME, runtime.preferencesManager.modelName)
    }

    @Test
    fun pollingSwitchDispatchesTheServiceActionsAndShowsTheStatus() {
        val activity = launch().get()
        val pollingSwitch = activity.findViewById<Switch>(R.id.switch_remote_polling)
        assertFalse(pollingSwitch.isChecked)
        assertEquals(activity.getString(R.string.polling_status_off), activity.text(R.id.tv_polling_status))

        pollingSwitch.performClick()
        assertEquals(ControllerForegroundService.ACTION_START_POLLING, shadowOf(activity).nextStartedService.action)
        pollingSwitch.performClick()
        assertEquals(ControllerForegroundService.ACTION_PAUSE_POLLING, shadowOf(activity).nextStartedService.action)

        runtime.preferencesManager.remotePollingEnabled = true
        assertTrue(launch().get().findViewById<Switch>(R.id.switch_remote_polling).isChecked)
    }

    @Test
    fun readinessRowsFollowTheSystemOnResume() {
        val controller = launch()
        val activity = controller.get()
        assertTrue(activity.text(R.id.tv_readiness_accessibility).endsWith("no"))
        assertTrue(activity.text(R.id.tv_readiness_battery).endsWith("no"))

        Settings.Secure.putString(
            activity.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.dorvetia.controller/.service.AutonomousAccessibilityService"
        )
        shadowOf(activity.getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations(activity.packageName, true)
        shadowOf(activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        controller.pause().resume()

        assertTrue(activity.text(R.id.tv_readiness_accessibility).endsWith("yes"))
        assertTrue(activity.text(R.id.tv_readiness_battery).endsWith("yes"))
        assertTrue(activity.text(R.id.tv_readiness_notifications).endsWith("no"))

        activity.tap(R.id.btn_open_accessibility_settings)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        activity.tap(R.id.btn_open_battery_settings)
        val battery = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:com.dorvetia.controller", battery.dataString)
    }
}
