/*
 * Holds one saved login as parsed from the vault's JSON.
 */
package com.syvinix.app.api

data class PasswordEntry(
    val id: String,
    val username: String?,
    val email: String?,
    val password: String,
    val url: String,
    val name: String?
)
