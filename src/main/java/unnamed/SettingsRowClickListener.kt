/*
 * Acts on a tap on a settings sheet row, chosen by caseId. Any caseId other than 1, 2 or 3 cycles
 * the shake sensitivity. The new level is saved in preferences and sets the activity's squared
 * shake threshold. The sheet's labels are then refreshed.
 */
package unnamed

import android.content.Intent
import android.provider.Settings

import com.syvinix.app.MainActivity

// Settings sheet rows: 1 accessibility settings, 2 autofill settings, 3 clear cache,
// 4 shake sensitivity (low -> medium -> high -> low)
class SettingsRowClickListener(val activity: MainActivity, val caseId: Int) : () -> Unit {
    override fun invoke() {
        when (caseId) {
            1 -> try { activity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
                 catch (_: Exception) { activity.showToast("Could not open accessibility settings") }
            2 -> activity.openAutofillSettings()
            3 -> {
                activity.webView.clearCache(true)
                activity.syviNixApi.invalidateCache()
                activity.showToast("Cache cleared")
            }
            else -> {
                // A missing value defaults to "medium", so the first tap gives "high". Any stored
                // value other than "low" or "medium" gives "low".
                val next = when (activity.preferences.getString("shake_sensitivity", "medium")) { "low" -> "medium"; "medium" -> "high"; else -> "low" }
                activity.preferences.edit().putString("shake_sensitivity", next).apply()
                // The square is stored, not the threshold. For example, "high" gives 2.0f, and
                // 2.0f * 2.0f = 4.0f, which the settings test expects.
                val threshold = when (next) { "low" -> 4.5f; "high" -> 2.0f; else -> 3.1f }
                activity.shakeThresholdSq = threshold * threshold
                activity.refreshStatusViews()
            }
        }
    }
}
