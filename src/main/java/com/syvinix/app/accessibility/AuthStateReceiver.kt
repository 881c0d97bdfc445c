/*
 * Turns three broadcast actions into changes on the accessibility service. A cancel records when
 * and how the sheet was dismissed. A success queues showing the sheet and fetching credentials on
 * the service's handler. A screen-off clears verification, key and cache state, then hides the
 * sheet.
 */
package com.syvinix.app.accessibility

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AuthStateReceiver(
    private val service: SyviNixAccessibilityService
) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or any other action matches no branch and does nothing.
        when (intent?.action) {
            "com.syvinix.app.AUTH_CANCELLED" -> {
                // Record dismissal time and flag the sheet as manually dismissed
                service.lastSheetDismissTime = System.currentTimeMillis()
                service.wasManuallyDismissed = true
            }
            "com.syvinix.app.AUTH_SUCCESS" -> {
                // Show the sheet and fetch credentials on the handler
                service.handler.post { showSheetAndFetch(service) }
            }
            Intent.ACTION_SCREEN_OFF -> {
                service.api.resetPinVerification()
                service.api.clearDerivedKey()
                service.api.invalidateCache()
                service.hideBottomSheet()
                // Both cached lists are emptied after the screen turns off.
                service.cachedPasswords = emptyList()
                service.cachedTotps = emptyList()
            }
        }
    }

    companion object {
        private fun showSheetAndFetch(service: SyviNixAccessibilityService) {
            service.showBottomSheet()
            service.showLoadingState()
            service.fetchCredentials()
        }
    }
}
