package com.dorvetia.controller.ui

import android.content.Context
import com.dorvetia.controller.network.PlannerMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferencesManagerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val bootstrap = """{"gateway_url":"http://127.0.0.1:9911","auth_token":"boot-token",
        "model_name":"gemini-boot","planner_mode":"direct_llm","autostart":false}"""

    @Test
    fun bootstrapIsAppliedOnceOnlyWithATokenAndNeverAfterAManualPairing() {
        val prefs = PreferencesManager(app)
        assertFalse(prefs.applyBootstrapFromJson("""{"gateway_url":"http://127.0.0.1:9911"}"""))
        assertEquals(PreferencesManager.DEFAULT_GATEWAY_URL, prefs.gatewayUrl)

        assertTrue(prefs.applyBootstrapFromJson(bootstrap))
        assertEquals("http://127.0.0.1:9911", prefs.gatewayUrl)
        assertEquals("boot-token", prefs.authToken)
        assertEquals("gemini-boot", prefs.modelName)
        assertEquals(PlannerMode.DIRECT_LLM, prefs.plannerMode)
        assertFalse(prefs.remotePollingEnabled)
        assertFalse(prefs.applyBootstrapFromJson(bootstrap.replace("boot-token", "other-token")))
        assertEquals("boot-token", prefs.authToken)

        app.getSharedPreferences(PreferencesManager.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit()
        val paired = PreferencesManager(app)
        assertTrue(paired.applyPairingConfig("http://127.0.0.1:8765", "manual", requireUrlAndToken = true))
        assertFalse(paired.applyBootstrapFromJson(bootstrap))
        assertEquals("manual", paired.authToken)
    }
}
