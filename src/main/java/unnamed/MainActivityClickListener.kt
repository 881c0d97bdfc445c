package unnamed

import android.view.View

import com.syvinix.app.MainActivity

// Permissions dialog: 3 accessibility settings, 4 autofill settings, 5 ignore (the prompt stops coming back)
class MainActivityClickListener(val activity: MainActivity, val caseId: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (caseId) {
            3 -> SettingsRowClickListener(activity, 1).invoke()
            4 -> activity.openAutofillSettings()
            else -> {
                activity.preferences.edit().putBoolean("ignore_accessibility_prompt", true)
                    .putBoolean("ignore_autofill_prompt", true).apply()
                activity.statusDialog?.dismiss()
                activity.statusDialog = null
            }
        }
    }
}
