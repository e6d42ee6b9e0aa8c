/*
 * Opens MainActivity after three power presses within 2.2 seconds. Press times live in one
 * process-wide deque shared by every caller. Each press drops entries older than the window.
 * Reaching the threshold clears the deque before launching, so the next launch needs three fresh
 * presses.
 */
package com.alsato.app

import android.content.Context
import android.content.Intent
import kotlin.collections.ArrayDeque

object PowerButtonLaunchController {
    private val pressTimes = ArrayDeque<Long>()

    private const val REQUIRED_PRESSES = 3
    private const val MAX_WINDOW_MS = 2_200L

    fun registerPowerPress(context: Context): Boolean {
        val now = System.currentTimeMillis()
        pressTimes.addLast(now)

        // The window is measured back from the newest press; e.g. presses at 0, 1000 and 2100 all
        // stay (2100 ≤ 2200), so the third one triggers.
        while (pressTimes.isNotEmpty() && now - pressTimes.first() > MAX_WINDOW_MS) {
            pressTimes.removeFirst()
        }

        if (pressTimes.size >= REQUIRED_PRESSES) {
            pressTimes.clear()
            launchApp(context)
            return true
        }
        return false
    }

    private fun launchApp(context: Context) {
        val launchIntent = Intent(context, MainActivity::class.java).apply {
            setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
        }
        context.startActivity(launchIntent)
    }
}
