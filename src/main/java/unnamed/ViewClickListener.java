package unnamed;

import android.view.View;

import com.syvinix.app.accessibility.DeviceAuthActivity;

/**
 * Click listener without a target; caseId 1 is DeviceAuthActivity's sheet, whose tap is swallowed.
 */
public final class ViewClickListener implements View.OnClickListener {
    public final int caseId;

    public ViewClickListener(int i) {
        this.caseId = i;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        DeviceAuthActivity.ignoreSheetClick(view);
    }
}
