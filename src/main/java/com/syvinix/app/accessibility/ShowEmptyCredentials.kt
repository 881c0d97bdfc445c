package com.syvinix.app.accessibility

/** Clears the cached credentials and shows the empty list. */
internal fun SyviNixAccessibilityService.showEmptyCredentials() {
    // Clearing the caches first keeps stale entries out of the rendered list.
    cachedPasswords = emptyList()
    cachedTotps = emptyList()

    showCredentialsList()
}
