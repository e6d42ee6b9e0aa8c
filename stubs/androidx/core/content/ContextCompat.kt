// Stand-in for androidx.core's ContextCompat, which no registry here serves: checkSelfPermission alone.
package androidx.core.content

import android.content.Context

object ContextCompat {
    /**
     * Defers straight to Context; androidx's version also special-cases POST_NOTIFICATIONS before
     * Android 13.
     */
    fun checkSelfPermission(context: Context, permission: String) = context.checkSelfPermission(permission)
}
