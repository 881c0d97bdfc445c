/*
 * Immutable record of one saved credential: password, URL and optional identity fields.
 */
package com.syvinix.app.security

data class PasswordCacheEntry(
    val id: String,
    val username: String?,
    val email: String?,
    val password: String,
    val url: String,
    val name: String?
)
