/*
 * Slides a LinearLayout up from its own height into place while fading it to full opacity, once it
 * has been laid out. It runs as a one-shot global layout listener, animating for 280 ms on a
 * hardware layer that is dropped when the animation ends.
 */
package com.syvinix.app.accessibility

import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout

class AnimateInListener(
    private val sheet: LinearLayout
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Unregistering first makes this run once, since later layout passes would otherwise
        // restart the slide.
        sheet.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val height = sheet.height.toFloat()

        // Start below the screen and use a hardware layer while sliding up
        sheet.translationY = height
        sheet.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        sheet.animate()
            .translationY(0f)
            .alpha(1f)
            .setDuration(280)
            .setInterpolator(DecelerateInterpolator(1.5f))
            .withEndAction { resetLayerType(sheet) }
            .start()
    }

    companion object {
        private fun resetLayerType(layout: LinearLayout) {
            layout.setLayerType(View.LAYER_TYPE_NONE, null)
        }
    }
}
