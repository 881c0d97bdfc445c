package com.syvinix.app.accessibility

/** Verification failed: show PIN entry with error and clear. */
internal fun SyviNixAccessibilityService.onVerificationFailed() {
    // Same reset as an invalid PIN, with its own message.
    showPinEntry()
    showError("Verification failed")
    currentPin.clear()
    updatePinDots()
}
