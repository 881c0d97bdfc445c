/*
 * Holds one cached TOTP record, stored encrypted by SecureStorage.
 */
package com.syvinix.app.security

data class TotpCacheEntry(
    val id: String,
    val issuer: String,
    val accountName: String,
    val secret: String
)
