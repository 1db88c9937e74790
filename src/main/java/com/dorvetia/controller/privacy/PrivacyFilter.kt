/*
 * Decides whether a foreground package should have its screen withheld, and for other screens
 * rewrites UI snapshot text to mask card numbers and one-time codes. Text is first Unicode-folded.
 * A card pass then replaces digit runs that pass the Luhn check, and a code pass looks only near
 * code-related phrases unless the field is flagged as a code input. scrubSnapshotContent applies
 * this to every node's text and content description, and rebuilds the serialized tree, prompt text
 * and signature only when something changed. redactSnapshot replaces a whole snapshot with a
 * single placeholder node.
 */
package com.dorvetia.controller.privacy

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import com.dorvetia.controller.tree.SerializedNode
import com.dorvetia.controller.tree.UiSnapshot
import com.dorvetia.controller.tree.UiTreeSerializer
import java.text.Normalizer
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray

/**
 * On-device privacy pass: protected-package detection and heuristic PAN / OTP redaction
 * (Luhn + context) of UI snapshots.
 *
 * Never log or persist the raw (unscrubbed) [text] passed into [scrubText].
 */
object PrivacyFilter {

    /**
     * Exact package names exempt from the substring rule below; a custom denylist entry still
     * overrides them because isProtectedPackage checks it first.
     */
    private val BUILTIN_SAFE_ALLOWLIST: Set<String> = setOf(
        "com.dorvetia.controller",
        "com.android.systemui",
        "com.android.settings",
        "org.telegram.messenger",
        "com.whatsapp",
        "com.android.chrome",
        "com.google.android.GoogleCamera",
        "com.android.camera",
        "com.android.camera2",
    )

    /**
     * Lowercase fragments matched anywhere in the lowercased package name, so matching packages
     * are protected without any denylist entry.
     */
    private val BUILTIN_SENSITIVE_SUBSTRINGS: List<String> = listOf(
        "authenticator",
        "1password",
        "bitwarden",
        "keepass",
        "lastpass",
        "dashlane",
        "revolut",
        ".banking",
        ".bank.",
    )

    /**
     * Matches 13 to 19 digits, each optionally followed by one space or dash, with no digit
     * directly before or after; "1234 5678-9012 3456" is a candidate, and Luhn then decides
     * whether it is replaced.
     */
    private val PAN_CANDIDATE_REGEX = Regex("(?<!\\d)(?:\\d[ -]?){12,18}\\d(?!\\d)")

    /**
     * Phrases in English and Russian that mark nearby digits as a code; with no match here and no
     * forced field, the code pass changes nothing.
     */
    private val OTP_CONTEXT_REGEX = Regex(
        "\\b(?:otp|verification\\s+code|security\\s+code|auth\\s+code|login\\s+code|" +
            "one[- ]time|2fa|totp|passcode|pin\\s+code|sms\\s+code|confirm\\s+code|" +
            "код\\s+подтверждения|одноразовый\\s+код|проверочный\\s+код|смс\\s+код)\\b",
        RegexOption.IGNORE_CASE,
    )

    /**
     * A three-digit, separator, three-digit group such as "123 456" becomes one code span.
     */
    private val OTP_GROUPED_REGEX = Regex("\\b\\d{3}[-\\s]\\d{3}\\b")
    /**
     * Standalone runs of 4 to 8 digits; longer runs never match.
     */
    private val OTP_DIGITS_REGEX = Regex("(?<!\\d)\\d{4,8}(?!\\d)")

    /**
     * A unit or currency right after a number, as in "1500 ms" or "20 %", marks it as an amount or
     * measurement rather than a code.
     */
    private val CURRENCY_FOLLOW_REGEX = Regex(
        "^\\s*(?:usd|eur|pln|gbp|rub|uah|\\$|€|£|₽|%|px|ms|kb|mb|gb)(?!\\w)",
        RegexOption.IGNORE_CASE,
    )

    /** Years / dates in nearby context — avoid flagging copyright or launch years as OTP. */
    private val YEAR_PREFIX_REGEX = Regex("\\b(?:year|since|copyright|©|established|from)\\s*$", RegexOption.IGNORE_CASE)

