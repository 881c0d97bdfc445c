package com.syvinix.app.accessibility

/** Credentials fetched: render the list. */
internal fun SyviNixAccessibilityService.showFetchedCredentials() {
    // Uses whatever is already in the cached lists.
    showCredentialsList()
}
