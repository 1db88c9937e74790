package com.dorvetia.controller.killswitch

import android.os.SystemClock
import android.view.KeyEvent

/**
 * Detects a Volume Up + Volume Down chord for the kill switch, or two quick single presses
 * of Volume Down.
 *
 * For chord mode, a press of either Volume Up or Volume Down is held when the other arrives
 * within [chordTimeoutMs]. For double-press mode, two Volume Down presses within
 * [doublePressTimeoutMs] trigger [onKillSwitchTriggered].
 */
class HardwareKillSwitchDetector(
    private val timeProvider: () -> Long = { SystemClock.uptimeMillis() },
    private val doublePressTimeoutMs: Long = DEFAULT_DOUBLE_PRESS_TIMEOUT_MS,
    private val chordTimeoutMs: Long = DEFAULT_CHORD_TIMEOUT_MS,
    /**
     * When false, volume chords and double-press are ignored and pressed state is cleared.
     * Defaults to true.
     */
    var isArmed: () -> Boolean = { true },
    private val onKillSwitchTriggered: () -> Unit
) {
    // Same as the primary constructor, with isArmed always returning true.
    constructor(
        timeProvider: () -> Long,
        doublePressTimeoutMs: Long,
        chordTimeoutMs: Long,
        onKillSwitchTriggered: () -> Unit
    ) : this(timeProvider, doublePressTimeoutMs, chordTimeoutMs, { true }, onKillSwitchTriggered)

    // Guards the four press fields below, shared by onKeyEvent and reset.
    private val lock = Any()
    private var isVolDownPressed = false
    private var isVolUpPressed = false
    // NO_TIMESTAMP marks that no press is pending for that key.
    private var lastVolDownPressTime = NO_TIMESTAMP
    private var lastVolUpPressTime = NO_TIMESTAMP

    fun onKeyEvent(event: KeyEvent): Boolean {
        synchronized(lock) {
            val keyCode = event.keyCode
            val action = event.action

            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                // Disarming wipes state, so a press from before disarming never pairs with one
                // after. Returning false leaves the event unconsumed.
                if (!isArmed()) {
                    isVolDownPressed = false
                    isVolUpPressed = false
                    lastVolDownPressTime = NO_TIMESTAMP
                    lastVolUpPressTime = NO_TIMESTAMP
                    return false
                }
                when (action) {
                    KeyEvent.ACTION_DOWN -> {
                        // Auto-repeat from a held key is consumed but never counts as a new press,
                        // so holding Vol Down cannot double-press.
                        if (event.repeatCount > 0) {
                            return true
                        }
                        val now = timeProvider()
                        when (keyCode) {
                            KeyEvent.KEYCODE_VOLUME_DOWN ->
                                return handleVolDownDown(now)
                            KeyEvent.KEYCODE_VOLUME_UP ->
                                return handleVolUpDown(now)
                        }
                        return false
                    }
                    KeyEvent.ACTION_UP -> {
                        when (keyCode) {
                            // Release clears only the held flag. The timestamp stays, so a double
                            // press still works after letting go between presses.
                            KeyEvent.KEYCODE_VOLUME_DOWN -> isVolDownPressed = false
                            KeyEvent.KEYCODE_VOLUME_UP -> isVolUpPressed = false
                        }
                        return true
                    }
                }
                return false
            }

            // Any other key breaks a pending chord or double press.
            isVolDownPressed = false
            isVolUpPressed = false
            lastVolDownPressTime = NO_TIMESTAMP
            lastVolUpPressTime = NO_TIMESTAMP
            return false
        }
    }

    private fun handleVolDownDown(now: Long): Boolean {
        // Chord: Vol Up was pressed recently and Vol Down arrives within chord timeout.
        if (isVolUpPressed && lastVolUpPressTime != NO_TIMESTAMP
            && (now - lastVolUpPressTime) in 0..chordTimeoutMs
        ) {
            isVolDownPressed = true
            lastVolDownPressTime = now
            // Runs while the lock is held.
            onKillSwitchTriggered()
            return true
        }

        // Double-press: two Vol Down presses within double-press timeout.
        val timeSinceLastDown = now - lastVolDownPressTime
        // With the 400 ms default, presses at 1000 and 1350 trigger. Presses at 1000 and 1450 do
        // not, and 1450 becomes the new first press. A gap of 0 never counts.
        if (lastVolDownPressTime != NO_TIMESTAMP &&
            timeSinceLastDown in 1..doublePressTimeoutMs
        ) {
            isVolDownPressed = true
            // Cleared so a third quick press starts a new pair instead of triggering again.
            lastVolDownPressTime = NO_TIMESTAMP
            onKillSwitchTriggered()
            return true
        }

        isVolDownPressed = true
        lastVolDownPressTime = now
        return true
    }

    private fun handleVolUpDown(now: Long): Boolean {
        // Chord: Vol Down was pressed recently and Vol Up arrives within chord timeout.
        if (isVolDownPressed && lastVolDownPressTime != NO_TIMESTAMP
            && (now - lastVolDownPressTime) in 0..chordTimeoutMs
        ) {
            isVolUpPressed = true
            lastVolUpPressTime = now
            onKillSwitchTriggered()
            return true
        }
        isVolUpPressed = true
        lastVolUpPressTime = now
        return true
    }

    /** Clear pressed state. */
    fun reset() {
        synchronized(lock) {
            isVolDownPressed = false
            isVolUpPressed = false
            lastVolDownPressTime = NO_TIMESTAMP
            lastVolUpPressTime = NO_TIMESTAMP
        }
    }

    companion object {
        const val NO_TIMESTAMP = -1L
        const val DEFAULT_DOUBLE_PRESS_TIMEOUT_MS = 400L
        const val DEFAULT_CHORD_TIMEOUT_MS = 400L
    }
}