    /** Explicit OTP labels — allow 4-digit years in this case. */
    private val EXPLICIT_CODE_PREFIX_REGEX = Regex(
        "(?:otp|code|pin|passcode|код|kod)\\s*(?:is|:|=|-)?\\s*$",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Substrings of the lowercased view id plus content description that make the code pass treat
     * every digit group in the node as a code.
     */
    private val OTP_NODE_HINTS = listOf("otp", "pin_code", "totp", "verification_code", "one_time")

    /**
     * Result of scrubSnapshotContent; redactionCount sums card and code replacements over all
     * nodes, and suppressScreenshot is true exactly when that count is above zero.
     */
    data class ScrubbedObservation(
        val snapshot: UiSnapshot,
        val redactionCount: Int,
        /** e.g. "pan", "otp" */
        val redactionTypes: Set<String>,
        val suppressScreenshot: Boolean,
    )

    /**
     * When both counts are zero, text is the caller's input unchanged; otherwise it is the folded
     * form with placeholders.
     */
    data class TextScrubResult(
        val text: String,
        val panCount: Int,
        val otpCount: Int,
    )

    /**
     * Prefers the root node's package, treating an exception while reading it like a missing
     * value. Otherwise returns the first non-blank package among the snapshot nodes, or null when
     * none has one.
     */
    fun extractActivePackage(rootNode: AccessibilityNodeInfo?, snapshot: UiSnapshot): String? {
        val root = try {
            rootNode?.packageName?.toString()?.trim()
        } catch (e: Exception) {
            null
        }.orEmpty()
        if (root.isNotEmpty()) return root
        return snapshot.nodes.firstNotNullOfOrNull { node ->
            node.packageName?.trim().orEmpty().takeIf { it.isNotEmpty() }
        }
    }

    /**
     * Splits on commas, semicolons and line breaks, then trims, lowercases and drops blanks, so
     * "com.A.app; com.b.*" becomes {"com.a.app", "com.b.*"}.
     */
    fun parseDenylist(denylistCsv: String?): Set<String> {
        if (denylistCsv.isNullOrBlank()) return emptySet()
        return denylistCsv.split(',', ';', '\n', '\r')
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .toSet()
    }

    fun isProtectedPackage(packageName: String?, denylistCsv: String? = null): Boolean {
        val pkg = packageName?.trim()?.lowercase().orEmpty()
        if (pkg.isEmpty()) return false
        val custom = parseDenylist(denylistCsv)
        if (custom.contains(pkg)) return true
        // An entry ending in ".*" matches by prefix with its trailing dot kept: "com.b.*" matches
        // "com.b.pay" but not "com.b" itself.
        if (custom.any { entry -> entry.endsWith(".*") && pkg.startsWith(entry.removeSuffix("*")) }) return true
        // The allowlist is consulted only after custom entries, so it cannot exempt a package the
        // user listed.
        if (BUILTIN_SAFE_ALLOWLIST.contains(pkg)) return false
        return BUILTIN_SENSITIVE_SUBSTRINGS.any { pkg.contains(it) }
    }

    private fun foldUnicodeDigitsAndStrip(input: String): String {
        if (input.isEmpty()) return ""
        // NFKC turns compatibility forms such as full-width digits into ordinary characters before
        // the per-character pass.
        val nfkc = Normalizer.normalize(input, Normalizer.Form.NFKC)
        val sb = StringBuilder(nfkc.length)
        for (ch in nfkc) {
            when {
                ch == '\u00A0' || ch == '\u2007' || ch == '\u202F' -> sb.append(' ')
                // Zero-width characters are dropped so they cannot split a digit run and hide it
                // from the regexes.
                ch == '\u200B' || ch == '\u200C' || ch == '\u200D' || ch == '\u2060' || ch == '\uFEFF' -> {}
                // Decimal digits from other scripts are mapped to ASCII, so later code can filter
                // on '0'..'9'.
                ch.isDigit() -> {
                    val d = Character.digit(ch, 10)
                    if (d in 0..9) sb.append('0' + d) else sb.append(ch)
                }
                else -> sb.append(ch)
            }
        }
        return sb.toString()
    }

    /**
     * Also rejects lengths outside 13..19 and runs of one repeated digit, such as all zeros, which
     * would otherwise pass the checksum.
     */
    fun passesLuhn(rawDigits: String): Boolean {
        val digits = foldUnicodeDigitsAndStrip(rawDigits).filter { it in '0'..'9' }
        if (digits.length !in 13..19) return false
        if (digits.toSet().size <= 1) return false
        var sum = 0
        var double = false
        // Walks from the rightmost digit, doubling every second one and subtracting 9 from
        // two-digit products; a doubled 7 gives 14 and contributes 5.
        for (i in digits.indices.reversed()) {
            var d = digits[i] - '0'
            if (double) {
                d *= 2
                if (d > 9) d -= 9
            }
            sum += d
            double = !double
        }
        return sum % 10 == 0
    }

    /**
     * Inspects up to 20 characters before the match and up to 16 after it to spot amounts,
     * measurements and years.
     */
    private fun isLikelyFalsePositiveOtp(fullText: String, start: Int, end: Int, digits: String): Boolean {
        val after = fullText.substring(end, min(fullText.length, end + 16))
        val before = fullText.substring(max(0, start - 20), start)
        if (CURRENCY_FOLLOW_REGEX.containsMatchIn(after)) return true
        val trimmedBefore = before.trimEnd()
        if (trimmedBefore.endsWith("$") || trimmedBefore.endsWith("€") || trimmedBefore.endsWith("£") ||
            trimmedBefore.endsWith("₽")
        ) {
            return true
        }
        // Year-only tokens unless they sit next to an explicit code label.
        if (YEAR_PREFIX_REGEX.containsMatchIn(before)) return true
        if (digits.length == 4) {
            val y = digits.toIntOrNull()
            // "released 2024" is skipped, while "code: 2024" stays a code because the label prefix
            // matches.
            if (y != null && y in 1990..2035 && !EXPLICIT_CODE_PREFIX_REGEX.containsMatchIn(before)) {
                return true
            }
        }
        return false
    }

    /** OTP digit groups inside a window around each context phrase (span-based; multiple OTPs in one message). */
    private fun scrubOtpInText(folded: String, forceOtpField: Boolean): Pair<String, Int> {
        if (folded.isEmpty()) return folded to 0
        if (!forceOtpField && !OTP_CONTEXT_REGEX.containsMatchIn(folded)) return folded to 0

        val spans = mutableListOf<IntRange>()
        fun addSpan(s: Int, e: Int) {
            if (s >= e) return
            // A span overlapping any earlier one is ignored, so grouped matches added first win
            // over digit runs inside them.
            if (spans.any { s < it.last + 1 && e > it.first }) return
            spans.add(s until e)
        }

        // Forced fields treat every grouped or 4-to-8-digit match as a code and skip the
        // false-positive checks.
        if (forceOtpField) {
            for (m in OTP_GROUPED_REGEX.findAll(folded)) addSpan(m.range.first, m.range.last + 1)
            for (m in OTP_DIGITS_REGEX.findAll(folded)) addSpan(m.range.first, m.range.last + 1)
        } else {
            for (ctx in OTP_CONTEXT_REGEX.findAll(folded)) {
                // The window runs from 48 characters before the phrase to 72 after its end, widened
                // so that it never cuts a digit run; each phrase gets its own window, so several
                // codes in one message are all found.
                var windowStart = max(0, ctx.range.first - 48)
                while (windowStart > 0 && folded[windowStart - 1] in '0'..'9') windowStart--
                var windowEnd = min(folded.length, ctx.range.last + 73)
                while (windowEnd < folded.length && folded[windowEnd] in '0'..'9') windowEnd++
                val window = folded.substring(windowStart, windowEnd)
                for (pattern in listOf(OTP_GROUPED_REGEX, OTP_DIGITS_REGEX)) {
                    for (m in pattern.findAll(window)) {
                        val s = windowStart + m.range.first
                        val e = windowStart + m.range.last + 1
                        // False-positive checks read the full text, so context outside the window
                        // still counts.
                        if (!isLikelyFalsePositiveOtp(folded, s, e, m.value.filter { it in '0'..'9' })) {
                            addSpan(s, e)
                        }
                    }
                }
            }
        }

        if (spans.isEmpty()) return folded to 0
        // Sorted by start so the copy pass can append the text between spans plus one placeholder
        // per span.
        spans.sortBy { it.first }
        val sb = StringBuilder(folded.length)
        var cursor = 0
        var otpCount = 0
        for (span in spans) {
            val s = span.first
            val e = span.last + 1
            if (s < cursor) continue
            sb.append(folded, cursor, s).append("[OTP_REDACTED]")
            otpCount++
            cursor = e
        }
        sb.append(folded, cursor, folded.length)
        return sb.toString() to otpCount
    }

    fun scrubText(text: String, forceOtpField: Boolean = false): TextScrubResult {
        if (text.isEmpty()) return TextScrubResult(text, 0, 0)
        val folded = foldUnicodeDigitsAndStrip(text)
        if (folded.isEmpty()) return TextScrubResult(text, 0, 0)

        var panCount = 0
        // Card numbers go first; the placeholder holds no digits, so the code pass cannot match
        // inside it.
        val pan = PAN_CANDIDATE_REGEX.replace(folded) { match ->
            val digits = match.value.filter { it in '0'..'9' }
            if (passesLuhn(digits)) {
                panCount++
                "[CARD_REDACTED]"
            } else {
                match.value
            }
        }

        val (withOtp, otpCount) = scrubOtpInText(pan, forceOtpField)
        // With no match the original text is returned, not the folded one, so folding alone never
        // alters a node.
        if (panCount == 0 && otpCount == 0) return TextScrubResult(text, 0, 0)
        return TextScrubResult(withOtp, panCount, otpCount)
    }

    fun scrubSnapshotContent(original: UiSnapshot): ScrubbedObservation {
        if (original.nodes.isEmpty()) {
            return ScrubbedObservation(original, 0, emptySet(), false)
        }

        var totalRedactions = 0
        var changed = false
        val types = mutableSetOf<String>()
        val updatedNodes = original.nodes.map { node ->
            val hint = "${node.viewId.orEmpty()} ${node.contentDescription.orEmpty()}".lowercase()
            val forceOtp = OTP_NODE_HINTS.any { it in hint }

            val scrubbedText = node.text?.takeIf { it.isNotEmpty() }?.let { scrubText(it, forceOtpField = forceOtp) }
            val scrubbedDesc = node.contentDescription?.takeIf { it.isNotEmpty() }
                ?.let { scrubText(it, forceOtpField = forceOtp) }
            val pan = (scrubbedText?.panCount ?: 0) + (scrubbedDesc?.panCount ?: 0)
            val otp = (scrubbedText?.otpCount ?: 0) + (scrubbedDesc?.otpCount ?: 0)
            if (pan > 0) types.add("pan")
            if (otp > 0) types.add("otp")
            val count = pan + otp
            // Unchanged nodes stay the same instances; changed ones are copies with only text and
            // description replaced.
            if (count > 0) {
                changed = true
                totalRedactions += count
                node.copy(
                    text = scrubbedText?.text ?: node.text,
                    contentDescription = scrubbedDesc?.text ?: node.contentDescription,
                )
            } else {
                node
            }
        }

        // With no redaction the original snapshot is returned as is and screenshots are not
        // suppressed.
        if (!changed) {
            return ScrubbedObservation(original, 0, emptySet(), false)
        }

        // Tree JSON, prompt text and signature are rebuilt from the updated nodes so none of them
        // keeps the raw text; nodeMap is carried over from the original.
        val treeJson = JSONArray()
        for (node in updatedNodes) {
            treeJson.put(node.toJson())
        }
        val treeJsonText = treeJson.toString()
        val promptText = UiTreeSerializer.formatPromptText(updatedNodes)
        val redacted = UiSnapshot(
            updatedNodes,
            treeJson,
            treeJsonText,
            promptText,
            UiTreeSerializer.computeSignature(updatedNodes),
            original.nodeMap,
        )
        return ScrubbedObservation(
            snapshot = redacted,
            redactionCount = totalRedactions,
            redactionTypes = types.toSet(),
            suppressScreenshot = true,
        )
    }

    /**
     * Builds a snapshot with one disabled, non-interactive placeholder node and an empty node map,
     * using the reason string as the prompt text.
     */
    fun redactSnapshot(original: UiSnapshot, packageName: String): UiSnapshot {
        val reason = "[PRIVACY_REDACTED: $packageName - screen and UI tree withheld on-device by Privacy Filter]"
        val placeholder = SerializedNode(
            index = 1,
            className = "android.widget.TextView",
            packageName = packageName,
            viewId = "whiteline:privacy_redacted",
            text = reason,
            contentDescription = "Protected application hidden by on-device privacy filter",
            bounds = Rect(0, 0, 1, 1),
            isClickable = false,
            isScrollable = false,
            isEditable = false,
            isCheckable = false,
            isChecked = false,
            actions = emptyList(),
        )
        val treeJson = JSONArray().put(placeholder.toJson())
        // The signature combines the package name with the original node count, so it still
        // changes when the hidden screen's node count does.
        return UiSnapshot(
            listOf(placeholder),
            treeJson,
            treeJson.toString(),
            reason,
            "privacy_redacted:$packageName:${original.nodes.size}",
            emptyMap(),
        )
    }
}
