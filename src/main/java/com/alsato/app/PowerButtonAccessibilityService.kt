/*
 * Passes each power-button key-down it sees to PowerButtonLaunchController, then lets the base
 * class handle the event. Only key events matter here; accessibility events and interrupts are
 * ignored.
 */
package com.alsato.app

import android.accessibilityservice.AccessibilityService
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent

class PowerButtonAccessibilityService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // We only consume key events, no UI events needed.
    }

    override fun onInterrupt() {
        // No interrupt state to handle.
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
    }

    override fun onKeyEvent(event: KeyEvent): Boolean {
        // Checking ACTION_DOWN means a press-and-release counts only once.
        if (event.keyCode == KeyEvent.KEYCODE_POWER && event.action == KeyEvent.ACTION_DOWN) {
            PowerButtonLaunchController.registerPowerPress(applicationContext)
        }
        return super.onKeyEvent(event)
    }
}
