/*
 * Keeps the app's pairing and planner settings in a private SharedPreferences file and exposes
 * them as typed properties. On construction it can seed the URL, token, model, mode and polling
 * flag from an optional JSON asset, but only while no URL or token is stored and the bootstrap
 * flag is unset. The bootstrap path and manual pairing both go through applyPairingConfig, which
 * checks the URL, refuses a URL change without a token when one is saved, and sets the bootstrap
 * flag on success. toPlannerConfig reads the properties back, fills blank values with defaults and
 * adds a per-install device id.
 */
package com.dorvetia.controller.ui

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import com.dorvetia.controller.network.DirectLlmProvider
import com.dorvetia.controller.network.PlannerConfig
import com.dorvetia.controller.network.PlannerMode
import java.io.FileNotFoundException
import java.util.UUID
import org.json.JSONObject

/**
 * Manager class for simple SharedPreferences access.
 */
class PreferencesManager(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Runs on every construction; after the first successful bootstrap it returns at the flag
     * check without touching assets.
     */
    init {
        applyBootstrapIfNeeded(context)
    }

    private fun applyBootstrapIfNeeded(context: Context) {
        if (prefs.getBoolean(KEY_BOOTSTRAP_APPLIED, false)) {
            return
        }
        // A stored URL or token, even without the flag, blocks bootstrap so the asset never
        // overwrites existing pairing.
        if (prefs.contains(KEY_GATEWAY_URL) || prefs.contains(KEY_AUTH_TOKEN)) {
            return
        }
        try {
            // A missing asset is silently ignored, while any other read or parse failure is logged
            // by exception class name only, so file contents never reach the log.
            val raw = context.assets.open(BOOTSTRAP_ASSET_NAME)
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
            applyBootstrapFromJson(raw)
        } catch (_: FileNotFoundException) {
            // Bootstrap asset is optional
        } catch (e: Exception) {
            Log.w("PreferencesManager", "Bootstrap asset ignored: ${e.javaClass.simpleName}")
        }
    }

    /** Applies pairing settings from bootstrap JSON once; returns whether they were saved. */
    internal fun applyBootstrapFromJson(rawJson: String): Boolean {
        // Repeats the guards of applyBootstrapIfNeeded because this method can also be called
        // directly.
        if (prefs.getBoolean(KEY_BOOTSTRAP_APPLIED, false)) {
            return false
        }
        if (prefs.contains(KEY_GATEWAY_URL) || prefs.contains(KEY_AUTH_TOKEN)) {
            return false
        }
        return try {
            val obj = JSONObject(rawJson)
            val url = obj.optString("gateway_url", "").trim()
            val token = obj.optString("auth_token", "").trim()
            // Both fields are required; this return exits the whole function with false, not just
            // the try block.
            if (url.isEmpty() || token.isEmpty()) {
                return false
            }
            val model = obj.optString("model_name", "").trim().takeIf { it.isNotEmpty() }
            // Matching ignores case, and any value other than DIRECT_LLM, including a typo,
            // becomes GATEWAY.
            val modeName = obj.optString("planner_mode", PlannerMode.GATEWAY.name).trim().uppercase()
            val mode = if (modeName == PlannerMode.DIRECT_LLM.name) {
                PlannerMode.DIRECT_LLM
            } else {
                PlannerMode.GATEWAY
            }
            // Prefers "autostart", falls back to "remote_polling", and defaults to true when
            // neither key is present.
            val autostart = obj.optBoolean("autostart", obj.optBoolean("remote_polling", true))
            val applied = applyPairingConfig(
                url = url,
                token = token,
                model = model,
                mode = mode,
                autostart = autostart,
            )
            if (applied) {
                prefs.edit().putBoolean(KEY_BOOTSTRAP_APPLIED, true).apply()
            }
            applied
        } catch (e: Exception) {
            Log.w("PreferencesManager", "Invalid bootstrap JSON: ${e.javaClass.simpleName}")
            false
        }
    }

    internal fun isValidPairingUrl(url: String, allowRemoteHttp: Boolean = false): Boolean {
        val uri = try {
            Uri.parse(url)
        } catch (_: Exception) {
            return false
        }
        val scheme = uri.scheme?.lowercase() ?: return false
        val host = uri.host?.lowercase() ?: return false
        if (host.isEmpty()) {
            return false
        }
        if (scheme == "https") {
            return true
        }
        if (scheme == "http") {
            if (allowRemoteHttp) {
                return true
            }
            // These http exceptions are checked against the lowercased host.
            return host == "10.0.2.2" || host == "127.0.0.1" || host == "localhost" ||
                host == "::1" || host == "[::1]" || host.endsWith(".local") ||
                isPrivateLanIpv4(host)
        }
        return false
    }

    private fun isPrivateLanIpv4(host: String): Boolean {
        val parts = host.split(".")
        if (parts.size != 4) {
            return false
        }
        // A non-numeric part returns false from isPrivateLanIpv4 itself, because map is inline and
        // the return is non-local.
        val bytes = parts.map { it.toIntOrNull() ?: return false }
        if (bytes.any { it !in 0..255 }) {
            return false
        }
        val a = bytes[0]
        val b = bytes[1]
        return a == 10 ||
            (a == 192 && b == 168) ||
            (a == 172 && b in 16..31) ||
            (a == 100 && b in 64..127) // CGNAT range
    }

    /**
     * Applies pairing config without logging plaintext token.
     * When [requireUrlAndToken] is true, both URL and token must be present and http:// is only
     * allowed for loopback / LAN / 10.0.2.2 / *.local; otherwise any http(s) URL may be saved.
     */
    fun applyPairingConfig(
        url: String?,
        token: String?,
        model: String? = null,
        mode: PlannerMode = PlannerMode.GATEWAY,
        autostart: Boolean? = null,
        requireUrlAndToken: Boolean = false,
    ): Boolean {
        val trimmedUrl = url?.trim().orEmpty()
        val trimmedToken = token?.trim().orEmpty()
        val trimmedModel = model?.trim().orEmpty()
        if (requireUrlAndToken && (trimmedUrl.isEmpty() || trimmedToken.isEmpty())) {
            return false
        }
        // Only strict mode restricts http to local hosts; the lenient default accepts http to any
        // host.
        if (trimmedUrl.isNotEmpty() && !isValidPairingUrl(trimmedUrl, allowRemoteHttp = !requireUrlAndToken)) {
            return false
        }
        val existingToken = prefs.getString(KEY_AUTH_TOKEN, DEFAULT_AUTH_TOKEN).orEmpty()
        val currentUrl = prefs.getString(KEY_GATEWAY_URL, DEFAULT_GATEWAY_URL).orEmpty()
        // Example: stored URL A with token "t", then a call with URL B and no token returns false,
        // so a saved token is never paired silently with a new host.
        if (trimmedUrl.isNotEmpty() && trimmedUrl != currentUrl && existingToken.isNotEmpty() && trimmedToken.isEmpty()) {
            return false
        }
        // mode and requireUrlAndToken don't count as content, so a call that passes only a mode
        // saves nothing.
        if (trimmedUrl.isEmpty() && trimmedToken.isEmpty() && trimmedModel.isEmpty() && autostart == null) {
            return false
        }
        // The mode is written on every accepted call, even one that only changes autostart, so it
        // falls back to GATEWAY unless the caller passes it.
        this.plannerMode = mode
        if (trimmedUrl.isNotEmpty()) {
            this.gatewayUrl = trimmedUrl
        }
        if (trimmedToken.isNotEmpty()) {
            this.authToken = trimmedToken
        }
        if (trimmedModel.isNotEmpty()) {
            this.modelName = trimmedModel
        }
        autostart?.let { this.remotePollingEnabled = it }
        // Any successful manual pairing also sets the flag, which keeps a later bootstrap from
        // running.
        prefs.edit().putBoolean(KEY_BOOTSTRAP_APPLIED, true).apply()
        return true
    }

    // Planner mode
    var plannerMode: PlannerMode
        get() {
            // An unknown stored name, for example after an enum constant is renamed, reads as the
            // default instead of throwing.
            val saved = prefs.getString(KEY_PLANNER_MODE, DEFAULT_PLANNER_MODE.name)
            return saved?.let {
                try {
                    PlannerMode.valueOf(it)
                } catch (_: IllegalArgumentException) {
                    DEFAULT_PLANNER_MODE
                }
            } ?: DEFAULT_PLANNER_MODE
        }
        set(value) = prefs.edit().putString(KEY_PLANNER_MODE, value.name).apply()

    // Gateway URL
    var gatewayUrl: String
        get() = prefs.getString(KEY_GATEWAY_URL, DEFAULT_GATEWAY_URL) ?: DEFAULT_GATEWAY_URL
        set(value) = prefs.edit().putString(KEY_GATEWAY_URL, value).apply()

    // Auth token
    var authToken: String
        get() = prefs.getString(KEY_AUTH_TOKEN, DEFAULT_AUTH_TOKEN) ?: DEFAULT_AUTH_TOKEN
        set(value) = prefs.edit().putString(KEY_AUTH_TOKEN, value).apply()

    // Model name
    var modelName: String
        get() = prefs.getString(KEY_MODEL_NAME, DEFAULT_MODEL_NAME) ?: DEFAULT_MODEL_NAME
        set(value) = prefs.edit().putString(KEY_MODEL_NAME, value).apply()

    /**
     * Setters use apply(), so the new value is visible to later reads at once while the disk write
     * happens in the background.
     */
    var remotePollingEnabled: Boolean
        get() = prefs.getBoolean(KEY_POLLING_ENABLED, DEFAULT_POLLING_ENABLED)
        set(value) = prefs.edit().putBoolean(KEY_POLLING_ENABLED, value).apply()

    /** Stable per-install id (`and_*`), created on first use. */
    fun getDeviceId(): String {
        // A stored blank id counts as missing and is replaced.
        val existing = prefs.getString(KEY_DEVICE_ID, null)?.trim().orEmpty()
        if (existing.isNotEmpty()) {
            return existing
        }
        // Takes the first 16 of the 32 hex digits of a random UUID, giving a 20-character id such
        // as "and_" plus 16 hex characters.
        val generated = "and_${UUID.randomUUID().toString().replace("-", "").take(16)}"
        prefs.edit().putString(KEY_DEVICE_ID, generated).apply()
        return generated
    }

    /** Comma-separated package names of the privacy denylist. */
    var privacyDenylistCsv: String
        get() = prefs.getString(KEY_PRIVACY_DENYLIST, DEFAULT_PRIVACY_DENYLIST) ?: DEFAULT_PRIVACY_DENYLIST
        set(value) = prefs.edit().putString(KEY_PRIVACY_DENYLIST, value).apply()

    /**
     * Clears all saved configuration from SharedPreferences.
     */
    fun clear() {
        // Also removes the device id and the bootstrap flag, so the next read creates a new id and
        // the next construction may apply the asset again.
        prefs.edit().clear().apply()
    }

    /**
     * Converts current saved state to a clean PlannerConfig object.
     */
    fun toPlannerConfig(): PlannerConfig {
        val savedUrl = gatewayUrl
        // The getter already substitutes the default when the key is absent, so this only matters
        // when a blank string was stored explicitly.
        val finalUrl = if (savedUrl.isBlank()) DEFAULT_GATEWAY_URL else savedUrl

        val savedModel = modelName
        val finalModel = if (savedModel.isBlank()) DEFAULT_MODEL_NAME else savedModel

        return PlannerConfig(
            mode = plannerMode,
            gatewayUrl = finalUrl,
            authToken = authToken,
            directLlmProvider = DirectLlmProvider.GEMINI,
            directApiKey = authToken, // Same token serves as the direct LLM API key
            directModelName = finalModel,
            deviceId = getDeviceId(),
        )
    }

    /**
     * Renaming any key constant orphans values already saved under the old key.
     */
    companion object {
        const val PREFS_NAME = "apc_preferences"
        const val KEY_PLANNER_MODE = "pref_planner_mode"
        const val KEY_GATEWAY_URL = "pref_gateway_url"
        const val KEY_AUTH_TOKEN = "pref_auth_token"
        const val KEY_MODEL_NAME = "pref_model_name"
        const val KEY_POLLING_ENABLED = "key_polling_enabled"
        const val KEY_DEVICE_ID = "pref_device_id"
        const val KEY_PRIVACY_DENYLIST = "pref_privacy_denylist"
        const val KEY_BOOTSTRAP_APPLIED = "pref_bootstrap_applied"
        /** Optional asset with initial pairing settings. */
        const val BOOTSTRAP_ASSET_NAME = "apc_bootstrap.json"

        val DEFAULT_PLANNER_MODE = PlannerMode.GATEWAY
        const val DEFAULT_GATEWAY_URL = "http://10.0.2.2:8765"
        const val DEFAULT_AUTH_TOKEN = ""
        const val DEFAULT_MODEL_NAME = "gemini-3.5-flash"
        const val DEFAULT_POLLING_ENABLED = false
        const val DEFAULT_PRIVACY_DENYLIST =
            "com.google.android.apps.authenticator2,com.azure.authenticator,com.authy.authy," +
                "com.bitwarden.mobile,com.agilebits.onepassword,com.lastpass.lpandroid," +
                "com.paypal.android.p2pmobile,com.revolut.revolut,com.wise.android"
    }
}
