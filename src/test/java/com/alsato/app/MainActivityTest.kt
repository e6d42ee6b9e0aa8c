/*
 * Robolectric tests of MainActivity and EmergencySosSender, with SmsManager shadowed so that every
 * destination number lands in one file-level list, sentTo. MainActivityTest reaches the sender
 * through the activity's JavaScript interface, as the page would, and EmergencySosSenderTest calls
 * it directly. Both classes share sentTo, so each test empties it before sending. Together they
 * require SEND_SMS, at most one send per 30 seconds, numbers reduced to digits, wrong lengths
 * skipped and a repeated number texted once.
 */
package com.alsato.app

import android.Manifest.permission.SEND_SMS
import android.app.PendingIntent
import android.content.Context
import android.telephony.SmsManager
import android.webkit.WebView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowSmsManager

/**
 * Top-level so that the shadow, which Robolectric creates itself, and both test classes see the
 * same list; only the explicit clear calls reset it.
 */
private val sentTo = mutableListOf<String?>()

/** Keeps every number texted, where Robolectric keeps the last. */
@Implements(SmsManager::class)
class TextsShadow : ShadowSmsManager() {
    @Implementation
    override fun sendTextMessage(to: String?, center: String?, text: String?, sent: PendingIntent?, delivered: PendingIntent?) {
        // Doesn't call super, so ShadowSmsManager's own last-message record stays empty.
        sentTo.add(to)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TextsShadow::class])
class MainActivityTest {
    /**
     * setup() runs create, start and resume, so onCreate's permission request and page load have
     * already happened.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.requireViewById<WebView>(R.id.webView)

    @Test
    fun startsWithTheAppsNameAndLoadsItsPage() {
        assertEquals("AlsaTo", activity.title)
        assertEquals("file:///android_asset/index.html", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun thePageSavesTwoPhonesAndTextsBoth() {
        assertEquals(SEND_SMS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // The request in onCreate is only recorded; the grant must be given here before sending.
        shadowOf(activity.application).grantPermissions(SEND_SMS)
        sentTo.clear()
        assertTrue(webView.settings.javaScriptEnabled)
        // The object registered as "app" is the activity itself.
        val page = shadowOf(webView).getJavascriptInterface("app") as MainActivity
        page.save("(555) 123-4567", "555 987-6543")
        assertTrue(page.sendSos())
        // Formatting is stripped, and the trusted number is texted before the backup one.
        assertEquals(listOf("5551234567", "5559876543"), sentTo)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TextsShadow::class])
class EmergencySosSenderTest {
    private val app = RuntimeEnvironment.getApplication()

    init {
        // JUnit makes a new instance for each test, so this clears the list before every test.
        sentTo.clear()
    }

    private fun sos(trustedPhone: String, backupPhone: String): Boolean {
        EmergencySosSender.savePhones(app, trustedPhone, backupPhone)
        return EmergencySosSender.trySendSos(app)
    }

    @Test
    fun sendsOnlyWithThePermissionAndOnceIn30Seconds() {
        assertFalse(sos("5551234567", ""))
        shadowOf(app).grantPermissions(SEND_SMS)
        assertTrue(sos("5551234567", ""))
        // A second send right away fails inside the 30-second window kept under last_sos_sent_at.
        assertFalse(sos("5551234567", ""))
        // Backdating by exactly 30,000 ms leaves at least 30 s elapsed, which the next call shows
        // is enough to send again.
        app.getSharedPreferences("women_safety_prefs", Context.MODE_PRIVATE).edit()
            .putLong("last_sos_sent_at", System.currentTimeMillis() - 30_000).commit()
        assertTrue(sos("5551234567", ""))
        assertEquals(listOf("5551234567", "5551234567"), sentTo)
    }

    @Test
    fun skipsWrongLengthsAndTextsTheSameNumberOnce() {
        shadowOf(app).grantPermissions(SEND_SMS)
        // Nine and sixteen digits are both rejected; with no usable number nothing is sent and
        // false is returned.
        assertFalse(sos("123456789", "1234567890123456"))
        // Both reduce to 5551234567, so it is texted only once.
        assertTrue(sos("555-123-4567", "(555) 123 4567"))
        assertEquals(listOf("5551234567"), sentTo)
    }
}
