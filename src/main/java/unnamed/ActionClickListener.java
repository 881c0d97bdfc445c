/*
 * Routes a click to one of several targets by caseId. Case 0 calls onClicked, and case 1 forwards
 * a dialog's positive-button message and then posts a message carrying the dialog. Case 2 flips a
 * two-state toggle between states 1 and 2, and any other id collapses a Toolbar's action view.
 */
package unnamed;

import android.os.Message;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

public final class ActionClickListener implements View.OnClickListener {
    public final int caseId;
    public final Object target;

    public ActionClickListener(Object obj, int i) {
        this.caseId = i;
        this.target = obj;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.caseId) {
            case 0:
                ((ClickTarget) this.target).onClicked();
                return;
            case 1:
                DialogButtonController controller = (DialogButtonController) this.target;
                Message message = null;
                // Only a click on positiveButton selects a message. Message.obtain sends a copy,
                // so the stored positiveMessage itself is not sent and stays available for later
                // clicks.
                Message message2 = view == controller.positiveButton ? controller.positiveMessage : null;
                if (message2 != null) {
                    message = Message.obtain(message2);
                }
                if (message != null) {
                    message.sendToTarget();
                }
                // Runs on every click, positive or not, posting what = 1 with the dialog as obj to
                // the controller's handler.
                controller.handler.obtainMessage(1, controller.dialog).sendToTarget();
                return;
            case 2:
                TwoStateToggle toggle = (TwoStateToggle) this.target;
                int state = toggle.state;
                // Any state other than 1 or 2 is left unchanged.
                if (state == 2) {
                    toggle.setState(1);
                    return;
                } else if (state == 1) {
                    toggle.setState(2);
                    return;
                } else {
                    return;
                }
            default:
                Toolbar toolbar = (Toolbar) this.target;
                toolbar.collapseActionView();
                return;
        }
    }
}
