package com.syvinix.app.accessibility

/** Invalid PIN: show PIN entry with error and clear. */
internal fun SyviNixAccessibilityService.onInvalidPin() {
    // Error text is shown after switching to PIN entry.
    showPinEntry()
    showError("Invalid PIN")
    currentPin.clear()
    updatePinDots()
}
