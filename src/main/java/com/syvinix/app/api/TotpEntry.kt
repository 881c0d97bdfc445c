/*
 * Holds one authenticator entry, with its issuer, account name and secret.
 */
package com.syvinix.app.api

data class TotpEntry(
    val id: String,
    val issuer: String,
    val accountName: String,
    val secret: String
)
