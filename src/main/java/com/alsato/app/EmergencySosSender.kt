/*
 * Stores up to two phone numbers in private shared preferences and texts a fixed SOS message to
 * them over SMS. savePhones must run first so trySendSos has numbers. trySendSos checks the
 * SEND_SMS permission, refuses a send within 30 seconds of the last successful one, and cleans and
 * validates both numbers. It then sends to each distinct valid number.
 */
package com.alsato.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.SmsManager
import androidx.core.content.ContextCompat

object EmergencySosSender {
    private const val PREFS_NAME = "women_safety_prefs"
    private const val KEY_TRUSTED_PHONE = "trusted_phone"
    private const val KEY_BACKUP_PHONE = "backup_phone"
    private const val KEY_LAST_SOS_SENT_AT = "last_sos_sent_at"

    /**
     * Sends closer together are refused; e.g. a last send at 100000 and now at 120000 gives 20000
     * < 30000, so it returns false.
     */
    private const val MIN_SOS_INTERVAL_MS = 30_000L

    fun savePhones(context: Context, trustedPhone: String, backupPhone: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_TRUSTED_PHONE, trustedPhone)
            .putString(KEY_BACKUP_PHONE, backupPhone)
            .apply()
    }

    fun trySendSos(context: Context): Boolean {
        val hasSmsPermission =
            ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) ==
                PackageManager.PERMISSION_GRANTED
        if (!hasSmsPermission) return false

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // The default of 0 lets the very first call pass the interval check.
        val lastSentAt = prefs.getLong(KEY_LAST_SOS_SENT_AT, 0L)
        if (now - lastSentAt < MIN_SOS_INTERVAL_MS) {
            return false
        }

        val trustedPhone = normalizePhone(prefs.getString(KEY_TRUSTED_PHONE, ""))
        val backupPhone = normalizePhone(prefs.getString(KEY_BACKUP_PHONE, ""))

        // A linked set drops a backup equal to the trusted number so it is texted once, and keeps
        // the trusted number first.
        val targets = linkedSetOf<String>()
        if (isValidPhone(trustedPhone)) targets.add(trustedPhone)
        if (isValidPhone(backupPhone)) targets.add(backupPhone)
        if (targets.isEmpty()) return false

        val smsManager = context.getSystemService(SmsManager::class.java) ?: SmsManager.getDefault()
        var sent = false
        val message = "SOS ALERT: I may be in danger. Please contact me immediately."

        targets.forEach { target ->
            try {
                smsManager.sendTextMessage(target, null, message, null, null)
                sent = true
            } catch (_: Exception) {
                // Continue trying remaining numbers.
            }
        }

        // The time is stored only when at least one send did not throw, so a fully failed attempt
        // can be retried at once.
        if (sent) {
            prefs.edit().putLong(KEY_LAST_SOS_SENT_AT, now).apply()
        }
        return sent
    }

    private fun normalizePhone(value: String?): String {
        // Keeps only '+' and digits; e.g. "(555) 123-4567" becomes "5551234567".
        return (value ?: "").replace(Regex("[^+\\d]"), "").trim()
    }

    private fun isValidPhone(value: String): Boolean {
        // Only digits are counted, so "+15551234567" has 11 and passes, while an empty value has 0
        // and fails.
        val digitsOnly = value.replace(Regex("\\D"), "")
        return digitsOnly.length in 10..15
    }
}
