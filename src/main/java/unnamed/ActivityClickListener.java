package unnamed;

import android.view.View;

import com.syvinix.app.accessibility.DeviceAuthActivity;

/**
 * Click listener holding an activity; caseId 1 is DeviceAuthActivity's overlay, whose tap cancels.
 */
public final class ActivityClickListener implements View.OnClickListener {
    public final int caseId;
    public final Object target;

    public ActivityClickListener(Object obj, int i) {
        this.caseId = i;
        this.target = obj;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        DeviceAuthActivity.dismissOnOverlayClick((DeviceAuthActivity) this.target, view);
    }
}
