package unnamed;

import android.view.View;

/**
 * Set on MainActivity's settings sheet (caseId 2): swallows taps on the sheet so they do not reach
 * the dimmed container behind it, which closes the sheet.
 */
public final class SheetCloseListener implements View.OnClickListener {
    public final int caseId;

    public SheetCloseListener(int i) {
        this.caseId = i;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
    }
}
