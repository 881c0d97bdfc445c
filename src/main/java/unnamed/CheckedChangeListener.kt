package unnamed

import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout

import com.syvinix.app.MainActivity
import com.syvinix.app.R

// The biometric switch: keeps the choice; the auth method row shows only while it is on
class CheckedChangeListener(val activity: MainActivity, val caseId: Int) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        activity.preferences.edit().putBoolean("use_biometric_autofill", isChecked).apply()
        activity.findViewById<LinearLayout>(R.id.authMethodRow)?.visibility = if (isChecked) View.VISIBLE else View.GONE
        activity.findViewById<View>(R.id.dividerAfterBiometric)?.visibility = if (isChecked) View.GONE else View.VISIBLE
        activity.findViewById<View>(R.id.dividerAfterAuthMethod)?.visibility = if (isChecked) View.VISIBLE else View.GONE
        activity.refreshStatusViews()
    }
}
