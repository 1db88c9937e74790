/*
 * Indexes the launcher activities the package manager reports and maps free-text app names to
 * package names. The index is built on construction, and resolvePackage rebuilds it once when a
 * lookup misses, so recently installed apps can still be found. findMatch tries rules from strict
 * to loose: package or label equality, then punctuation-free label equality, then the Telegram and
 * camera alias lists, then prefix and substring checks.
 */
package com.dorvetia.controller.apps

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

class InstalledAppDirectory(private val context: Context) {

    companion object {
        private const val TAG = "InstalledAppDirectory"
        /**
         * Compared after normalize, so "TG" or "t-g" also select the Telegram branch.
         */
        private val TELEGRAM_ALIASES = setOf(
            "telegram", "телеграм", "телеграмм", "телега", "tg", "тг",
        )
        /**
         * Checked in list order, so the earliest installed package in this list wins.
         */
        private val TELEGRAM_PACKAGES = listOf(
            "org.telegram.messenger",
            "org.telegram.messenger.web",
            "org.telegram.plus",
            "tw.nekomimi.nekogram",
            "org.thunderdog.challegram",
        )

        private val CAMERA_ALIASES = setOf(
            "camera", "камера", "фотокамера", "фотоаппарат",
        )
        private val CAMERA_PACKAGES = listOf(
            "com.android.camera2",
            "com.android.camera",
            "com.google.android.GoogleCamera",
            "com.sec.android.app.camera",
            "com.miui.camera",
            "com.oplus.camera",
            "com.oneplus.camera",
            "com.huawei.camera",
            "com.sonyericsson.android.camera",
            "com.motorola.camera3",
            "net.sourceforge.opencamera",
        )

        /**
         * Returned when a camera alias matched no installed entry even after a rebuild.
         */
        const val CAMERA_SENTINEL = "camera"
    }

    /**
     * Snapshot iterators let lookups run while refresh rewrites the list without
     * ConcurrentModificationException.
     */
    private val entries = CopyOnWriteArrayList<AppEntry>()

    init { refresh() }

    fun refresh() {
        // Cleared first, so a failed query leaves an empty index rather than stale entries.
        entries.clear()
        try {
            val pm = context.packageManager
            val intent = Intent(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
            // API 33 added the ResolveInfoFlags overload, and older releases need the int-flag
            // form.
            val resolved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0L))
            } else {
                @Suppress("DEPRECATION")
                pm.queryIntentActivities(intent, 0)
            }
            entries.addAll(resolved.mapNotNull { ri ->
                try {
                    // Entries without activity info are skipped, and a failure on one label drops
                    // only that app.
                    val pkg = ri.activityInfo?.packageName ?: return@mapNotNull null
                    val label = ri.loadLabel(pm)?.toString()?.trim() ?: pkg
                    AppEntry(label, pkg, ri.activityInfo?.name ?: "")
                } catch (e: Exception) {
                    Log.w(TAG, "Error loading app entry", e); null
                }
            })
            Log.i(TAG, "Indexed ${entries.size} installed launcher applications")
        } catch (e: Exception) {
            Log.w(TAG, "Failed querying package manager for launcher activities", e)
        }
    }

    fun getAllApps(): List<AppEntry> = entries.toList()

    fun getAppsSummary(): List<Map<String, String>> = entries.map {
        mapOf("name" to it.appName, "package" to it.packageName)
    }

    fun resolvePackage(query: String): String? {
        val q = query.trim()
        if (q.isEmpty()) return null

        findMatch(q)?.let { return it }
        // A miss may mean the app arrived after the last index, so rebuild and retry once.
        refresh()
        findMatch(q)?.let { return it }

        val normalized = normalize(q)
        if (normalized in CAMERA_ALIASES) return CAMERA_SENTINEL

        return null
    }

    // Tries exact matches first, then known aliases, then looser prefix/substring matches.
    private fun findMatch(q: String): String? {
        // Package equality ignores case and outranks every label rule.
        entries.firstOrNull { it.packageName.equals(q, true) }?.let { return it.packageName }
        entries.firstOrNull { it.appName.equals(q, true) }?.let { return it.packageName }

        val normalized = normalize(q)
        // An all-punctuation query normalizes to empty, which would otherwise equal any
        // all-punctuation label.
        if (normalized.isNotEmpty()) {
            entries.firstOrNull { normalize(it.appName) == normalized }?.let { return it.packageName }
        }

        if (normalized in TELEGRAM_ALIASES) {
            for (pkg in TELEGRAM_PACKAGES) {
                entries.firstOrNull { it.packageName.equals(pkg, true) }?.let { return it.packageName }
            }
            entries.firstOrNull { e ->
                val n = normalize(e.appName)
                n.contains("telegram") || n.contains("телеграм") ||
                        e.packageName.contains("telegram", true)
            }?.let { return it.packageName }
        }

        if (normalized in CAMERA_ALIASES) {
            for (pkg in CAMERA_PACKAGES) {
                entries.firstOrNull { it.packageName.equals(pkg, true) }?.let { return it.packageName }
            }
            entries.firstOrNull { e ->
                val n = normalize(e.appName)
                n.contains("camera") || n.contains("камера") ||
                        e.packageName.contains("camera", true)
            }?.let { return it.packageName }
        }

        // Loose checks use the raw trimmed query, so "cam" hits a label starting with Cam before
        // one that merely contains it.
        entries.firstOrNull { it.appName.startsWith(q, true) }?.let { return it.packageName }
        entries.firstOrNull { it.appName.contains(q, true) }?.let { return it.packageName }
        // Package substring comes last, so it matters only when no label contains the query.
        entries.firstOrNull { it.packageName.contains(q, true) }?.let { return it.packageName }

        return null
    }

    /**
     * Lowercases and keeps only letters and digits, so "Open Camera!" becomes "opencamera".
     */
    private fun normalize(str: String) = str.lowercase().replace(Regex("[^\\p{L}\\p{N}]"), "")
}
