/*
 * Holds a refresh token's code and expiry string.
 */
package com.brimetra.cardassessor.oauth2.model

internal data class RefreshToken(
    val code: String,
    val expiresIn: String) {
    /**
     * Always USER; being declared in the body, it is left out of equals and copy.
     */
    val tokenType: TokenType = TokenType.USER
}
