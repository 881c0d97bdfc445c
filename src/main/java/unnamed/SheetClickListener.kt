package unnamed

import android.view.View

import com.syvinix.app.MainActivity

// Settings sheet: 0 the biometric row toggles its switch, 1 the auth method row switches between
// biometric and PIN, 2 a tap outside the sheet hides it
class SheetClickListener(val activity: MainActivity, val caseId: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (caseId) {
            0 -> activity.biometricSwitch?.toggle()
            1 -> {
                val current = activity.preferences.getString("autofill_auth_method", "biometric")
                activity.preferences.edit().putString("autofill_auth_method", if (current == "biometric") "pin" else "biometric").apply()
                activity.refreshStatusViews()
            }
            else -> activity.hideBottomSheet()
        }
    }
}
