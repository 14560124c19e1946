/*
 * Holds an access token's code, expiry text and token type.
 */
package com.brimetra.cardassessor.oauth2.model

internal data class AccessToken(
    val code: String,
    val expiresIn: String,
    val tokenType: TokenType)
